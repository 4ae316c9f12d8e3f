package com.dalteria.utter.core

import java.io.File

/**
 * Re-send a dictation's saved audio for transcription, update its history entry with the new
 * transcript, clear its saved-audio fields and delete the audio file. Returns the transcript.
 */
suspend fun resendEntry(entry: HistoryEntry, controller: DictationController): String {
    val file = File(entry.unsentAudio)
    // Any extension other than "aac" is sent as audio/ogg.
    val mime = if (file.extension == "aac") "audio/aac" else "audio/ogg"
    // Seconds become milliseconds here, so 2.5 becomes 2500. If this call throws, the entry keeps
    // its saved audio.
    val outcome = controller.transcribe(
        audio = file.readBytes(), mime = mime, audioMs = (entry.seconds * 1000).toLong(),
        field = FieldContext(app = entry.app.ifBlank { null }), traceStart = System.nanoTime(),
        { false },
    )
    // An empty transcript is stored as a placeholder, but the empty text is still returned.
    controller.history.update(entry.copy(
        text = outcome.text.ifEmpty { "(no words heard)" }, costUsd = outcome.costUsd,
        model = outcome.model, latencyMs = outcome.latencyMs, tier = outcome.tier,
        problem = "", unsentAudio = "",
    ))
    // The file is deleted only after the history update.
    file.delete()
    return outcome.text
}
