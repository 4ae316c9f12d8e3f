package com.dalteria.utter.core

import android.util.Log
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * The phone's pass over the recording as one step of the chain. A failure is recorded in
 * [phoneProblem] and yields null, as does a blank transcript.
 */
internal suspend fun DictationController.readRecording(
    testing: Boolean, pending: DictationController.Pending, language: String?,
    phoneProblem: Ref.ObjectRef<String?>,
): String? {
    val phoneTake = runCatching {
        // The marker file counts only when testing. It forces the failure path so that
        // phoneProblem and the log line can be exercised.
        if (testing && File(app.filesDir, "test-phone-fails").exists())
            throw PhoneSpeechException("the on-phone voice model refused the recording (test)")
        // A null language throws here and is recorded like any other failure.
        PhoneSpeech.transcribe(app, pending.audio, language!!)
    }.onFailure {
        phoneProblem.element = it.message
        Log.d("Utter", "phone backup failed: ${it.message}")
    }.getOrNull()?.takeIf { it.isNotBlank() }
    return phoneTake
}
