package com.dalteria.utter.ui

import androidx.compose.runtime.MutableState
import com.dalteria.utter.UtterApp
import com.dalteria.utter.core.ActivateResult
import kotlinx.coroutines.CoroutineScope

// Activates the license with the key currently entered in the field.
internal class LicenseKeyActivation(
    private val app: UtterApp,
    private val keyState: MutableState<String>,
) : suspend (CoroutineScope) -> ActivateResult {
    override suspend fun invoke(scope: CoroutineScope): ActivateResult {
        // Reads the field when invoked, not when built, and passes the text untrimmed.
        return app.licensing.activate(keyState.value)
    }
}
