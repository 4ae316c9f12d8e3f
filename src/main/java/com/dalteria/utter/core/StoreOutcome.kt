package com.dalteria.utter.core

import kotlin.jvm.internal.Ref

/** Record a transcription outcome. */
internal fun storeOutcome(result: Result<DictationController.Outcome>,
    outcome: Ref.ObjectRef<Result<DictationController.Outcome>?>) { outcome.element = result }
