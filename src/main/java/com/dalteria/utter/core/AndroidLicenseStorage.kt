package com.dalteria.utter.core

import android.content.Context

/** License persistence for Android, kept in private shared preferences. */
class AndroidLicenseStorage(context: Context) : LicenseStorage {
  private val prefs = context.getSharedPreferences("license", Context.MODE_PRIVATE)
  /**
   * Null until something has been saved.
   */
  override fun load(): String? = prefs.getString("data", null)
  /**
   * apply() writes to disk in the background; a load() in this process still sees the new text at
   * once.
   */
  override fun save(text: String) { prefs.edit().putString("data", text).apply() }
}
