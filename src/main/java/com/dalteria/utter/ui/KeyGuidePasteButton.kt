package com.dalteria.utter.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ColumnScope.KeyGuidePasteButton(onPaste: Function0<String?>, pasteProblemState: MutableState<String?>) {
    // A null from onPaste clears any earlier message, so a good paste removes the error.
    FilledTonalButton(onClick = { pasteProblemState.value = onPaste() }) {
        Text("Paste from clipboard")
    }
    // Read into a local so the null check smart-casts for Text.
    val pasteProblem = pasteProblemState.value
    if (pasteProblem != null) {
        Text(pasteProblem, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
    }
}
