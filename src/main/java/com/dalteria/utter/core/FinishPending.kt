package com.dalteria.utter.core

/**
 * Save the recording of [p], then drop the saved file again if the dictation was cancelled or
 * is already done.
 */
internal fun finishPending(controller: DictationController, p: DictationController.Pending) {
    controller.saveRecording(p)
    // The recording is always saved first, then dropped right away if no longer needed.
    if (p.cancelled || p.done) controller.dropSaved(p)
}
