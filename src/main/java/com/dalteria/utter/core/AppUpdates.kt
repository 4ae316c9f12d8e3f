package com.dalteria.utter.core

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dalteria.utter.BuildConfig
import com.dalteria.utter.UtterApp
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * In-app updates for the Android build: a periodic version check plus a one-tap update that
 * downloads the APK and hands it to the system installer.
 *
 * The check reads a small JSON manifest:
 *
 *   { "version": "0.7.0", "url": "https://www.downloads.example/download/utter/android" }
 *
 * An update is offered only when the manifest version is strictly newer than the build
 * currently running, so a device already on (or ahead of) the latest build sees nothing.
 *
 * The UI reads plain observable state and calls [check]/[update]/[dismiss].
 */
class AppUpdates(private val context: Context) {

    /** Download/install lifecycle, observed by the banner UI. */
    sealed interface Phase {
        data object Idle : Phase
        data class Downloading(val fraction: Float) : Phase
        /** The user has to flip the "Allow from this source" toggle. We wait for them to
         *  come back. */
        data object NeedsPermission : Phase
        data object Installing : Phase
        /** A failure message, shown in the banner. */
        data class Failed(val message: String) : Phase
    }

    private val prefs = context.getSharedPreferences("updates", Context.MODE_PRIVATE)
    private val main = Handler(Looper.getMainLooper())

    /** The newest version the manifest reported, or null until a check succeeds. */
    var latest by mutableStateOf(prefs.getString("latest", null))
        private set

    /** The direct APK URL to download, falling back to the website. */
    private var url: String = prefs.getString("url", null) ?: DOWNLOAD

    /** The version the user dismissed the banner for; a newer one shows the banner again. */
    var dismissed by mutableStateOf(prefs.getString("dismissed", null))
        private set

    /** The version this run just finished installing, until the user dismisses the
     *  "what's new" card — null away from a just-updated launch, so it shows once. */
    var justUpdatedTo by mutableStateOf(
        prefs.getString("updated_to", null)?.takeIf { it == BuildConfig.VERSION_NAME },
    )
        private set

    /** Dismiss the just-updated card. */
    fun clearJustUpdated() {
        justUpdatedTo = null
        prefs.edit().remove("updated_to").apply()
    }

    /** True when the last manifest check couldn't reach/parse the manifest. */
    var checkFailed by mutableStateOf(false)
        private set

    /** True while a manifest fetch is in flight (guards re-entry). */
    var checking by mutableStateOf(false)
        private set

    var phase: Phase by mutableStateOf<Phase>(Phase.Idle)
        private set

    /** The status line for the current [phase], or null when idle. */
    val phaseText: String?
        get() = when (val p = phase) {
            Phase.Idle -> null
            is Phase.Downloading -> "Downloading\u2026 ${(p.fraction * 100).toInt()}%"
            Phase.NeedsPermission -> "Switch on \"Allow from this source\" for Utter, then come back."
            Phase.Installing -> "Installing\u2026"
            is Phase.Failed -> p.message
        }

    /** True while a download or install is in flight. */
    val busy: Boolean get() = phase is Phase.Downloading || phase == Phase.Installing

    /** The downloaded APK parked while the user flips the install permission, so [onResume]
     *  can pick it straight back up. */
    private var pendingApk: File? = null

    /** The top Activity context, captured at update time, used to launch the permission
     *  screen. A weak ref — never a strong hold on the Activity. */
    private var screen: java.lang.ref.WeakReference<Context>? = null

    /** True when a manifest version is strictly newer than the running build. */
    val available: Boolean
        get() = latest?.let { Versions.isNewer(it, BuildConfig.VERSION_NAME) } == true
    /**
     * dismissed is compared as a string, so any different manifest version shows the banner again.
     */
    val showBanner: Boolean get() = available && dismissed != latest

    /** The manifest location: the Settings override when set, else the stock manifest. */
    private val manifestUrl: String
        get() = UtterApp.from(context).settings.updateManifestOverride.ifBlank { MANIFEST }

    /** Fetch the manifest if at least [EVERY_MS] has elapsed since the last check (or
     *  [force]). Network runs off the main thread; a successful fetch updates [latest] +
     *  [url] and stamps the check time, a failure just flags [checkFailed]. */
    fun check(force: Boolean = false) {
        val now = System.currentTimeMillis()
        // Unforced checks wait EVERY_MS (21,600,000 ms) after the last successful stamp, and a
        // fetch already in flight blocks even a forced call.
        if (checking || (!force && now - prefs.getLong("checked_at", 0L) < EVERY_MS)) return
        checking = true
        thread(name = "utter-update-check") {
            // Any exception, or a manifest with no version, becomes null. That leaves latest, url
            // and the stamp untouched, so the next call can retry at once.
            val result = runCatching { fetch() }.getOrNull()
            // Coroutine-free hop back to the main thread.
            main.post {
                checking = false
                checkFailed = result == null
                if (result != null) {
                    latest = result.first
                    url = result.second
                    // The stamp is when the check started, not when the fetch returned.
                    prefs.edit().putString("latest", result.first)
                        .putString("url", result.second).putLong("checked_at", now).apply()
                }
            }
        }
    }

    /** Re-enter the install once the user may have just flipped "Allow from this source".
     *  Called from the activity's onResume; the parked APK is installed only if the
     *  permission is now granted. */
    fun onResume() {
        val apk = pendingApk ?: return
        // If the user comes back without granting, the phase stays NeedsPermission and the APK
        // stays parked for the next resume.
        if (phase == Phase.NeedsPermission && canInstall()) install(apk)
    }

    /** Hide the banner for the version currently on offer; a newer one re-appears it. */
    fun dismiss() {
        // With latest null, putString(null) removes the key, matching the null in memory.
        dismissed = latest
        prefs.edit().putString("dismissed", latest).apply()
    }

    /** Start (or retry) the one-tap update: download the APK in the background, then hand
     *  it to the system installer. A no-op once a download/install is already in flight;
     *  without in-app install it opens the website instead (see [installsInApp]).
     *
     *  [from] is the Activity (or top context) the update was started from — held weakly
     *  and used to open the install-permission screen. */
    fun update(from: Context) {
        if (!installsInApp) return openDownload(from)
        // Failed and NeedsPermission fall through, so a tap there starts a fresh download.
        if (phase is Phase.Downloading || phase == Phase.Installing) return
        screen = java.lang.ref.WeakReference(from)
        phase = Phase.Downloading(0f)
        thread(name = "utter-update-download") {
            // Progress posts apply only while still Downloading, so a queued progress update never
            // overwrites a phase set since.
            val result = runCatching { download { f -> main.post { if (phase is Phase.Downloading) phase = Phase.Downloading(f) } } }
            main.post {
                // This runs on the main thread. install may switch to NeedsPermission instead of
                // Installing.
                result.onSuccess { install(it) }
                result.onFailure {
                    phase = Phase.Failed("Couldn't download the update. Check your connection and try again.")
                }
            }
        }
    }

    /** Open the download page in the system browser. */
    fun openDownload(from: Context) {
        runCatching {
            from.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }

    private fun canInstall() = context.packageManager.canRequestPackageInstalls()

    /** Hand the downloaded [apk] to the system installer, or first send the user to the
     *  install-permission screen if this app may not request installs yet. */
    private fun install(apk: File) {
        if (!canInstall()) {
            pendingApk = apk
            phase = Phase.NeedsPermission
            // Go explicitly to this package's "Allow from this source" screen, launched from
            // the [screen] Activity when it is still alive.
            val intent = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${context.packageName}"),
            )
            val ui = screen?.get()
            runCatching {
                // A live Activity launches the settings screen in its own task. Otherwise the
                // application context needs FLAG_ACTIVITY_NEW_TASK. A launch that throws is
                // swallowed and the phase stays NeedsPermission.
                if (ui is Activity && !ui.isFinishing) ui.startActivity(intent)
                else context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            return
        }
        // Cleared so a later onResume cannot install the same file a second time.
        pendingApk = null
        phase = Phase.Installing
        thread(name = "utter-update-install") {
            // The session made below; -1 until there is one.
            var sessionId = -1
            val result = runCatching {
                val installer = context.packageManager.packageInstaller
                val params = PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL,
                ).apply {
                    setAppPackageName(context.packageName)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        // From Android 12 the session asks to skip the confirmation prompt. On
                        // earlier releases the constant does not exist.
                        setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
                    }
                }
                sessionId = installer.createSession(params)
                // The declared length matches the file, and fsync flushes the bytes before commit.
                // `use` closes the session after commit.
                installer.openSession(sessionId).use { session ->
                    session.openWrite("utter.apk", 0, apk.length()).use { out ->
                        apk.inputStream().use { it.copyTo(out) }
                        session.fsync(out)
                    }
                    // The session id as request code gives each session its own PendingIntent.
                    val pending = PendingIntent.getBroadcast(
                        context,
                        sessionId,
                        Intent(context, UpdateReceiver::class.java),
                        PendingIntent.FLAG_UPDATE_CURRENT or
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                PendingIntent.FLAG_MUTABLE // the installer stamps the status onto it
                            } else 0,
                    )
                    // Commit never blocks on the user; the outcome arrives via UpdateReceiver.
                    session.commit(pending.intentSender)
                }
            }
            // Only failures creating, writing or committing the session land here. Success stays
            // Installing until installEnded.
            if (result.isFailure) {
                // A session made but not committed is dropped, so failed tries leave none staged.
                if (sessionId != -1) runCatching { context.packageManager.packageInstaller.abandonSession(sessionId) }
                main.post {
                    phase = Phase.Failed("Couldn't start the install. You can get the update from the website.")
                }
            }
        }
    }

    /** Called when the installer reports back; a non-blank [message] is a failure. */
    internal fun installEnded(message: String?) {
        // A null or blank message means success and returns to Idle.
        phase = if (!message.isNullOrBlank()) Phase.Failed(message) else Phase.Idle
    }

    /** Download the APK to cache, reporting progress in [0,1]. Verifies the package name so
     *  a bad or hijacked URL can't hand us a different app to install. Throws on any
     *  network/verification failure, which [update] surfaces as a failed phase. */
    private fun download(progress: (Float) -> Unit): File {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 30_000
            instanceFollowRedirects = true
        }
        // A non-2xx reply throws, which update turns into a failed download.
        check(conn.responseCode in 200..299) { "HTTP ${conn.responseCode}" }
        // This is -1 when the server sends no length. Then no progress is reported and the bar
        // stays at 0%.
        val total = conn.contentLengthLong
        // A fixed name, so each download overwrites the previous file.
        val out = File(context.cacheDir, "update.apk")
        conn.inputStream.use { input ->
            out.outputStream().use { output ->
                val buf = ByteArray(64 * 1024)
                var done = 0L
                var reported = 0L
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    output.write(buf, 0, n)
                    done += n
                    // Report at most ~every 256 KB so the UI recomposes a sane number of times.
                    if (total > 0 && done - reported > 256 * 1024) {
                        // The test is strictly greater than 262,144 bytes. With full 64 KB reads,
                        // four reads reach exactly 262,144 and do not report; the fifth reaches
                        // 327,680 and does, so a 10 MB file reports about 32 times.
                        reported = done
                        progress((done.toFloat() / total).coerceIn(0f, 1f))
                    }
                }
            }
        }
        // Only install our own package.
        val pkg = context.packageManager.getPackageArchiveInfo(out.path, 0)?.packageName
            ?: error("Not an APK")
        // An unparseable file throws "Not an APK" and another package name throws "A different
        // app". Both surface as a failed download.
        check(pkg == context.packageName) { "A different app" }
        return out
    }

    private fun fetch(): Pair<String, String>? {
        val conn = (URL(manifestUrl).openConnection() as HttpURLConnection).apply {
            connectTimeout = 8_000
            readTimeout = 8_000
            setRequestProperty("Accept", "application/json")
            useCaches = false
        }
        // HttpURLConnection throws here on error statuses, and malformed JSON throws below. check
        // catches both and flags checkFailed.
        val body = conn.inputStream.bufferedReader().use { it.readText() }
        val json = JSONObject(body)
        val version = json.optString("version").trim()
        // A blank link falls back to the website.
        val raw = json.optString("url").trim()
        val link = raw.ifEmpty { DOWNLOAD }
        // A missing or blank version makes the whole result null, which counts as a failed check.
        return if (version.isNotEmpty()) version to link else null
    }

    /** In-app install is available on every Android build. Always true here, so [update]
     *  always downloads and installs in place. */
    val installsInApp: Boolean get() = true

    companion object {
        // The public update manifest.
        private const val MANIFEST =
            "https://updates.example/utter/android.json"

        // The website — the fallback download page and the default for [url].
        const val DOWNLOAD = "https://www.downloads.example/download/utter/android"

        /**
         * 6 × 60 × 60 × 1000 = 21,600,000 ms.
         */
        private const val EVERY_MS = 6 * 60 * 60 * 1000L // every six hours
    }
}
