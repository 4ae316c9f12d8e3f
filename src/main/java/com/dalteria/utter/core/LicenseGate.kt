package com.dalteria.utter.core

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import com.dalteria.utter.UtterApp
import com.dalteria.utter.ui.UnlockActivity
import kotlin.concurrent.thread

/** One place builds the app's [Licensing], so every surface asks the same gate the same way. */
object LicenseGate {

    /**
     * Only PUBLIC_KEY is passed as a verifying key, and debug is fixed off.
     */
    fun create(context: Context, settings: Settings): Licensing =
        Licensing(
            storage = AndroidLicenseStorage(context),
            platform = LicensePlatform.ANDROID,
            deviceName = { deviceName(context) },
            // A stored endpoint (a self-hosted server) wins; blank means the public base URL.
            api = LicenseApi { settings.licenseEndpoint.ifBlank { LicenseRules.BASE_URL } },
            trustedKeys = listOf(LicenseRules.PUBLIC_KEY),
            allowTestTokens = false,
        )

    /**
     * What this phone is called: the platform's own device name when it has a non-blank one,
     * otherwise the maker's name with its first letter capitalised, followed by the model.
     */
    fun deviceName(context: Context): String {
        // A failed read is handled like a missing name.
        val global = runCatching {
            android.provider.Settings.Global.getString(context.contentResolver, "device_name")
        }.getOrNull()
        if (!global.isNullOrBlank()) return global
        // For example, maker "samsung" with model "SM-G991B" gives "Samsung SM-G991B".
        return "${Build.MANUFACTURER.replaceFirstChar { it.uppercase() }} ${Build.MODEL}"
    }

    /** Gate an entry point: true when use may proceed, otherwise show the unlock screen. */
    fun allow(context: Context): Boolean {
        if (UtterApp.from(context).licensing.unlocked) return true
        // The unlock screen is already opening, so callers only need to stop.
        openUnlock(context)
        return false
    }

    fun openUnlock(context: Context) {
        // NEW_TASK allows starting from a non-activity context. CLEAR_TOP brings back an unlock
        // screen already in the task instead of stacking another.
        context.startActivity(
            Intent(context, UnlockActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        )
    }

    /** Opens the purchase page in the browser; failures are ignored. */
    fun openBuy(context: Context) {
        runCatching {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(LicenseRules.BUY_URL))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }

    /** Runs [Licensing.checkIfDue] on a daemon thread, ignoring any failure. */
    fun checkInBackground(licensing: Licensing) {
        // A daemon thread does not keep the process alive, and failures are swallowed so they
        // cannot crash the app.
        thread(isDaemon = true, name = "utter-license-check") {
            runCatching { licensing.checkIfDue() }
        }
    }
}
