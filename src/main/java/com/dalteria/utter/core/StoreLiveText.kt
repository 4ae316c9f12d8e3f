package com.dalteria.utter.core

import kotlin.jvm.internal.Ref

/**
 * Publish a live dictation's transcript and mark the live transcription as done.
 */
internal fun storeLiveText(s: String, liveDone: Ref.BooleanRef, text: Ref.ObjectRef<String?>) { liveDone.element = true; text.element = s }
