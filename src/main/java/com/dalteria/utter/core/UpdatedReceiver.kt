/*
 * Runs once per app replacement: it stores the running build's version name under "updated_to" in
 * the "updates" preferences, then opens the main screen in a new task.
 */
package com.dalteria.utter.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.dalteria.utter.BuildConfig
import com.dalteria.utter.ui.MainActivity

/**
 * On [Intent.ACTION_MY_PACKAGE_REPLACED], records the version just installed and launches
 * [MainActivity].
 */
class UpdatedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_MY_PACKAGE_REPLACED) return

        context.getSharedPreferences("updates", Context.MODE_PRIVATE)
            .edit().putString("updated_to", BuildConfig.VERSION_NAME).apply()

        // A receiver has no task of its own, so NEW_TASK is needed, and runCatching keeps a failed
        // start from crashing the receiver.
        runCatching { context.startActivity(Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    }

}
