package com.dalteria.utter.core

/**
 * Failures reach callers as GeminiException, as with SherpaHearer after release.
 */
interface SpeechHearer {
    /** The model in use. */
    val model: LocalModel

    @Throws(GeminiException::class)
    fun hear(samples: FloatArray, sampleRate: Int): Heard
}
