/*
 * Draws the settings-sync card and its three confirmation dialogs. Everything shown depends on a
 * status read from app.syncing. That status is read again only when tick changes, so every action
 * that changes sync state bumps tick afterwards. Slow sync calls go through run, which sets busy,
 * does the work on the IO dispatcher, stores the returned text in app.syncNote and then bumps
 * tick. The delete, use and replace actions only raise a confirm flag, and the dialog's confirm
 * button is what calls run.
 */
package com.dalteria.utter.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dalteria.utter.UtterApp
import com.dalteria.utter.core.SyncKeyResult
import com.dalteria.utter.core.SyncProblem
import com.dalteria.utter.core.SyncStatus
import com.dalteria.utter.core.SyncText
import com.dalteria.utter.core.Syncing

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Settings sync: one section. */
@Composable
fun SyncSection(app: UtterApp) {
    // This scope belongs to the composition, so a run that is still working is cancelled if the
    // section leaves the screen.
    val scope = rememberCoroutineScope()
    val syncing = app.syncing
    var tick by remember { mutableIntStateOf(0) }           // bump to re-read status/summary
    // Because remember is keyed on tick, status() is called once per tick value. If tick is not
    // bumped after enable, disable or a run, the card keeps showing the old status.
    val status = remember(tick) { syncing.status() }
    var busy by remember { mutableStateOf(false) }
    var key by remember { mutableStateOf("") }
    // Starts from the saved choice when sync is already on.
    var includeAi by remember { mutableStateOf((status as? SyncStatus.On)?.includeAi ?: false) }
    // This is true once the switch has been turned on without a stored secret. It makes the switch
    // read as on, and shows the key field, while status is still Off.
    var askKey by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    var confirmUse by remember { mutableStateOf(false) }
    var confirmReplace by remember { mutableStateOf(false) }

    // Sync work runs off the main thread; its result becomes the note shown under the section.
    fun run(block: () -> String?) {
        // busy is set before launching, so every button gated on !busy is disabled at once and a
        // second run cannot start while one is still working.
        busy = true
        scope.launch {
            // block runs on the IO dispatcher. Its String? result becomes the note, and a null
            // result clears the note.
            val note = withContext(Dispatchers.IO) { block() }
            app.syncNote = note
            busy = false
            // This bump runs after the work is done, so status is read again and shows what the
            // work changed.
            tick++
        }
    }

    SectionCard("Sync across devices") {
        // Without a license only this hint is shown. return@SectionCard skips the rest of the
        // card's content.
        if (status is SyncStatus.NeedsLicense) {
            Hint("Sync comes with a license: every device unlocked with the same key shares its settings. A bundle key covers all of them.")
            return@SectionCard
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            // For example, status Off with askKey false gives "Off on this phone". Status Off with
            // askKey true gives "On", which matches the switch while it waits for a key.
            val label = if (status is SyncStatus.Off && !askKey) "Off on this phone" else "On"
            Text(label, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
            // The handler calls disable and enable directly rather than through run, clears the
            // old note, and bumps tick so the new status is read.
            Switch(
                checked = status !is SyncStatus.Off || askKey,
                onCheckedChange = { want ->
                    app.syncNote = null
                    if (!want) {
                        askKey = false
                        syncing.disable()
                    } else if (syncing.hasSecret) {
                        // This device holds its key: no re-typing.
                        syncing.enable(includeAi)
                    } else {
                        askKey = true
                    }
                    tick++
                },
                enabled = !busy,
            )
        }
        Hint("Your style, language, list bullets, auto-send, monthly limit, read aloud, Words and snippets follow your license key to your other devices. History, keys you press and your microphone stay on each device.")

        // The key field appears when the user asked for it or when status reports that a key is
        // needed.
        if (askKey || status is SyncStatus.NeedsKey) {
            Hint("This device was unlocked before sync existed, so type your license key once. It's used to lock your settings and isn't kept.")
            OutlinedTextField(
                value = key,
                onValueChange = { key = it },
                label = { Text("License key") },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
            Button(
                onClick = {
                    run {
                        // On OK the typed key is cleared and askKey is reset, so the field goes
                        // away. In every case the note comes from SyncText.key(r).
                        when (val r = syncing.enableWithKey(key, includeAi)) {
                            SyncKeyResult.OK -> { key = ""; askKey = false; SyncText.key(r) }
                            else -> SyncText.key(r)
                        }
                    }
                },
                enabled = !busy && key.isNotBlank(),
            ) { Text(if (busy) "Checking…" else "Turn on sync") }
        }

        // Inside this branch status is smart-cast to On, which gives access to problem and
        // lastSync.
        if (status is SyncStatus.On) {
            Hint("Locked with your license key before it leaves this device, so sync.example can't read it.")

            // Opt-in: off by default, so turning it on has to be a conscious act on each device in turn.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Each tick of the box updates the local includeAi and saves it at once through
                // setIncludeAi. The same value is also passed to enable and enableWithKey.
                Checkbox(
                    checked = includeAi,
                    onCheckedChange = { includeAi = it; syncing.setIncludeAi(it) },
                )
                Column(modifier = Modifier.padding(start = 4.dp)) {
                    Text("Also sync my AI setup and keys", style = MaterialTheme.typography.bodyLarge)
                    Hint("Which AI, its models, and your API keys. Off by default: turn it on here and on the other device.")
                }
            }

            status.problem?.let { p ->
                Text(SyncText.problem(p), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
            }
            // The current clock is read on each recomposition, not on a timer, so this line only
            // changes when something causes a redraw.
            Text(SyncText.lastSynced(status.lastSync, System.currentTimeMillis()), style = MaterialTheme.typography.bodyMedium)
            Hint(SyncText.summary(syncing.summary(), System.currentTimeMillis()))

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // SyncText.result may return null, which clears the note.
                OutlinedButton(onClick = { run { SyncText.result(syncing.syncNow()) } }, enabled = !busy) {
                    Text(if (busy) "Syncing…" else "Sync now")
                }
                // This button only opens the delete dialog. The work runs from the dialog's
                // confirm button.
                TextButton(onClick = { confirmDelete = true }, enabled = !busy) {
                    Text("Delete synced copy")
                }
            }

            Text("Fix a mismatch", style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(top = 6.dp))
            Hint("Sync now combines this device with your others: for each setting, word and snippet, the newest change wins. If something still looks wrong, pick which side is right:")
            OutlinedButton(
                onClick = { confirmUse = true },
                enabled = !busy,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Use the synced copy on this device") }
            OutlinedButton(
                onClick = { confirmReplace = true },
                enabled = !busy,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Replace the synced copy with this device") }

            // This second key field shares the key state with the one above, so text typed in
            // either field shows in both.
            if (status.problem == SyncProblem.OTHER_KEY) {
                OutlinedTextField(
                    value = key,
                    onValueChange = { key = it },
                    label = { Text("License key") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                )
                OutlinedButton(
                    onClick = {
                        run {
                            // Only on OK is the key cleared and an immediate syncNow run, inside
                            // the same IO block.
                            val r = syncing.enableWithKey(key, includeAi)
                            if (r == SyncKeyResult.OK) key = ""
                            // With OK the note is the key text, a space, and the sync result,
                            // where a null result becomes an empty string. With any other result
                            // the note is the key text alone.
                            SyncText.key(r) + if (r == SyncKeyResult.OK)
                                " " + (SyncText.result(syncing.syncNow()) ?: "")
                            else ""
                        }
                    },
                    enabled = !busy && key.isNotBlank(),
                ) { Text("Switch to this key's sync") }
            }
        }

        // This note is written by run, and the switch handler clears it.
        app.syncNote?.let { Hint(it) }
    }

    // The dialogs sit outside the card. Each one clears its own flag before calling run, so it
    // closes while the work goes on.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("Delete the synced copy?") },
            text = {
                Text("Removes your settings copy from sync.example and turns sync off on this phone. " +
                    "Snippets and Words stay here on this phone.")
            },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    run {
                        // deleteRemote returns a Boolean, and each value maps to its own fixed
                        // note.
                        if (syncing.deleteRemote()) "Synced copy deleted. Sync is off on this device."
                        else "Couldn't reach sync.example. Nothing was deleted; try again later."
                    }
                }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Cancel") } },
        )
    }

    // The confirm button passes the result of useRemote through SyncText.result, so a null result
    // clears the note.
    if (confirmUse) {
        AlertDialog(
            onDismissRequest = { confirmUse = false },
            title = { Text("Use the synced copy?") },
            text = {
                Text("This phone's synced settings, Words and snippets are replaced by what's at " +
                    "sync.example. Use this after a fix from the developer, or to undo a sync this " +
                    "device sent back wrong.")
            },
            confirmButton = {
                TextButton(onClick = {
                    confirmUse = false
                    run { SyncText.result(syncing.useRemote()) }
                }) { Text("Use it") }
            },
            dismissButton = { TextButton(onClick = { confirmUse = false }) { Text("Cancel") } },
        )
    }

    // This works the same way as the dialog above, but calls replaceRemote instead.
    if (confirmReplace) {
        AlertDialog(
            onDismissRequest = { confirmReplace = false },
            title = { Text("Replace the synced copy?") },
            text = {
                Text("This phone's settings, Words and snippets overwrite the synced copy, and a device " +
                    "holding something different will take them back on its next sync. Other devices must " +
                    "then use the synced copy to get it.")
            },
            confirmButton = {
                TextButton(onClick = {
                    confirmReplace = false
                    run { SyncText.result(syncing.replaceRemote()) }
                }) { Text("Replace") }
            },
            dismissButton = { TextButton(onClick = { confirmReplace = false }) { Text("Cancel") } },
        )
    }
}

@Composable
private fun Hint(s: String) {
    // Every explanatory line in the section uses this small, muted text style.
    Text(s, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
}
