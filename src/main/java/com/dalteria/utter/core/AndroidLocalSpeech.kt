package com.dalteria.utter.core

import android.app.ActivityManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.setValue
import java.io.File
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

/**
 * Android local-speech wiring: the install store, which models are loaded for
 * dictation, and the AI-text model underneath everything.
 */
class AndroidLocalSpeech(
    private val context: Context,
    private val settings: Settings,
) {
    /** Where the models live on disk. */
    val store = LocalModelStore(File(context.filesDir, "models"))

    /** Bumps whenever a download ends or a model is deleted (see [downloading]
     *  for in-flight ones). The composables read it to recompose. */
    var version by mutableIntStateOf(0)
        private set

    /** Model id → bytes now on disk, while fetching. Absent means idle. */
    val downloading = mutableStateMapOf<String, Long>()
    /** Model id → why its last download failed, kept until you retry. */
    val errors = mutableStateMapOf<String, String>()
    /**
     * A concurrent set because cancel() adds ids while the download thread polls them.
     */
    private val cancelled = ConcurrentHashMap.newKeySet<String>()
    private val main = Handler(Looper.getMainLooper())

    /** This phone's spec, measured once; the thread count for local models
     *  comes from it. */
    val device: DeviceSpec by lazy {
        val info = ActivityManager.MemoryInfo()
        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
            .getMemoryInfo(info)
        // totalMem is in bytes, so 8_000_000_000 gives 8.0 gigabytes.
        DeviceSpec(true, info.totalMem / 1e9, Runtime.getRuntime().availableProcessors(), false)
    }

    // ---- dictation ---------------------------------------------------------

    /** Local recognition over the installed phone models, the chosen model, and
     *  whether any spoken language is one of the CJK languages. */
    val hearing: LocalHearing = LocalHearing(
        { store.installedModels().filter { it.phone } },
        { LocalModels.byId(settings.localModel) },
        { settings.spokenLanguages.any { it in LocalHearing.CJK_LANGS } },
        ::hearer,
    )

    /** Is this model installed? */
    fun installed(m: LocalModel) = store.installed(m)

    /** The AI-text model, hearing through [hearing]. */
    fun ai(writer: AiClient?) = LocalAi(hearing, writer) { audio, _ ->
        // The models take 16 kHz samples.
        PhoneSpeech.samples16k(audio)
    }

    // ---- hearer cache ------------------------------------------------------

    // Bounded: at most two models resident; the least recently used one is
    // released first.
    private val loaded = LinkedHashMap<String, SherpaHearer>()
    private val lock = Any()

    /**
     * A hit is taken out and put back so it moves to the end of insertion order, which keeps
     * keys.first() the least recently used.
     */
    internal fun hearer(m: LocalModel): SpeechHearer = synchronized(lock) {
        loaded.remove(m.id)?.let {
            loaded[m.id] = it
            return it
        }
        // Evicts until a slot is free, so no more than two hearers stay loaded once the new one is
        // added.
        while (loaded.size >= 2) {
            loaded.remove(loaded.keys.first())?.release()
        }
        SherpaHearer(m, store, localThreads(device.cores)).also { loaded[m.id] = it }
    }

    /** Release every loaded hearer. */
    fun releaseAll() = synchronized(lock) {
        for (h in loaded.values) h.release()
        loaded.clear()
    }

    // ---- downloading -------------------------------------------------------

    /** Fetch [m] in the background. No-op when it is already arriving. */
    fun download(m: LocalModel) {
        if (m.id in downloading) return
        errors.remove(m.id)
        // A cancel flag left over from an earlier attempt would otherwise stop this fetch at once.
        cancelled.remove(m.id)
        // Progress starts from the bytes already on disk, not from zero.
        downloading[m.id] = store.downloadedBytes(m)
        // Progress posts update only while the id is still present, so a late post can't bring
        // back an entry the final post removed.
        thread(isDaemon = true, name = "utter-model-${m.id}") {
            // Any failure is caught and reported on the main thread, so the entry is always
            // removed and the thread never dies with the id stuck in downloading.
            val result = runCatching {
                store.download(
                    m,
                    { bytes -> main.post { if (m.id in downloading) downloading[m.id] = bytes } },
                    { m.id in cancelled },
                )
            }
            main.post {
                downloading.remove(m.id)
                // The fallback text covers exceptions that carry no message.
                result.exceptionOrNull()?.let { errors[m.id] = it.message ?: "The download failed. Try again." }
                // An installed model becomes the chosen one when the current choice isn't installed.
                if (store.installed(m) &&
                    (LocalModels.byId(settings.localModel)?.let(store::installed) != true)
                ) settings.localModel = m.id
                version++
            }
        }
    }

    /** Ask the download of [m] to stop. */
    fun cancel(m: LocalModel) {
        cancelled.add(m.id)
    }

    /** Remove [m] from disk, releasing any memory it holds first. */
    fun delete(m: LocalModel) {
        // Dropped from the cache under the lock, so hearer() can't return this instance after its
        // files are gone.
        synchronized(lock) { loaded.remove(m.id)?.release() }
        store.delete(m)
        // If this was the chosen model, move the choice to the main installed
        // model, or clear it when there is none.
        if (settings.localModel == m.id) settings.localModel = hearing.main()?.id ?: ""
        version++
    }

    /** Load the main model in the background so the first dictation doesn't
     *  wait for it. Off when on-device hearing is off. */
    fun warmUp() {
        if (!settings.hearOnDevice) return
        val m = hearing.main() ?: return
        thread(isDaemon = true, name = "utter-model-warmup") {
            // Failures are ignored, and the first dictation loads the model again.
            runCatching { hearer(m) }
        }
    }
}
