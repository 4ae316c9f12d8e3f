package com.dalteria.utter.core

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

/**
 * Mark the tap and, if no read of the recording is running yet and one is possible, start reading
 * the recording on the phone.
 */
internal fun startPhoneRead(
    tapped: Ref.BooleanRef, reading: Deferred<String>?, canRead: Boolean,
    phone: Ref.ObjectRef<Deferred<String>?>, phoneDone: Ref.BooleanRef, scope: CoroutineScope, testing: Boolean, controller: DictationController, p: DictationController.Pending, language: String, phoneProblem: Ref.ObjectRef<String?>,
) {
    tapped.element = true
    // The tap is recorded even when no read starts. A running read is never replaced, and
    // phoneDone resets so an earlier read's completion doesn't count.
    if (reading == null && canRead) { phone.element = readRecording(scope, testing, controller, p, language, phoneProblem); phoneDone.element = false }
}
