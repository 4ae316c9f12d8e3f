/*
 * Shows the dictation history as one scrolling list: a usage panel and a retention slider at the
 * top, then one row per stored entry, and a dialog for teaching the dictionary a corrected word.
 * HistoryScreen loads the entries into a single state, and both the slider and the resend action
 * overwrite that state with a fresh read from the app's history. Each row's layout depends on
 * whether its entry is unsent: unsent ones get a card that resends the recording, while sent ones
 * copy on tap and can open the teach dialog. Two shared Long states hold the time of the entry
 * being sent or fixed, so an entry's time acts as its identity throughout.
 */
package com.dalteria.utter.ui

import android.content.Context
import android.text.format.DateUtils
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalteria.utter.UtterApp
import com.dalteria.utter.core.HistoryAge
import com.dalteria.utter.core.HistoryEntry
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Builds the history screen. When revision changes, the entries are pruned and reloaded and both
 * usage totals are recomputed, while the slider value and the sending and fixing marks are kept.
 */
@Composable
fun HistoryScreen(app: UtterApp, revision: Int, modifier: Modifier = Modifier) {
    val entriesState = remember(revision) {
        // Pruning runs before all() reads the history, so even the first list shown is the pruned
        // one.
        mutableStateOf(app.history.also { it.prune() }.all())
    }
    var entries by entriesState
    // Kept as a Float for the slider; only the whole-day part is written back to settings.
    var days by remember { mutableStateOf(app.settings.historyDays.toFloat()) }
    // The time of the entry being taught a word; 0L means none.
    val fixing = remember { mutableStateOf(0L) }
    // Time of the entry whose resend is running, or 0L for none; there is one value for the whole
    // screen, so at most one card shows a spinner.
    val sending = remember { mutableStateOf(0L) }
    // Resends run in this scope, which is cancelled when the screen leaves composition, so leaving
    // the screen cancels a send in progress.
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    val context = LocalContext.current
    // Both totals are read once per revision; dragging the slider or resending does not refresh
    // them.
    val allTime = remember(revision) { app.usage.allTime() }
    val last30 = remember(revision) { app.usage.last30Days() }

    LazyColumn(
        modifier = modifier.fillMaxWidth(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The header is a single lazy item, so the stats panel, the explanation and the slider all
        // scroll away with the list.
        item {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Usage stats panel: all-time and last-30-day totals.
                GlassPanel(modifier = Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.secondaryContainer.copy(alpha = 0.7f)) {
                    Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("How much talking saved", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                        for ((label, totals) in listOf("Since you installed Utter" to allTime, "Last 30 days" to last30)) {
                            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                Text(label, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Medium)
                                // Figures are printed as stored, e.g. 420 words, 180 saved and 240
                                // typing seconds read "420 words by voice (saved 180 s compared to
                                // 240 s of typing)".
                                Text("${totals.words} words by voice" +
                                        " (saved ${totals.secondsSaved} s compared to ${totals.typingSeconds} s of typing)",
                                    color = MaterialTheme.colorScheme.onSecondaryContainer,
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                            }
                        }
                    }
                }

                Text(
                    "Utter keeps your dictations here so you can copy them back. Nothing ever " +
                        "reaches the transcription service unless you choose to turn that on in Settings, " +
                        "and the newest entries stay only on this phone until that service has them.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // With min 1f and steps 0 the slider moves continuously and the label truncates:
                // 6.8 shows "6 days" and stores 6, and anything below 2 reads "1 day". Every drag
                // step stores the setting, prunes using it, and then reloads the list.
                LabeledSlider(
                    label = "Keep history for",
                    value = days,
                    valueLabel = if (days.toInt() <= 1) "1 day" else "${days.toInt()} days",
                    min = 1f,
                    max = HistoryAge.MAX_DAYS.toFloat(),
                    steps = 0,
                    onValueChange = {
                        days = it
                        app.settings.historyDays = it.toInt()
                        app.history.prune()
                        entries = app.history.all()
                    },
                )
            }
        }
        // With no entries, a hint panel takes the place of the rows; the items call below then
        // gets a count of 0 and adds nothing.
        if (entries.isEmpty()) {
            item {
                GlassPanel(modifier = Modifier.fillMaxWidth()) {
                    Text(
                        "Dictations you make with Utter show up here. Turn History off in Settings if you'd rather not keep them.",
                        modifier = Modifier.padding(16.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
        // Rows are keyed by entry time, which must be unique across the list because Compose
        // rejects duplicate keys; sending and fixing compare against the same time.
        items(entries.size, key = { entries[it].time }) { index ->
            HistoryEntryItem(entries, index, clipboard, context, scope, app, entriesState, sending, fixing)
        }
    }

    // The dialog stays shown as long as fixing names a listed entry. Both dismissing and teaching clear it.
    entries.firstOrNull { it.time == fixing.value }?.let { entry ->
        FixWordDialog(
            entry = entry,
            onDismiss = { fixing.value = 0L },
            onTeach = { heard, correct ->
                app.dictionary.add(correct, heard)
                Toast.makeText(context, "Got it. Utter will write $correct from now on.", Toast.LENGTH_LONG).show()
                fixing.value = 0L
            },
        )
    }
}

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
    // The entry is taken from the list snapshot the LazyColumn was built with, not from the shared
    // state.
    val entry = items[index]
    // isUnsent alone picks the layout, so an unsent entry never offers the teach button.
    if (entry.isUnsent) {
        UnsentCard(
            entry = entry,
            sending = sending.value == entry.time,
            onCopy = remember(clipboard, entry, ctx) {
                // Remembered with the values it captures as keys, so a new action object is made
                // only when the clipboard, the entry or the context changes.
                CopyEntryAction(clipboard, entry, ctx)
            },
            onSend = remember(entry, scope, app, entries, clipboard, ctx) {
                // sending is not among the keys because it is the same remembered state object
                // across every recomposition of HistoryScreen.
                ResendEntryAction(entry, scope, app, entries, sending, clipboard, ctx)
            },
        )
    } else {
        // clip comes before clickable so the press ripple stays within GlassShape. Tapping
        // anywhere on the panel copies, the same as the Copy button inside it.
        GlassPanel(
            modifier = Modifier
                .fillMaxWidth()
                .clip(GlassShape)
                .clickable(
                    onClick = remember(clipboard, entry, ctx) {
                        CopyEntryAction(clipboard, entry, ctx)
                    },
                ),
        ) {
            // Passing fixing down is what lets a row's teach button open the dialog, which lives
            // outside the list.
            SentEntryContent(entry = entry, fixing = fixing)
        }
    }
}

/** Copies an entry's text to the clipboard and says so. */
private class CopyEntryAction(
    private val clipboard: ClipboardManager,
    private val entry: HistoryEntry,
    private val ctx: Context,
) : () -> Unit {
    override fun invoke() {
        clipboard.setText(AnnotatedString(entry.text))
        Toast.makeText(ctx, "Copied", Toast.LENGTH_SHORT).show()
    }
}

/** Sends an unsent entry's recording again through the dictation controller, then copies the words it got. */
private class ResendEntryAction(
    private val entry: HistoryEntry,
    private val scope: CoroutineScope,
    private val app: UtterApp,
    private val entries: MutableState<List<HistoryEntry>>,
    private val sending: MutableState<Long>,
    private val clipboard: ClipboardManager,
    private val ctx: Context,
) : () -> Unit {
    override fun invoke() {
        // On the main thread, which the toast and the clipboard need.
        scope.launch(Dispatchers.Main) {
            // Set before the call so that the card disables its button and shows the spinner while
            // resend runs.
            sending.value = entry.time
            // Nothing is typed from History, so the words go to the clipboard; a failure keeps the
            // recording and says why.
            val note = try {
                val text = app.dictation.resend(entry)
                // Only non-blank text goes to the clipboard; a blank result leaves the clipboard
                // untouched and the toast reads "No words heard".
                if (text.isBlank()) "No words heard" else "Sent and copied".also { clipboard.setText(AnnotatedString(text)) }
            } catch (e: CancellationException) {
                // Cancellation is rethrown, not reported, so a cancelled scope shows no toast and
                // leaves the list and the sending mark as they were.
                throw e
            } catch (e: Exception) {
                // Any other exception becomes the toast text, using its message when it has one.
                e.message ?: "Couldn't send it"
            }
            Toast.makeText(ctx, note, Toast.LENGTH_SHORT).show()
            // The list is reread after success and failure alike, so the card reflects whatever
            // the history now holds for this entry.
            entries.value = app.history.all()
            // A send started on another entry meanwhile keeps its spinner.
            if (sending.value == entry.time) sending.value = 0L
        }
    }
}

/** A sent entry: its text, where and when, and Copy and Teach buttons. */
@Composable
private fun SentEntryContent(entry: HistoryEntry, fixing: MutableState<Long>) {
    // Reads its own clipboard and context from composition locals instead of taking them as
    // parameters.
    val clipboard = LocalClipboardManager.current
    val context = LocalContext.current
    val onCopy = remember(clipboard, entry, context) { CopyEntryAction(clipboard, entry, context) }
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // A blank entry still gets a row, drawn in the dimmer colour with a placeholder.
        Text(
            entry.text.ifBlank { "(nothing was captured)" },
            color = if (entry.text.isBlank()) MaterialTheme.colorScheme.onSurfaceVariant
            else MaterialTheme.colorScheme.onSurface,
        )
        val relative = DateUtils.getRelativeTimeSpanString(entry.time).toString()
        // For app "Notes" and 12.9 seconds this builds "Notes · <relative time> · 12 s of
        // talking"; a blank app leaves out the first part and its separator.
        val detail = buildString {
            if (entry.app.isNotBlank()) append(entry.app).append(" · ")
            append(relative)
            append(" · ").append(entry.seconds.toInt()).append(" s of talking")
        }
        Text(detail, color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall)
        // Without text the dialog would have no words to pick, so both buttons are hidden.
        if (entry.text.isNotBlank()) {
            Row {
                TextButton(onClick = onCopy) { Text("Copy") }
                // Teach Utter a word the recognizer missed, by choosing from the dictation.
                TextButton(onClick = { fixing.value = entry.time }) { Text("Teach Utter a word") }
            }
        }
    }
}

/** A slider with its label and the current value above it. */
@Composable
private fun LabeledSlider(
    label: String,
    value: Float,
    valueLabel: String,
    min: Float,
    max: Float,
    steps: Int,
    onValueChange: (Float) -> Unit,
) {
    Column {
        Text("$label: $valueLabel", style = MaterialTheme.typography.bodyMedium)
        // steps 0 means no tick marks, so the value can land anywhere between min and max.
        Slider(value = value, onValueChange = onValueChange, valueRange = min..max, steps = steps)
    }
}

/**
 * Button label for an unsent card, declared on RowScope because a Button's content lambda runs in
 * that scope.
 */
@Composable
internal fun RowScope.UnsentCardLabel(
    sending: Boolean,
) {
    Text(if (sending) "Sending…" else "Send again")
}

/**
 * Card for an entry not sent yet, with a send button, an optional Copy button, and a spinner while
 * a send is running.
 */
@Composable
private fun UnsentCard(
    entry: HistoryEntry,
    sending: Boolean,
    onCopy: () -> Unit,
    onSend: () -> Unit,
) {
    GlassPanel(modifier = Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.secondaryContainer.copy(alpha = 0.88f)) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text("Not sent yet", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
            val relative = DateUtils.getRelativeTimeSpanString(entry.time).toString()
            val detail = buildString {
                if (entry.app.isNotBlank()) append(entry.app).append(" · ")
                append(relative)
                append(" · ").append(entry.seconds.toInt()).append(" s of talking kept safe")
                // The stored error goes on its own line under the details, and only when there is
                // one.
                if (entry.error.isNotBlank()) append("\n").append(entry.error)
            }
            Text(detail, color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall)
            if (entry.text.isNotBlank()) {
                Text(entry.text, style = MaterialTheme.typography.bodyMedium)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Disabled while this entry is sending, so the same card cannot start a second
                // resend of the recording at the same time.
                Button(onClick = onSend, enabled = !sending) { UnsentCardLabel(sending) }
                if (entry.text.isNotBlank()) {
                    Spacer(Modifier.width(8.dp))
                    TextButton(onClick = onCopy) { Text("Copy") }
                }
                if (sending) {
                    Spacer(Modifier.width(12.dp))
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                }
            }
        }
    }
}

// A dialog where the user marks what Utter heard wrong and types what it should say, often
// the word the recognizer missed. Tapping one word selects it, and tapping a second word also
// selects everything between the two, so a phrase made of several words (a name with a
// middle part, say) can be marked as one correction. Saving it adds that phrase to the
// user's own dictionary, which Utter writes for them from then on.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FixWordDialog(
    entry: HistoryEntry,
    onDismiss: () -> Unit,
    onTeach: (String, String) -> Unit,
) {
    // The entry's words, split on whitespace.
    val words = remember(entry) {
        // Splitting on runs of whitespace gives an empty first item when the text starts with
        // whitespace; the filter drops it so every chip holds a word.
        entry.text.split(Regex("\\s+")).filter { it.isNotBlank() }
    }
    // The selected range: the first and last word picked, in order.
    var from by remember { mutableStateOf(-1) }
    // -1 for both bounds means nothing is picked; the range -1..-1 contains no valid index, so no
    // chip shows as selected.
    var to by remember { mutableStateOf(-1) }
    var correct by remember { mutableStateOf("") }
    // The selected words, without surrounding punctuation so the examples read cleanly.
    val heard = if (from >= 0) {
        // Each word loses leading and trailing characters that are not letters or digits, e.g.
        // chips "Hello," and "world!" give "Hello world". A pick made only of punctuation gives
        // "", which keeps the save button off.
        words.subList(from, to + 1).joinToString(" ") { word -> word.trim { !it.isLetterOrDigit() } }.trim()
    } else ""
    // Confirm passes the heard words first and the trimmed correction second; HistoryScreen's
    // onTeach hands them to dictionary.add in the opposite order.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { onTeach(heard, correct.trim()) },
                enabled = heard.isNotEmpty() && correct.trim().isNotEmpty(),
            ) { Text("Remember this") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Teach Utter a word") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(
                    "Tap what Utter got wrong (tap a second word to select a few together).",
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The chips are capped at 220 dp and scroll, so a long dictation cannot push the
                // text field out of the dialog.
                FlowRow(
                    modifier = Modifier
                        .heightIn(max = 220.dp)
                        .verticalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    words.forEachIndexed { index, word ->
                        FilterChip(
                            selected = index in from..to,
                            onClick = {
                                val current = from
                                if (current < 0) { from = index; to = index }
                                else {
                                    // The range runs from the anchor in from to the tapped index,
                                    // in either direction. Tapping 5 gives 5..5, then tapping 2
                                    // gives 2..5, then tapping 3 gives 2..3 because from is now 2.
                                    // Tapping from again narrows the pick to one word, but nothing
                                    // clears it short of closing the dialog.
                                    val start = minOf(current, index)
                                    val end = maxOf(current, index)
                                    from = start; to = end
                                }
                            },
                            label = { Text(word) },
                        )
                    }
                }
                // singleLine keeps the correction on one line.
                OutlinedTextField(
                    value = correct,
                    onValueChange = { correct = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Write this instead") },
                    singleLine = true,
                )
                // The preview shows under the same condition that enables Remember this, and with
                // the same two strings, so it states exactly what would be saved.
                if (heard.isNotEmpty() && correct.trim().isNotEmpty()) {
                    Text(
                        "When Utter hears something like \"$heard\", it will write \"${correct.trim()}\".",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        },
    )
}
