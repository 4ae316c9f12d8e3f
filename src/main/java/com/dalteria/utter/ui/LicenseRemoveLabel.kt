package com.dalteria.utter.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Label of the remove button; shows progress while the removal is running.
internal class LicenseRemoveLabel(
    private val removing: MutableState<Boolean>,
) {
    /**
     * Reading removing.value inside the lambda makes the label recompose when removal starts or
     * ends.
     */
    val content: @Composable RowScope.() -> Unit = {
        Text(if (removing.value) "Removing…" else "Remove from this device")
    }
}
