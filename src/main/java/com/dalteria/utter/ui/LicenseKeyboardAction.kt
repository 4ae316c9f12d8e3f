package com.dalteria.utter.ui

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState
import com.dalteria.utter.UtterApp
import com.dalteria.utter.core.LicenseStatus
import kotlinx.coroutines.CoroutineScope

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
