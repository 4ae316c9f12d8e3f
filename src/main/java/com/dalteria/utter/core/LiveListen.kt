package com.dalteria.utter.core

import android.util.Log
import kotlin.jvm.internal.Ref

/**
 * Listens again live on the phone. A failure is recorded in [liveProblem] and yields null, as
 * does a blank transcript.
 */
internal suspend fun DictationController.liveListen(
    language: String?, testAudio: ByteArray?, liveProblem: Ref.ObjectRef<String?>,
): String? {
    val transcript = runCatching {
        // A null language throws here too, and runCatching catches it like any other failure, so
        // it lands in liveProblem and the result is null.
        PhoneSpeech.listen(
            app, language!!,
            { level: Float -> host?.onDictationLevel(level) },
            { stop -> stopListening = stop },
            testAudio = testAudio,
        )
    }.onFailure {
        liveProblem.element = it.message
        Log.d("Utter", "saying it again failed: ${it.message}")
    }.getOrNull()?.takeIf { it.isNotBlank() }
    return transcript
}
