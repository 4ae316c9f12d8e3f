package com.dalteria.utter.ui

import androidx.compose.runtime.MutableState
import com.dalteria.utter.core.Settings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Checks the OpenAI key off the main thread and reports the outcome. */
suspend fun testOpenAiKey(
    settings: Settings,
    status: MutableState<String?>,
    testing: MutableState<Boolean>
) {
    val error = withContext(Dispatchers.IO) { checkOpenAiKey(settings) }
    // A null error means the key passed; any provider message is shown as is.
    status.value = error ?: "Key works. You're set."
    testing.value = false
}
