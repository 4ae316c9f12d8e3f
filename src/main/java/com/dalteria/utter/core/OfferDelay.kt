package com.dalteria.utter.core

import kotlinx.coroutines.delay

/**
 * Waits a second, then marks a still-running processing state as offered.
 */
internal suspend fun DictationController.offerDelay() {
    // If the calling coroutine is cancelled during this wait, the state is never changed.
    delay(1_000)
    // Only a dictation that is still processing gets the offer.
    if (state is DictationState.Processing) state = DictationState.Processing(offered = true)
}
