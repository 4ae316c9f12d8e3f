package com.dalteria.utter.core

import kotlin.jvm.internal.Ref

/**
 * The cloud pass as one step of the chain. runCatching makes a failure come back as an ordinary
 * result instead of escaping into the chain.
 */
internal suspend fun DictationController.geminiTranscribe(
    pending: DictationController.Pending, ref: Ref.ObjectRef<HistoryEntry?>,
): Result<DictationController.Outcome> = runCatching {
    // Passing the check as a lambda rather than a value means each call reads cancellation and the
    // saved entry as they stand at that moment.
    transcribe(
        pending.audio, pending.mime, pending.durationMs, pending.ctx,
        pending.askedAt, {
            // Still wanted only while not cancelled and no phone entry has been saved yet.
            !pending.cancelled && ref.element == null
        }, pending.edit, pending.speechSpanMs,
    )
}
