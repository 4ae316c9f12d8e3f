package com.dalteria.utter.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * A key of only spaces counts as nothing typed, since isBlank is checked.
 */
@Composable
internal fun RowScope.ApiKeyEditorSaveLabel(keyState: MutableState<String>, savedState: MutableState<Boolean>) {
    // With nothing typed but a key already saved, the button only tests the saved key.
    Text(if (keyState.value.isBlank() && savedState.value) "Test saved key" else "Save & test")
}
