package com.dalteria.utter.ui

import androidx.compose.runtime.MutableState
import com.dalteria.utter.core.Settings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Checks the custom connection off the main thread, then tells the user
 * whether setup is complete.
 */
suspend fun checkCustomAiConnection(settings: Settings, status: MutableState<String?>) {
    val error = withContext(Dispatchers.IO) { checkOnlineAi(settings) }
    // A provider error wins; a reachable server without onlineAiReady still reads as connected but
    // asks for both models.
    status.value = when {
        error != null -> error
        settings.onlineAiReady -> "Connected. You're set."
        else -> "Connected. Add both models to finish."
    }
}
