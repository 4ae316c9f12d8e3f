package com.dalteria.utter.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.MicSwitchOffActionLabel(showFixState: MutableState<Boolean>) {
    // Once the fix is showing, the same button offers to hide it.
    Text(if (showFixState.value) "Hide" else "Stop this happening")
}
