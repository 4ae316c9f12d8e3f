package com.dalteria.utter.core

import kotlin.jvm.internal.Ref

/** Publish a live-mode outcome. */
internal fun storeLiveOutcome(result: Result<DictationController.Outcome>,
    outcome: Ref.ObjectRef<Result<DictationController.Outcome>?>) { outcome.element = result }
