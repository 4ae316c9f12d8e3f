package com.dalteria.utter.ui

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.painterResource
import com.dalteria.utter.R

@Composable
internal fun ApiKeyEditorShowIcon(showState: MutableState<Boolean>) {
    // The icon and its description name what a tap will do, not the current visibility.
    Icon(painterResource(if (showState.value) R.drawable.ic_visibility_off else R.drawable.ic_visibility), if (showState.value) "Hide key" else "Show key")
}
