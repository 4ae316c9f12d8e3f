package com.dalteria.utter.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

import com.dalteria.utter.UtterApp

/** Receives the PackageInstaller session's result and reports it to the app's updates. */
class UpdateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val updates = UtterApp.from(context).updates
        // A missing status reads as STATUS_FAILURE, so a bare broadcast lands in the generic
        // branch and ends the install with a message.
        when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            // The system needs the user's confirmation: launch its prompt in a new task.
            PackageInstaller.STATUS_PENDING_USER_ACTION ->
                @Suppress("DEPRECATION")
                intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.let { confirm ->
                    runCatching { context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                }

            // Nothing to report on success.
            PackageInstaller.STATUS_SUCCESS -> Unit

            // The user declined the install: end it without a message.
            PackageInstaller.STATUS_FAILURE_ABORTED -> updates.installEnded(null)

            else -> {
                // With a status message X the text reads "The update didn't install (X)."; without
                // one it ends at "install.".
                val detail = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)?.let { " ($it)" }.orEmpty()
                updates.installEnded("The update didn't install$detail.")
            }
        }
    }
}
