package com.dalteria.utter.ui

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState
import com.dalteria.utter.UtterApp
import com.dalteria.utter.core.ActivateResult
import com.dalteria.utter.core.LicenseStatus
import com.dalteria.utter.core.LicenseText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Keyboard action for the license-key field: hands the captured state to the shared handler.
internal class LicenseKeyboardAction(
    private val scope: CoroutineScope,
    private val keyState: MutableState<String>,
    private val noteState: MutableState<String?>,
    private val statusState: MutableState<LicenseStatus>,
    private val app: UtterApp,
    private val onActivated: () -> Unit,
    private val busyState: MutableState<Boolean>,
) : Function1<KeyboardActionScope, Unit> {
    /**
     * Does no work of its own: every keyboard action on the field goes to onKeyboardAction with
     * the states captured at construction plus this action scope.
     */
    override fun invoke(actionScope: KeyboardActionScope) {
        onKeyboardAction(
            scope, keyState, noteState, statusState, app, onActivated, busyState, actionScope,
        )
    }
}

/**
 * Activates the typed key once, unless one is already running or the field is blank: the outcome
 * becomes the note, and a success re-reads the status and calls [onActivated].
 */
internal fun onKeyboardAction(
    scope: CoroutineScope,
    keyState: MutableState<String>,
    noteState: MutableState<String?>,
    statusState: MutableState<LicenseStatus>,
    app: UtterApp,
    onActivated: () -> Unit,
    busyState: MutableState<Boolean>,
    @Suppress("UNUSED_PARAMETER") actionScope: KeyboardActionScope,
) {
    if (busyState.value || keyState.value.isBlank()) return
    busyState.value = true
    noteState.value = null
    scope.launch {
        val result = withContext(Dispatchers.IO) { LicenseKeyActivation(app, keyState)(this) }
        busyState.value = false
        noteState.value = LicenseText.activate(result, app.licensing.platform)
        if (result == ActivateResult.Ok) {
            statusState.value = app.licensing.status()
            onActivated()
        }
    }
}
