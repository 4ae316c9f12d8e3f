package com.dalteria.utter.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.UnsentCardLabel(
    sending: Boolean,
) {
    // The label switches while a resend of this card is in progress.
    Text(if (sending) "Sending…" else "Send again")
}
