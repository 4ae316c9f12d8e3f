/*
 * Records microphone audio to a fixed file in the cache directory and hands back a Recording once
 * stopped. start tries each entry of FORMATS in turn and keeps the first recorder that both
 * prepares and starts; it cancels any running take first. While recording, callers poll level,
 * which also raises the peak that stop later packs into the Recording. stop returns null when
 * nothing usable was written, and cancel discards the take.
 */
package com.dalteria.utter.core

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import java.io.File

/**
 * Records dictation from the microphone into the cache directory.
 */
class Recorder(private val context: Context) {

    // Tried in order: Opus in Ogg, then AAC in ADTS.
    private class Format(val ext: String, val mime: String, val container: Int, val encoder: Int)

    private var recorder: MediaRecorder? = null
    private var file: File? = null
    private var mime: String = ""
    private var startedAt = 0L
    /**
     * Raised only inside level, so it reflects polled samples alone; start resets it to zero.
     */
    private var peak = 0

    val isRecording get() = recorder != null

    fun start() {
        cancel()
        var lastError: Exception? = null
        for (format in FORMATS) {
            // The name is fixed per extension, so each new take overwrites the previous file of
            // that format.
            val target = File(context.cacheDir, "dictation.${format.ext}")
            val attempt = newRecorder()
            try {
                attempt.setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION)
                attempt.setOutputFormat(format.container)
                attempt.setAudioEncoder(format.encoder)
                attempt.setAudioChannels(1)
                attempt.setAudioSamplingRate(16000)
                attempt.setAudioEncodingBitRate(24000)
                attempt.setOutputFile(target.absolutePath)
                attempt.prepare()
                attempt.start()
                recorder = attempt
                file = target
                mime = format.mime
                startedAt = SystemClock.elapsedRealtime()
                peak = 0
                return
            } catch (e: Exception) {
                lastError = e
                runCatching { attempt.release() }
            }
        }
        // Reached only after every format failed, with the last format's error as the cause.
        throw IllegalStateException("Couldn't open the microphone", lastError)
    }

    /** 0..1, sampled by polling. */
    fun level(): Float {
        val active = recorder ?: return 0f
        val amplitude = runCatching { active.maxAmplitude }.getOrDefault(0)
        if (amplitude > peak) peak = amplitude
        // For example, an amplitude of 16384 gives about 0.5.
        return (amplitude / 32767f).coerceIn(0f, 1f)
    }

    fun elapsedMs(): Long =
        if (recorder == null) 0 else SystemClock.elapsedRealtime() - startedAt

    fun stop(): Recording? {
        val active = recorder ?: return null
        val duration = elapsedMs()
        // One last sample so the peak includes the final moment of the take.
        level()
        // Cleared before stopping, so isRecording and elapsedMs read as idle even if stop throws.
        recorder = null

        var written = false
        try {
            active.stop()
            written = true
        } catch (e: RuntimeException) {
            // stop() throws when nothing usable was recorded.
        }

        // Release on its own thread so stopping does not wait for it.
        Thread({
            runCatching { active.release() }
        }, "utter-release").start()

        val source = file ?: return null
        // The file is left in place whether or not a Recording is returned.
        if (!written || source.length() == 0L) return null
        return Recording(source, mime, duration, peak)
    }

    fun cancel() {
        recorder?.let {
            runCatching { it.stop() }
            runCatching { it.release() }
        }
        recorder = null
    }

    private fun newRecorder(): MediaRecorder =
        if (Build.VERSION.SDK_INT >= 31) MediaRecorder(context) else MediaRecorder()

    companion object {
        private val FORMATS = listOf(
            Format("ogg", "audio/ogg", MediaRecorder.OutputFormat.OGG, MediaRecorder.AudioEncoder.OPUS),
            Format("aac", "audio/aac", MediaRecorder.OutputFormat.AAC_ADTS, MediaRecorder.AudioEncoder.AAC)
        )
    }
}
