package com.dalteria.utter.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.dalteria.utter.R
import com.dalteria.utter.core.DictationState

// Spinner while processing can't be sent yet; otherwise the stop / send / dictate icon.
@Composable
internal fun TryItCardContent(
    state: DictationState,
    recording: Boolean
) {
    // While processing with canSend false there is nothing to tap yet, so only a spinner shows.
    if (state is DictationState.Processing && !state.canSend) {
        CircularProgressIndicator(
            modifier = Modifier.size(28.dp),
            strokeWidth = 3.dp
        )
    } else {
        // recording is checked first, so the Stop check icon wins over the send icon even when
        // state is Processing.
        Icon(
            painter = painterResource(
                if (recording) R.drawable.ic_check
                else if (state is DictationState.Processing) R.drawable.ic_send
                else R.drawable.ic_mic
            ),
            contentDescription = if (recording) "Stop"
            else if (state is DictationState.Processing) "Send now with the phone's voice typing"
            else "Dictate",
            modifier = Modifier.size(30.dp)
        )
    }
}
