package com.dalteria.utter.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.ClipboardManager
import com.dalteria.utter.UtterApp
import com.dalteria.utter.core.HistoryEntry
import kotlinx.coroutines.CoroutineScope

// One history row: unsent entries get a card with a resend button, the rest copy their text on tap.
@Composable
internal fun LazyItemScope.HistoryEntryItem(
    items: List<HistoryEntry>,
    index: Int,
    clipboard: ClipboardManager,
    ctx: Context,
    scope: CoroutineScope,
    app: UtterApp,
    entries: MutableState<List<HistoryEntry>>,
    sending: MutableState<Long>,
    fixing: MutableState<Long>,
) {
    val entry = items[index]
    if (entry.isUnsent) {
        // The sending state holds the time of the entry being resent. Only the card whose time
        // matches shows progress, so at most one row shows it at once.
        UnsentCard(
            entry = entry,
            sending = sending.value == entry.time,
            onCopy = remember(clipboard, entry, ctx) {
                // Keyed remember keeps the same action across recompositions and rebuilds it only
                // when the entry, clipboard or context changes.
                CopyEntryAction(clipboard, entry, ctx)
            },
            onSendAgain = remember(entry, scope, app, entries, clipboard, ctx) {
                ResendEntryAction(entry, scope, app, entries, sending, clipboard, ctx)
            },
        )
    } else {
        GlassPanel(
            modifier = Modifier
                .fillMaxWidth()
                .clip(glassShape)
                .clickable(
                    onClick = remember(clipboard, entry, ctx) {
                        CopyEntryAction(clipboard, entry, ctx)
                    },
                ),
        ) {
            FixEntryContent(entry = entry, fixing = fixing)
        }
    }
}
