/*
 * Builds the Compose screens for licensing: the unlock page, a shared key-entry block, the
 * Settings license section with its device list, and the trial banner. UnlockContent and
 * LicenseSection both embed LicenseKeyEntry, which runs activation on Dispatchers.IO and calls
 * back on success. License status comes from app.licensing.status(); LicenseSection and
 * TrialBanner cache it in remembered state, so it is re-read only at points these composables
 * choose. Several MutableState holders are handed to helper objects (activation, device loading,
 * release, remove confirm) as holders, not values, so those helpers can read or write the same
 * state the UI reads.
 */
package com.dalteria.utter.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import com.dalteria.utter.R
import com.dalteria.utter.UtterApp
import com.dalteria.utter.core.ActivateResult
import com.dalteria.utter.core.LicenseDevice
import com.dalteria.utter.core.LicenseDevices
import com.dalteria.utter.core.LicenseGate
import com.dalteria.utter.core.LicenseStatus
import com.dalteria.utter.core.LicenseText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The licensing surfaces: the trial banner, the unlock page shown once the
 * free week is up, and the Settings License section.
 */

// ---------------- Unlock gate ----------------

@Composable
internal fun UnlockContent(app: UtterApp, onDone: () -> Unit) {
    // Emits its children straight into the caller's layout with no container of its own. A
    // successful activation and "Not now" both end in onDone, so the caller sees one exit for
    // either outcome.
    val context = LocalContext.current
    val platform = app.licensing.platform
    var showKey by remember { mutableStateOf(false) }

    Text(
        text = "Your free week is up",
        style = MaterialTheme.typography.headlineMedium,
        fontWeight = FontWeight.Bold,
    )
    Text(
        text = LicenseText.unlockBody(platform),
        style = MaterialTheme.typography.bodyLarge,
    )

    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Button(onClick = { LicenseGate.openBuy(context) }) { Text("Buy") }
        // Disabled once tapped, so the key panel can be opened but not closed from here; showKey
        // uses plain remember, so it resets if the composable is recreated.
        OutlinedButton(onClick = { showKey = true }, enabled = !showKey) {
            Text("I have a key")
        }
    }

    if (showKey) {
        GlassPanel(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                LicenseKeyEntry(app = app, onUnlocked = onDone)
            }
        }
    }

    TextButton(onClick = onDone) { Text("Not now") }
}

/**
 * The key box and Activate button, shared by the unlock page and the
 * Settings section.
 */
@Composable
internal fun ColumnScope.LicenseKeyEntry(app: UtterApp, onUnlocked: () -> Unit) {
    // Takes the key from the user and runs activation through LicenseKeyActivation, showing a
    // success or error line from LicenseText.activate. On success it waits briefly, then calls
    // onUnlocked.
    val scope = rememberCoroutineScope()
    // Kept as a holder because LicenseKeyActivation is given keyState itself, not the current
    // string; key below delegates to it.
    val keyState = remember { mutableStateOf("") }
    var key by keyState
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    var messageOk by remember { mutableStateOf(false) }

    // Both the IME Done action and the Activate button call this. It ignores calls while a run is
    // in flight or the key is blank or whitespace, so a double tap starts only one activation.
    fun go() {
        if (busy || key.isBlank()) return
        busy = true
        message = null
        scope.launch {
            // The activation object is built with the app and the key holder, then invoked with
            // the IO coroutine scope; its result decides both the message text and its colour.
            val result = withContext(Dispatchers.IO) { LicenseKeyActivation(app, keyState)(this) }
            busy = false
            // Once true, nothing here resets it, so the field and button stay disabled and the
            // same key cannot be submitted twice.
            messageOk = result == ActivateResult.Ok
            message = LicenseText.activate(result, app.licensing.platform)
            if (messageOk) {
                // The 1200 ms pause keeps the success message on screen before the caller moves
                // on. If the entry leaves composition first, its remembered scope is cancelled and
                // onUnlocked is not called.
                delay(1200)
                onUnlocked()
            }
        }
    }

    // Typing clears any earlier message, so an old error doesn't sit under a new key.
    OutlinedTextField(
        value = key,
        onValueChange = { key = it; message = null },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("M- key") },
        placeholder = { Text("M-AAAA-BBBB-CCCC-DDDD") },
        singleLine = true,
        enabled = !busy && !messageOk,
        keyboardOptions = KeyboardOptions(
            capitalization = KeyboardCapitalization.Characters,
            autoCorrectEnabled = false,
            imeAction = ImeAction.Done,
        ),
        keyboardActions = KeyboardActions(onDone = { go() }),
    )

    Row(verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Button(
            onClick = { go() },
            enabled = !busy && !messageOk && key.isNotBlank(),
        ) { Text("Activate") }
        if (busy) CircularProgressIndicator(modifier = Modifier.padding(4.dp))
    }

    // Success shows in the primary colour and failure in the error colour; a null message shows
    // nothing.
    message?.let { msg ->
        Text(
            text = msg,
            style = MaterialTheme.typography.bodyMedium,
            color = if (messageOk) MaterialTheme.colorScheme.primary
                else MaterialTheme.colorScheme.error,
        )
    }

    Text(
        text = "To unlock, Utter sends licensing.example your key, this device's name and a random ID for it. Never anything you say.",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

// ---------------- Settings license section ----------------

@Composable
internal fun LicenseSection(app: UtterApp) {
    // Shows the status line, then either the Licensed controls (device list and deactivate) or Buy
    // plus key entry for every other status.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read once when first composed. It is re-read only after a deactivation or unlock below.
    val statusState = remember { mutableStateOf(app.licensing.status()) }
    var status by statusState
    var showKey by remember { mutableStateOf(false) }
    // These stay as holders because LicenseRemoveConfirmButton receives them and updates them;
    // here deactivating and message are only read.
    val confirmState = remember { mutableStateOf(false) }
    var confirmDeactivate by confirmState
    val deactivatingState = remember { mutableStateOf(false) }
    val deactivating by deactivatingState
    val messageState = remember { mutableStateOf<String?>(null) }
    val message by messageState

    SectionCard(title = "License") {
        Text(
            text = LicenseText.status(status),
            style = MaterialTheme.typography.bodyLarge,
        )

        // Capturing status into s lets the Licensed branch pass it, smart-cast, to
        // deactivateConfirm.
        when (val s = status) {
            is LicenseStatus.Licensed -> {
                Text(
                    text = "Utter is yours on this phone. To move it to another phone, remove it here first.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                LicenseDeviceList(app = app)
                // Disabled while a deactivation runs, showing a small spinner in front of the
                // label, so it cannot be started twice.
                OutlinedButton(
                    onClick = { confirmDeactivate = true },
                    enabled = !deactivating,
                ) {
                    if (deactivating) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(16.dp),
                            strokeWidth = 2.dp,
                        )
                        Spacer(Modifier.width(8.dp))
                    }
                    Text("Deactivate this device")
                }
                if (confirmDeactivate) {
                    // Dismissing by tapping outside only closes the dialog; the remove and dismiss
                    // buttons come from helper objects that share confirmState with this section.
                    AlertDialog(
                        onDismissRequest = { confirmDeactivate = false },
                        title = { Text("Deactivate this device?") },
                        text = { Text(LicenseText.deactivateConfirm(s, app.licensing.platform)) },
                        // The key leaves this phone either way; the note says whether its seat was
                        // freed on the server, and the status re-read moves the section to Buy.
                        confirmButton = LicenseRemoveConfirmButton(
                            scope, app, confirmState, deactivatingState, statusState, messageState,
                        ).content,
                        dismissButton = LicenseDismissButton(confirmState).content,
                    )
                }
            }

            else -> {
                // Any status other than Licensed lands here, including trial and locked.
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Button(onClick = { LicenseGate.openBuy(ctx) }) { Text("Buy") }
                    OutlinedButton(
                        onClick = { showKey = true },
                        enabled = !showKey,
                    ) { Text("I have a key") }
                }
                if (showKey) {
                    // After a successful unlock the status is re-read; if it is now Licensed, the
                    // next composition shows the device list branch.
                    LicenseKeyEntry(
                        app = app,
                        onUnlocked = {
                            showKey = false
                            status = app.licensing.status()
                        },
                    )
                }
            }
        }

        // Drawn outside the when, so a note from deactivation stays visible after the section
        // switches to the Buy branch.
        message?.let {
            Text(
                text = it,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * The devices on the key, shown in the Licensed state: a count line that
 * expands to a list per platform, where other devices can be removed after
 * confirming.
 */
@Composable
internal fun LicenseDeviceList(app: UtterApp) {
    // Loads the key's devices off the main thread and shows a one-line count that expands into
    // per-platform lists. Each other device gets a Remove action behind a confirm dialog.
    val scope = rememberCoroutineScope()
    val platform = app.licensing.platform
    // Bumped to re-fetch the list.
    val reloadState = remember { mutableStateOf(0) }
    var reload by reloadState
    // Starts true, so the first frame reads "Checking…" before any result arrives.
    var loading by remember { mutableStateOf(true) }
    var devices by remember { mutableStateOf<LicenseDevices?>(null) }
    var confirm by remember { mutableStateOf<LicenseDevice?>(null) }
    val noteState = remember { mutableStateOf<String?>(null) }
    val note by noteState
    // Collapsed by default; kept across rotation.
    var expanded by rememberSaveable { mutableStateOf(false) }

    // Reruns whenever reload changes; a newer run cancels the older one. devices is not cleared
    // first, so the old list stays shown during a reload, and a reload that yields null replaces
    // it with the failure state.
    LaunchedEffect(reload) {
        loading = true
        devices = withContext(Dispatchers.IO) { LicenseDeviceListLoader(app)(this) }
        loading = false
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 40.dp)
            .clickable(
                onClickLabel = if (expanded) "Hide devices" else "Show devices",
            ) { expanded = !expanded },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "Devices on this key",
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.weight(1f),
        )
        // Order matters. With no data yet and a load running, it says Checking. With no data after
        // loading, it says Couldn't check. Otherwise it shows the current platform's count against
        // the limit, even while a reload is running.
        Text(
            text = when {
                loading && devices == null -> "Checking…"
                devices == null -> "Couldn't check"
                else -> LicenseText.usedLine(
                    platform, devices!!.on(platform).size, devices!!.limit,
                )
            },
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
        )
        Icon(
            painter = painterResource(R.drawable.ic_expand_more),
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier
                .padding(start = 6.dp)
                .rotate(if (expanded) 180f else 0f),
        )
    }

    // The expanded body uses the same three-way split, and the failure case adds a Try again that
    // bumps reload, which reruns the LaunchedEffect above.
    if (expanded) when {
        loading && devices == null -> Text(
            "Checking your devices…",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        devices == null -> Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Couldn't load your devices right now.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.weight(1f),
            )
            TextButton(onClick = { reload++ }) { Text("Try again") }
        }
        else -> {
            val d = devices!!
            // Each platform returned by shown() gets a header with its own count against the
            // shared limit, followed by its devices.
            for (pl in d.shown(platform)) {
                val rows = d.on(pl)
                Text(
                    text = LicenseText.usedLine(pl, rows.size, d.limit),
                    style = MaterialTheme.typography.titleSmall,
                )
                for (device in rows) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Rows are labelled against the current platform, not pl, so the same
                        // device text rules apply under every header.
                        Text(
                            text = LicenseText.deviceLine(device, platform),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier
                                .weight(1f)
                                .padding(start = 12.dp),
                        )
                        // The device itself gets no Remove here; it leaves only through Deactivate
                        // in the section above.
                        if (!device.thisDevice) {
                            TextButton(onClick = { confirm = device }) { Text("Remove") }
                        }
                    }
                }
            }
        }
    }
    note?.let {
        Text(
            it,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    // The dialog appears whenever confirm holds a device. Setting confirm to null before launching
    // closes it at once, while the release runs in the composition scope with the note and reload
    // holders.
    confirm?.let { device ->
        AlertDialog(
            onDismissRequest = { confirm = null },
            title = { Text("Remove ${device.name}?") },
            text = { Text(LicenseText.releaseConfirm(device)) },
            confirmButton = {
                TextButton(onClick = {
                    confirm = null
                    scope.launch { LicenseDeviceReleaseAction(app, device, noteState, reloadState)(this) }
                }) { Text("Remove") }
            },
            dismissButton = {
                TextButton(onClick = { confirm = null }) { Text("Cancel") }
            },
        )
    }
}

/**
 * The trial or locked banner; hidden once licensed.
 */
@Composable
internal fun TrialBanner(app: UtterApp, trialDays: Int) {
    // Shows nothing when Licensed. Otherwise it shows the status, one line of guidance, and a
    // single action that depends on whether the status is Locked.
    val ctx = LocalContext.current
    // Cached per trialDays value: a change such as 3 to 2 re-reads the status, but a status change
    // alone does not refresh the banner.
    val status = remember(trialDays) { app.licensing.status() }
    // Licensed shows nothing.
    if (status is LicenseStatus.Licensed) return

    GlassPanel(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = LicenseText.status(status),
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                )
                // Only Locked gets the keep-dictating text; any other unlicensed status gets the
                // free-trial text.
                Text(
                    text = if (status == LicenseStatus.Locked)
                        "Buy Utter or enter your key to keep dictating."
                    else
                        "Every feature, free for 7 days. Your AI key is still needed.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // When Locked, the action opens the unlock page through LicenseGate; otherwise it
            // opens Buy. The label below follows the same test.
            TextButton(onClick = {
                if (status == LicenseStatus.Locked) LicenseGate.openUnlock(ctx)
                else LicenseGate.openBuy(ctx)
            }) {
                Text(if (status == LicenseStatus.Locked) "Unlock" else "Buy")
            }
        }
    }
}
