package com.dalteria.utter.ui

import androidx.compose.runtime.MutableState
import com.dalteria.utter.core.Settings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Fetches the server's model list. Never throws; a failure is shown in the
 *  status instead. */
suspend fun refreshCustomModels(
    settings: Settings,
    models: MutableState<List<String>>,
    status: MutableState<String?>
) {
    // Setup is read on the caller's thread, before the IO switch.
    val setup = settings.openAiSetup()
    val result = withContext(Dispatchers.IO) { listModelsSafely(setup) }
    result.onSuccess { list ->
        models.value = list
        // Success clears any earlier error, except an empty list, which gets its own notice.
        status.value = if (list.isEmpty()) "The server didn't list any models." else null
    }.onFailure { status.value = it.message }
}
