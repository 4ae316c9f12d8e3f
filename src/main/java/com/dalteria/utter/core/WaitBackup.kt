package com.dalteria.utter.core

import kotlinx.coroutines.delay

/**
 * Wait five seconds before the backup when online; return at once otherwise.
 */
internal suspend fun waitBackup(online: Boolean) {
    // Offline there is no delay; online the backup waits five seconds.
    if (online) delay(5_000)
}
