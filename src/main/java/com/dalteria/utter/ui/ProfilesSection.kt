/*
 * Builds the settings screens where the user manages style profiles, the active profile's own
 * rules and its voice commands. ProfilesSection reads the profile list and the active profile from
 * app.settings.profiles on each composition. It writes changes straight to that object and then
 * calls onChange so the caller can redraw with the new state. A single nullable naming value
 * decides whether the shared add/rename dialog is shown, and for which target. MyRulesSection and
 * MyCommandsSection keep a local Compose copy seeded from settings and write every edit back to
 * settings at once, so there is no separate save step.
 */
package com.dalteria.utter.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalteria.utter.UtterApp
import com.dalteria.utter.core.Profile
import com.dalteria.utter.core.Profiles
import com.dalteria.utter.core.Prompt
import com.dalteria.utter.core.VoiceCommand

/**
 * Profiles: pick the style preset that fits the moment. Each profile carries its own writing style, formatting,
 * rules, voice commands and auto-send.
 */
@Composable
fun ProfilesSection(app: UtterApp, onChange: () -> Unit) {
    val profiles = app.settings.profiles
    val list = profiles.all()
    val active = profiles.active()
    // A null value hides the dialog. Any other value opens it, and the "new" sentinel is checked
    // in several helpers below, so a real profile id equal to "new" would be treated as an add.
    var naming by remember { mutableStateOf<String?>(null) }   // "new" or a profile id
    SectionCard("Profiles") {
        ProfileHint("Each profile has its own writing style, formatting, rules, voice commands and auto-send. Switch here or on the ⚙ card above the mic.")

        Row(Modifier.horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Selecting a chip writes activeId and then calls onChange so the caller can redraw
            // with the new active profile.
            list.forEach { profile ->
                FilterChip(selected = profile.id == active.id, onClick = { profiles.activeId = profile.id; onChange() }, label = { ProfileChipLabel(profile) })
            }
            // The "+ New" chip is hidden once the list holds Profiles.MAX entries, so adding is
            // never offered past that count.
            if (list.size < Profiles.MAX) FilterChip(selected = false, onClick = { naming = "new" }, label = { NewChipLabel() })
        }
        Row(verticalAlignment = Alignment.Top) {
            // Rename targets the profile that is active at this composition, by its id.
            TextButton(onClick = { naming = active.id }) { RenameButtonLabel() }
            // Only a non-default profile gets a delete button, and the profile removed is always
            // the active one.
            if (!active.isDefault) TextButton(onClick = { profiles.remove(active.id); onChange() }) { ProfileDeleteLabel(active) }
        }

        // Keeps the app entries mapped to the active id and shows each by its label, or by its raw
        // key when appLabel gives null. For example, apps {a→work, b→home} with work active yields
        // only a's label.
        val appNames = profiles.apps.filterValues { it == active.id }.keys.map { app.appLabel(it) ?: it }
        ProfileHint(if (appNames.isEmpty()) "To have an app always use a profile (Slack always Work), tap it on the Apps tab."
        else "Always ${active.name}: ${appNames.joinToString(", ")}. Change on the Apps tab.")
    }

    // remember(target) resets the field whenever the target changes. A new profile starts blank,
    // while a rename is prefilled with the current name, or blank if the id is no longer found.
    naming?.let { target ->
        var name by remember(target) { mutableStateOf(if (target == "new") "" else profiles.byId(target)?.name ?: "") }
        // Confirm stays disabled for blank names. For "new", the added profile becomes active only
        // when add returns a non-null result. Otherwise the target id is renamed. Both paths close
        // the dialog and call onChange.
        AlertDialog(
            onDismissRequest = { naming = null },
            title = { ProfileDialogTitle(target) },
            text = { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (target == "new") ProfileHint("It starts as a copy of ${active.name}.")
                // take(24) keeps the first 24 characters, so typing or pasting past the limit is
                // silently cut.
                OutlinedTextField(name, { name = it.take(24) }, label = { NameFieldLabel() }, singleLine = true)
            } },
            confirmButton = { TextButton(onClick = {
                if (target == "new") profiles.add(name)?.let { profiles.activeId = it.id } else profiles.rename(target, name)
                naming = null; onChange()
            }, enabled = name.isNotBlank()) { ProfileConfirmLabel(target) } },
            dismissButton = { TextButton(onClick = { naming = null }) { CancelButtonLabel() } }
        )
    }
}

/** The active profile's own instructions, on top of the writing style. */
@Composable
fun MyRulesSection(app: UtterApp) {
    val s = app.settings
    SectionCard("My rules · " + s.profiles.active().name) {
        ProfileHint("Your own instructions, one per line, on top of the writing style. They win over Utter's usual rules.")
        var rules by remember { mutableStateOf(s.myRules) }
        OutlinedTextField(rules, {
            // The text is cut to 4000 characters before it is stored, so settings never receive a
            // longer value than the field shows.
            rules = it.take(4000)
            s.myRules = rules
        }, modifier = Modifier.fillMaxWidth(), placeholder = { MyRulesPlaceholder() }, minLines = 3)
    }
}

/** The active profile's own commands list. Phrases are cut to 80 characters, actions to 500, and at most 30 commands can be added. */
@Composable
fun MyCommandsSection(app: UtterApp) {
    val s = app.settings
    SectionCard("My voice commands · " + s.profiles.active().name) {
        ProfileHint("Say the phrase while you dictate (usually at the end) and Utter does what you wrote instead of " +
                "typing it. Said on its own right after a dictation, or with ✏, it changes that text.")
        var commands by remember { mutableStateOf(s.myCommands) }
        // Updating the local list and settings together keeps the screen and the stored commands
        // in step. Every edit passes a fresh list rather than changing one in place.
        val save: (List<VoiceCommand>) -> Unit = { commands = it; s.myCommands = it }
        // Rows are addressed by position. An edit copies only the entry at index i, and a delete
        // drops it, so with [A, B, C] a delete at i = 1 leaves [A, C].
        commands.forEachIndexed { i, c ->
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The phrase is cut to 80 characters on each keystroke.
                    OutlinedTextField(c.phrase, { v -> save(commands.mapIndexed { j, x -> if (j == i) x.copy(phrase = v.take(80)) else x }) }, modifier = Modifier.weight(1f), label = { PhraseLabel() }, singleLine = true)
                    TextButton(onClick = { save(commands.filterIndexed { j, _ -> j != i }) }) { DeleteButtonLabel() }
                }
                // The action is cut to Prompt.MAX_RULE_CHARS, and the Add button below stays
                // enabled only while the list is shorter than Prompt.MAX_COMMANDS.
                OutlinedTextField(c.action, { v -> save(commands.mapIndexed { j, x -> if (j == i) x.copy(action = v.take(Prompt.MAX_RULE_CHARS)) else x }) }, modifier = Modifier.fillMaxWidth(), label = { ActionLabel() })
            }
        }
        // The example is shown only while no command exists, including unsaved blank ones.
        if (commands.isEmpty()) ProfileHint("Example: when I say \"make it a ticket\", Utter does " +
                "\"Format it as a ticket: a one-line title, then Steps, Expected and Actual as lists\".")
        // A new blank command is only kept on screen; it is saved once one of its fields is edited.
        OutlinedButton(onClick = { commands = commands + VoiceCommand("", "") }, enabled = commands.size < Prompt.MAX_COMMANDS) { AddCommandLabel() }
    }
}

/**
 * Shared small, muted text style for all hints in these sections.
 */
@Composable private fun ProfileHint(text: String) {
    Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
}

@Composable private fun ProfileChipLabel(profile: Profile) = Text(profile.name)
@Composable private fun NewChipLabel() = Text("+ New")
@Composable private fun RenameButtonLabel() = Text("Rename")
@Composable private fun ProfileDeleteLabel(profile: Profile) = Text("Delete ${profile.name}")
/**
 * Both the title and the confirm label switch on the same "new" sentinel as naming.
 */
@Composable private fun ProfileDialogTitle(target: String) = Text(if (target == "new") "New profile" else "Rename profile")
@Composable private fun NameFieldLabel() = Text("Name")
@Composable private fun ProfileConfirmLabel(target: String) = Text(if (target == "new") "Add" else "Rename")
@Composable private fun CancelButtonLabel() = Text("Cancel")
@Composable private fun MyRulesPlaceholder() = Text("Example: Write numbers as digits. Never use exclamation marks.")
@Composable private fun PhraseLabel() = Text("When I say")
@Composable private fun DeleteButtonLabel() = Text("Delete")
@Composable private fun ActionLabel() = Text("Utter does")
@Composable private fun AddCommandLabel() = Text("Add a command")
