package com.dalteria.utter.core

import java.io.IOException

/**
 * The local engine plugged in where the online one was. It transcribes on the device, has an online
 * writer polish the heard words when one is set up, and otherwise returns the spoken words trimmed of
 * fillers. Fix my text goes to the online writer and fails without one.
 */
class LocalAi(
    private val hearing: LocalHearing,
    // Optional online writer that polishes the heard words; unset, the transcript is returned
    // trimmed of fillers.
    private val writer: AiClient? = null,
    // Decodes the audio to PCM samples and their rate for the recognizer. The default reads WAV.
    private val decode: (audio: ByteArray, mimeType: String) -> Pair<FloatArray, Int> =
        { audio, _ -> WavPcm.decode(audio) },
) : AiClient {

    // Falls back to a plain label while no main model is set.
    override val label: String get() = hearing.main()?.name ?: "On this device"

    // True when the last transcribe() fell back to the local trimmed transcript although an online
    // writer was set up. Reset at the start of every transcribe().
    @Volatile
    var wroteOffline: Boolean = false
        private set

    @Throws(GeminiException::class, IOException::class, InterruptedException::class)
    override fun transcribe(
        system: String,
        userText: String,
        audio: ByteArray,
        mimeType: String,
        audioSeconds: Double,
        hint: String,
    ): GeminiResult {
        // Cleared first so an exception thrown below leaves it false.
        wroteOffline = false
        val (heard, localModel) = hearing.hear(decode(audio, mimeType))
        val model = "on-device:" + localModel.id
        if (heard.text.isBlank()) {
            // Blank speech returns the empty marker without calling the writer.
            return GeminiResult("<<EMPTY>>", TokenUsage(), model, "STOP", "", 0.0)
        }
        // With an online writer, the reviser works from the heard words.
        if (writer != null) {
            try {
                val result = writer.generate(Prompt.forTranscript(system), Prompt.withTranscript(userText, heard.text))
                // The model label names both the local recognizer and the writer's model.
                return result.copy(model = "$model + ${result.model}")
            } catch (_: GeminiException) {
                // Fall through to the trimmed transcript so an online failure never loses the
                // dictation; the user still gets their words.
            }
        }
        // True only when a writer exists and threw GeminiException. Other exceptions from the
        // writer propagate.
        wroteOffline = writer != null
        return GeminiResult(
            OutputCleaner.dropFillers(heard.text),
            TokenUsage(),
            model,
            "STOP",
            "",
            0.0,
        )
    }

    @Throws(GeminiException::class, IOException::class, InterruptedException::class)
    override fun generate(system: String, userText: String): GeminiResult {
        // Fix my text routes to the online AI when one is set up; with none configured it says so.
        val r = writer?.generate(system, userText)
        // Errors from the writer itself propagate. The message below is thrown only when no writer
        // is set.
        if (r != null) return r
        throw GeminiException("Fix my text needs an online AI. Add one in Utter's Setup.", false)
    }

    // Nothing on the device to abort; abort the optional online writer.
    override fun abort() = writer?.abort() ?: Unit

    // No key to check; readiness is whether a model is on the device.
    override fun check(): String? = if (hearing.ready) null else "Download a speech model first."
}
