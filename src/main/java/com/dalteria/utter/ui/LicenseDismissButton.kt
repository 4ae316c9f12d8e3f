/*
 * Cancel button for the remove dialog: a click only sets the shared confirmRemove state to false,
 * leaving the license, the removing flag and any note untouched.
 */
package com.dalteria.utter.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Closes the remove dialog without removing the license.
internal class LicenseDismissButton(
    private val confirmRemove: MutableState<Boolean>,
) {
    val content: @Composable () -> Unit = {
        TextButton(
            onClick = { confirmRemove.value = false },
            content = { Text("Cancel") },
        )
    }
}
