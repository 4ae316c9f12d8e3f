package com.dalteria.utter.core

import android.os.Handler
import android.os.Looper
import com.dalteria.utter.UtterApp

/**
 * Wires cross-device sync into the Android app: settings, dictionary and
 * snippets.
 */
object AndroidSync {
    fun create(app: UtterApp): Syncing {
        return Syncing(
            AndroidSyncStorage(app),
            AndroidSyncLocal(app),
            app.licensing,
            // A stored licence endpoint (a self-hosted server) serves sync too; blank = the default.
            LicenseApi { app.settings.licenseEndpoint.ifBlank { "https://sync.example" } },
        )
    }

    private val synced = (SyncKeys.GENERAL + SyncKeys.AI).toSet()

    /**
     * Held here so the listener stays referenced after start() returns.
     */
    private var prefsListener: android.content.SharedPreferences.OnSharedPreferenceChangeListener? = null

    /** Begin watching the synced settings and the two lists, then sync once. */
    fun start(app: UtterApp) {
        val syncing = app.syncing
        val main = Handler(Looper.getMainLooper())
        // The tick is bumped through the main handler so the UI state changes on the main thread.
        syncing.onSynced = { result ->
            // Refresh when this sync changed something here or ran into a problem.
            if ((result is SyncResult.Ok && result.changedHere) || result is SyncResult.Problem) {
                // The UI re-reads when the tick bumps.
                main.post { app.syncTick++ }
            }
        }

        // Changes to synced settings wake the syncer; other keys are ignored.
        val listener = android.content.SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key != null && key in synced) syncing.nudge()
        }
        app.settings.registerListener(listener)
        prefsListener = listener
        // Dictionary and snippet edits wake the syncer too.
        app.dictionary.onChange = { syncing.nudge() }
        app.snippets.onChange = { syncing.nudge() }

        // Sync once, three seconds after start.
        syncing.nudge(3000L)
    }
}
