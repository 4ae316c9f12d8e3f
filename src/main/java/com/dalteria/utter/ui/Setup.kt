package com.dalteria.utter.ui

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.inputmethod.InputMethodManager
import androidx.core.content.ContextCompat
import com.dalteria.utter.overlay.UtterAccessibilityService

/**
 * Setup probes and shortcuts: reads the framework settings that tell whether the
 * IME and the bubble service are enabled, and opens the matching system screens.
 */
object Setup {
    private const val BUTTON_TARGETS = "accessibility_button_targets"

    fun micGranted(ctx: Context) = ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED

    fun bubbleServiceOn(ctx: Context): Boolean {
        val enabled = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) ?: return false
        val mine = ComponentName(ctx, UtterAccessibilityService::class.java)
        return enabled.split(':').any { ComponentName.unflattenFromString(it)?.let { c ->
            c.packageName == mine.packageName && c.className == mine.className
        } == true }
    }

    /** True if OUR keyboard is among IMEs the user has enabled. */
    fun keyboardEnabled(ctx: Context): Boolean {
        val imm = ctx.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        return imm.enabledInputMethodList.any { it.packageName == ctx.packageName }
    }

    /**
     * Remembers the keyboard currently selected. Skips our own IME and a keyboard
     * that is already stored.
     */
    fun rememberCurrentKeyboard(ctx: Context, settings: com.dalteria.utter.core.Settings) {
        val sel = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD) ?: return
        val cn = ComponentName.unflattenFromString(sel) ?: return
        if (cn.packageName == ctx.packageName || sel == settings.lastOtherKeyboard) return
        settings.lastOtherKeyboard = sel
    }

    /** True if our app holds WRITE_SECURE_SETTINGS (e.g. granted over adb). */
    fun canSelfEnable(ctx: Context) = ctx.checkSelfPermission("android.permission.WRITE_SECURE_SETTINGS") ==
        PackageManager.PERMISSION_GRANTED

    /**
     * Re-enables the bubble accessibility service if the user still wants it and it's off.
     * Returns whether the settings write succeeded. No-op without WRITE_SECURE_SETTINGS.
     */
    fun reenableBubbleIfAllowed(ctx: Context, settings: com.dalteria.utter.core.Settings): Boolean {
        if (!settings.bubbleServiceWanted || bubbleServiceOn(ctx) || !canSelfEnable(ctx)) return false
        return runCatching {
            val resolver = ctx.contentResolver
            val mine = ComponentName(ctx, UtterAccessibilityService::class.java).flattenToString()
            val current = Settings.Secure.getString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES).orEmpty()
            val list = current.split(':').filter { it.isNotBlank() && it != mine } + mine
            Settings.Secure.putString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, list.joinToString(":"))
            Settings.Secure.putInt(resolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1)
        }.isSuccess
    }

    /** The one-time adb command that grants WRITE_SECURE_SETTINGS. */
    fun grantCommand(ctx: Context) = "adb shell pm grant ${ctx.packageName} android.permission.WRITE_SECURE_SETTINGS"

    fun openAccessibilitySettings(ctx: Context) =
        ctx.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))

    // Whether `entry` names OUR accessibility service, compared as parsed ComponentNames.
    private fun isUtter(ctx: Context, entry: String): Boolean {
        val c = ComponentName.unflattenFromString(entry.trim())
        return c == ComponentName(ctx, UtterAccessibilityService::class.java)
    }

    /**
     * True if `accessibility_button_targets` still lists Utter's service.
     * Any failure reading it counts as false.
     */
    fun accessibilityButtonLeftover(ctx: Context): Boolean =
        runCatching {
            val raw = Settings.Secure.getString(ctx.contentResolver, BUTTON_TARGETS) ?: ""
            raw.split(':').any { isUtter(ctx, it) }
        }.getOrDefault(false)

    /**
     * Deletes Utter's entry from `accessibility_button_targets` when we hold
     * WRITE_SECURE_SETTINGS; no-op without it. Failures are ignored.
     */
    fun removeAccessibilityButton(ctx: Context) {
        if (!canSelfEnable(ctx)) return
        runCatching {
            val resolver = ctx.contentResolver
            val current = Settings.Secure.getString(resolver, BUTTON_TARGETS).orEmpty()
            val list = current.split(':').filter { it.isNotBlank() }
            val kept = list.filter { !isUtter(ctx, it) }
            if (kept.size != list.size) {
                Settings.Secure.putString(resolver, BUTTON_TARGETS, kept.joinToString(":"))
            }
        }
    }

    /**
     * Opens the details page of Utter's accessibility service
     * (ACCESSIBILITY_DETAILS_SETTINGS). Falls back to the top-level list if that
     * can't be started.
     */
    fun openAccessibilityShortcut(ctx: Context) {
        val service = ComponentName(ctx, UtterAccessibilityService::class.java).flattenToString()
        val deep = Intent(Settings.ACTION_ACCESSIBILITY_DETAILS_SETTINGS)
            .putExtra(Intent.EXTRA_COMPONENT_NAME, service)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (runCatching { ctx.startActivity(deep) }.isFailure) {
            openAccessibilitySettings(ctx)
        }
    }

    /** Utter's App Info screen. */
    fun openAppInfo(ctx: Context) =
        ctx.startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${ctx.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )

    /** True when the installer isn't one of the known stores, or can't be read.
     *  Always false below Android 13, where the installer identity isn't queried. */
    fun installedFromWeb(ctx: Context): Boolean =
        Build.VERSION.SDK_INT >= 33 && runCatching {
            ctx.packageManager.getInstallSourceInfo(ctx.packageName).installingPackageName !in
                setOf("com.android.vending", "com.sec.android.app.samsungapps", "com.amazon.venezia")
        }.getOrDefault(true)

    /** The system's keyboard (input method) settings. */
    fun openKeyboardSettings(ctx: Context) =
        ctx.startActivity(Intent(Settings.ACTION_INPUT_METHOD_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))

    /** The system keyboard switcher. */
    fun showKeyboardPicker(ctx: Context) {
        val imm = ctx.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showInputMethodPicker()
    }

    fun openUrl(ctx: Context, url: String) =
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))

    const val KEY_URL = "https://aistudio.google.com/apikey"
    const val BILLING_URL = "https://aistudio.google.com/usage"
    /** Setup guide page. */
    const val ANDROID_GUIDE_URL = "https://www.studio.example/apps/utter/android-setup"
}
