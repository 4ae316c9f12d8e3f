package com.dalteria.utter.core

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import com.dalteria.utter.ui.ReadAloudActivity

/**
 * The phone reading a dictation back.
 */
class ReadAloud(private val context: Context) {

    /**
     * How fast Utter reads back.
     */
    enum class Speed(val label: String, val rate: Float) {
        SLOWER("Slower", 0.8f),
        NORMAL("Normal", 1.0f),
        FASTER("Faster", 1.35f)
    }

    @Volatile var speaking = false
        private set

    private var onDone: (() -> Unit)? = null
    private var tts: TextToSpeech? = null
    private var ready = false
    private var waiting: (() -> Unit)? = null
    private var lastChunk: String? = null
    private val main = Handler(Looper.getMainLooper())

    /**
     * Reads `text` through.
     *
     * `done` runs once reading ends or is stopped, and straight away when there is nothing to read.
     */
    fun speak(text: String, speed: Speed, done: () -> Unit = {}) {
        // Stopping first runs the previous `done` before `onDone` is replaced.
        stop()
        val body = text.trim()
        val chunks = chunk(body)
        // With nothing to read, `done` runs at once on the caller's thread, not posted, and
        // `speaking` stays false.
        if (chunks.isEmpty()) return done()

        onDone = done
        speaking = true

        val say: () -> Unit = say@{
            val engine = tts ?: return@say finish()
            engine.setSpeechRate(speed.rate)
            chunks.forEachIndexed { index, part ->
                val id = "utter-$index"
                // Only the final piece's id ends the reading in `onDone`.
                if (index == chunks.lastIndex) lastChunk = id
                // The first piece flushes whatever is still queued; the rest queue behind it.
                engine.speak(part, if (index == 0) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD, null, id)
            }
        }
        // While the engine starts, only the latest request is kept in `waiting`. A new engine is
        // made only when none exists.
        if (ready) say() else { waiting = say; if (tts == null) start() }
    }

    fun stop() {
        waiting = null
        if (speaking) {
            tts?.stop()
            finish()
        }
    }

    private fun finish() {
        speaking = false
        lastChunk = null
        val done = onDone ?: return
        onDone = null
        // Posted so `done` runs after the current work, even when already on the main thread.
        main.post { done() }
    }

    private fun start() {
        tts = TextToSpeech(context.applicationContext) { status ->
            main.post {
                ready = status == TextToSpeech.SUCCESS
                if (!ready) {
                    // Drop the engine so the next request starts a fresh one.
                    tts = null
                    waiting = null
                    finish()
                    return@post
                }
                tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                    override fun onStart(id: String?) {}

                    override fun onDone(id: String?) {
                        // Engine callbacks are moved onto the main thread, so the state is only
                        // touched there.
                        main.post { if (speaking && id == lastChunk) finish() }
                    }

                    @Suppress("DEPRECATION")
                    override fun onError(id: String?) {
                        // Any error ends the whole reading, not just the one piece.
                        main.post { if (speaking) finish() }
                    }
                })
                waiting?.invoke()
                waiting = null
            }
        }
    }

    /**
     * Splits the text so no piece goes past the engine's maximum input length.
     *
     * The body is read in pieces, ended where a sentence ends, and queued as one.
     */
    private fun chunk(text: String): List<String> {
        if (text.isEmpty()) return emptyList()
        val limit = try { TextToSpeech.getMaxSpeechInputLength() } catch (e: Throwable) { 4000 }
        // Pieces are capped at 3500 even when the engine allows more. 4000 is assumed when the
        // query throws.
        val target = limit.coerceAtMost(3500)

        val chunks = mutableListOf<String>()
        var rest = text
        while (rest.length > target) {
            // Cut after the last sentence end past the halfway point; failing that,
            // cut hard at the limit.
            val end = rest.lastIndexOfAny(charArrayOf('.', '!', '?', '\n'), target).takeIf { it > target / 2 } ?: target
            chunks += rest.substring(0, end + 1).trim()
            rest = rest.substring(end + 1)
        }
        if (rest.isNotBlank()) chunks += rest.trim()
        // Drops pieces that were only whitespace.
        return chunks.filter { it.isNotEmpty() }
    }

    companion object {
        /** Shows or hides the read-aloud entry. */
        fun syncMenuEntry(context: Context, on: Boolean) {
            try {
                context.packageManager.setComponentEnabledSetting(
                    ComponentName(context, ReadAloudActivity::class.java),
                    if (on) PackageManager.COMPONENT_ENABLED_STATE_ENABLED else PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP
                )
            } catch (e: Throwable) {
                // Ignored: the entry keeps its current state.
            }
        }
    }
}
