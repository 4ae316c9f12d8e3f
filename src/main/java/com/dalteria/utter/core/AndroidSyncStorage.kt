package com.dalteria.utter.core

import android.content.Context

/** Where the sync state is kept: one string in its own preferences file. */
internal class AndroidSyncStorage(context: Context) : LicenseStorage {
    private val prefs = context.getSharedPreferences("sync", Context.MODE_PRIVATE)
    override fun load(): String? = prefs.getString("data", null)
    /**
     * apply() writes to disk asynchronously, so save returns before the write completes.
     */
    override fun save(text: String) = prefs.edit().putString("data", text).apply()
}
