package com.dalteria.utter.core

import kotlin.math.max

/**
 * Detects the end of speech against a noise floor measured from the recording
 * itself.
 *
 * [isSpeech] is the same test [update] uses, so anything drawn from it agrees
 * with the auto-stop.
 */
internal class SilenceDetector(private val silenceMs: Long) {

    private var noiseFloor = -1f
    private var lastSpeechAt = 0L
    private var speechMs = 0L
    private var lastAt = -1L

    /** Feed one amplitude reading [0,1] taken at [nowMs]. Returns true once
     *  enough speech has finished AND the tail has gone quiet. */
    fun update(level: Float, nowMs: Long): Boolean {
        // The first reading adds no time. Gaps are clamped to 0..500 ms so a stall or a clock jump
        // can't add a burst of speech time.
        val dt = if (lastAt < 0) 0L else (nowMs - lastAt).coerceIn(0, 500)
        lastAt = nowMs
        // The first reading sets the floor, capped at 0.05 so a recording that starts mid-speech
        // can't set it too high.
        if (noiseFloor < 0f) noiseFloor = level.coerceIn(MIN_FLOOR, 0.05f)

        if (isSpeech(level)) {
            speechMs += dt
            lastSpeechAt = nowMs
            // Moves 0.05% of the gap per reading: floor 0.004 and level 0.2 give about 0.0041.
            noiseFloor += (level - noiseFloor) * 0.0005f // adapt VERY slowly upward
        } else {
            // fall a little faster, climb slowly
            noiseFloor = if (level < noiseFloor) noiseFloor * 0.7f + level * 0.3f
                         else noiseFloor * 0.95f + level * 0.05f
        }
        // Keeps the floor above zero even in total silence.
        noiseFloor = noiseFloor.coerceAtLeast(MIN_FLOOR)

        // silence only counts as a pause once we HAVE spoken
        return silenceMs > 0 && speechMs >= MIN_SPEECH_MS &&
            (nowMs - lastSpeechAt) >= silenceMs
    }

    /** Whether [level] counts as somebody talking right now. */
    fun isSpeech(level: Float): Boolean = level > threshold()

    /** Above the noise, or loud on its own. */
    fun threshold(): Float = max(MIN_SPEECH_LEVEL, noiseFloor * NOISE_RATIO)

    companion object {
        // For example, floor 0.002 gives max(0.01, 0.005) = 0.01, and floor 0.01 gives 0.025.
        const val MIN_SPEECH_LEVEL = 0.01f

        private const val MIN_SPEECH_MS = 300L
        private const val MIN_FLOOR = 0.0005f
        private const val NOISE_RATIO = 2.5f
    }
}
