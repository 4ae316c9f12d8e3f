package com.dalteria.utter

import android.app.Application
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dalteria.utter.core.AndroidLocalSpeech
import com.dalteria.utter.core.AndroidSync
import com.dalteria.utter.core.AppUpdates
import com.dalteria.utter.core.DictationController
import com.dalteria.utter.core.Dictionary
import com.dalteria.utter.core.HistoryStore
import com.dalteria.utter.core.LicenseGate
import com.dalteria.utter.core.Licensing
import com.dalteria.utter.core.ReadAloud
import com.dalteria.utter.core.Settings
import com.dalteria.utter.core.SnippetStore
import com.dalteria.utter.core.Syncing
import com.dalteria.utter.core.UsageStore
import com.dalteria.utter.ui.InAppDictation
import com.dalteria.utter.ui.Setup

/**
 * Hand-wired dependency container, created once per process — the entry points just call
 * [from]. Everything is `lazy`, so each collaborator is built once, on first use.
 */
class UtterApp : Application() {

  val settings by lazy { Settings(this) }
  val dictionary by lazy { Dictionary(this) }
  val history by lazy { HistoryStore(this) { settings.historyDays } }
  val usage by lazy { UsageStore(this) }
  val snippets by lazy { SnippetStore(this) }
  val licensing by lazy { LicenseGate.create(this, settings) }
  val syncing by lazy { AndroidSync.create(this) }

  /** Observable sync counter; screens that read it recompose when it changes. */
  var syncTick by mutableIntStateOf(0)

  /** Message about the last sync for the UI to show, or null. */
  var syncNote by mutableStateOf<String?>(null)

  /** Offline speech-to-text. Also tells [Settings] whether its model is ready. */
  val local by lazy {
    // Installs the readiness hook whenever the speech engine is built, even if onCreate has not
    // run yet.
    AndroidLocalSpeech(this, settings).also { speech -> settings.localModelReady = { speech.hearing.ready } }
  }

  val dictation by lazy {
    DictationController(this, settings, dictionary, history, usage, snippets, licensing, local)
  }
  val inApp by lazy { InAppDictation() }
  val reader by lazy { ReadAloud(this) }
  val updates by lazy { AppUpdates(this) }

  override fun onCreate() {
    super.onCreate()
    // Put the bubble back up if the person had it and it is allowed.
    Setup.reenableBubbleIfAllowed(this, settings)
    // Show or hide the Read Aloud menu entry to match the setting.
    ReadAloud.syncMenuEntry(this, settings.readAloud)
    LicenseGate.checkInBackground(licensing)
    AndroidSync.start(this)
    // Off the main thread: recovering leftover recordings touches the disk.
    Thread { runCatching { history.recoverRecordings() } }.start()
    // Set here so Settings can ask about the model before anything touches local. Calling the hook
    // builds AndroidLocalSpeech on first use, because it reads the lazy property.
    settings.localModelReady = { local.hearing.ready }
  }

  /**
   * Give the local model's memory back when the app is in the background list or the OS reports
   * running memory as critical.
   */
  override fun onTrimMemory(level: Int) {
    super.onTrimMemory(level)
    // Background or worse (background, moderate, complete) or running-critical. Other running
    // levels keep the model loaded.
    if (level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND || level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) local.releaseAll()
  }

  /** Human app name for a package name; null for a missing or blank one, the package name itself
   *  when it isn't installed. Cached per package. */
  private val labelCache = HashMap<String, String>()
  fun appLabel(pkg: String?): String? {
    if (pkg.isNullOrBlank()) return null
    // The package-name fallback is cached too, so an app installed later keeps showing its package
    // name for the rest of the process.
    return labelCache[pkg] ?: (try {
      packageManager.getApplicationLabel(packageManager.getApplicationInfo(pkg, 0)).toString()
    } catch (e: PackageManager.NameNotFoundException) {
      pkg
    }).also { labelCache[pkg] = it }
  }

  companion object {
    /**
     * Works only when the manifest names UtterApp as the application class; otherwise the cast
     * throws ClassCastException.
     */
    fun from(context: Context): UtterApp = context.applicationContext as UtterApp
  }
}
