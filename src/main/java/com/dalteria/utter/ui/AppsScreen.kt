package com.dalteria.utter.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalteria.utter.UtterApp
import com.dalteria.utter.core.AppStyle
import com.dalteria.utter.core.Profile
import com.dalteria.utter.core.Style

/** Lists the apps the floating mic has been used in, each with its own settings. */
@Composable
fun AppsScreen(app: UtterApp, modifier: Modifier = Modifier) {
    val s = app.settings
    // Local copies of the stored settings; each change replaces the whole set or map and writes it
    // back to s.
    var hidden by remember { mutableStateOf(s.hiddenPackages) }
    var styles by remember { mutableStateOf(s.appStyles) }
    var apps by remember { mutableStateOf(s.profiles.apps) }
    val profiles = remember { s.profiles.all() }
    // The app whose style is being edited, or null for no dialog.
    var editing by remember { mutableStateOf<String?>(null) }
    // Remembered once, so the list stays fixed while the screen is open: un-hiding an app or
    // clearing its style does not drop its row. A package is left out only when it has no style,
    // is not hidden, has no profile and its label is just its package name.
    val list = remember {
        (s.recentPackages + styles.keys + hidden + apps.keys).distinct()
            .filterNot { pkg ->
                // Keep a package that has settings of its own or a readable name.
                pkg !in styles && pkg !in hidden && pkg !in apps && app.appLabel(pkg) == pkg
            }
    }
    var query by remember { mutableStateOf("") }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .imePadding()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Apps", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Text(
            "Every app you've used the floating mic in. The switch shows or hides the mic in that app. " +
                "Tap an app to give it its own writing style, language or notes (“sign emails Cheers, Sam”).",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        if (list.isEmpty()) {
            Text(
                "No apps yet. Tap a text box in any app, and once the mic has shown up there, the app appears here.",
                style = MaterialTheme.typography.bodyMedium,
            )
        } else {
            // Past eight apps, offer a search field.
            if (list.size > 8) {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    label = { Text("Search apps") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                )
            }
            // A blank or whitespace-only query shows every app. Otherwise matching is
            // case-insensitive on the trimmed query against the label, or the package name when
            // there is no label.
            val shown = list.filter { pkg ->
                query.isBlank() ||
                    (app.appLabel(pkg) ?: pkg).contains(query.trim(), ignoreCase = true)
            }
            GlassPanel(Modifier.fillMaxWidth()) {
                if (shown.isEmpty()) {
                    // Reached only with a non-blank query, because a blank one shows the whole
                    // non-empty list.
                    Text("Nothing matches “${query.trim()}”.", style = MaterialTheme.typography.bodyMedium)
                }
                for (pkg in shown) {
                    // Null when no profile is assigned or the assigned id matches no known
                    // profile, and then the summary leaves it out.
                    val profileName = apps[pkg]?.let { id -> profiles.firstOrNull { it.id == id }?.name }
                    val own = styles[pkg]
                    // Tapping the row opens the editor. The switch takes its own taps and only
                    // shows or hides the mic.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { editing = pkg }
                            .padding(vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(app.appLabel(pkg) ?: pkg, style = MaterialTheme.typography.bodyLarge)
                            // With both set this reads "<style label> · <profile name>". With
                            // neither it is empty and no second line is drawn.
                            val summary = listOfNotNull(own?.style?.label, profileName).joinToString(" · ")
                            if (summary.isNotEmpty()) {
                                Text(
                                    summary,
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                        // On means the mic shows in this app.
                        Switch(
                            checked = pkg !in hidden,
                            onCheckedChange = { on ->
                                hidden = if (on) hidden - pkg else hidden + pkg
                                s.hiddenPackages = hidden
                            },
                        )
                    }
                }
            }
        }
    }

    // The dialog sits outside the Column and is composed only while editing is set. Saving an
    // empty style removes the package's entry rather than storing an empty one.
    editing?.let { pkg ->
        AppStyleDialog(
            appName = app.appLabel(pkg) ?: pkg,
            initial = styles[pkg] ?: AppStyle(),
            profiles = profiles,
            initialProfile = apps[pkg],
            onDismiss = { editing = null },
            onSave = { updated, profileId ->
                styles = if (updated.isEmpty()) styles - pkg else styles + (pkg to updated)
                s.appStyles = styles
                // AppStyle does not hold the profile, so the assignment is stored on its own.
                s.profiles.assign(pkg, profileId)
                apps = s.profiles.apps
                editing = null
            },
        )
    }
}

/** Dialog for an app's profile, writing style, language and note. */
@Composable
private fun AppStyleDialog(
    appName: String,
    initial: AppStyle,
    profiles: List<Profile>,
    initialProfile: String?,
    onDismiss: () -> Unit,
    onSave: (AppStyle, String?) -> Unit,
) {
    // Seeded from the initial values once. Closing the dialog sets editing to null and drops this
    // state, so reopening it reads the stored values again.
    var profileId by remember { mutableStateOf(initialProfile) }
    var style by remember { mutableStateOf(initial.style) }
    var language by remember { mutableStateOf(initial.language) }
    var note by remember { mutableStateOf(initial.note) }
    var languageOpen by remember { mutableStateOf(false) }

    // Save trims the note. "Use default" saves an empty AppStyle with no profile instead of just
    // dismissing, so it clears this app's settings.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(appName) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // With one profile or none there is nothing to choose, so profileId keeps
                // initialProfile.
                if (profiles.size > 1) {
                    Text("Profile", style = MaterialTheme.typography.titleSmall)
                    // A null profile means the app follows whichever profile is currently picked.
                    RadioRow(
                        "The one you've picked", "Switch on the ⚙ card or in Settings",
                        profileId == null,
                    ) { profileId = null }
                    for (p in profiles) {
                        RadioRow("Always ${p.name}", null, profileId == p.id) {
                            profileId = p.id
                        }
                    }
                }
                Text("Writing style", style = MaterialTheme.typography.titleSmall)
                RadioRow("Default", "Use the profile's style", style == null) { style = null }
                // Here s is a Style, not the settings.
                for (s in Style.entries) {
                    RadioRow(s.label, null, style == s) { style = s }
                }
                Text("Write in", style = MaterialTheme.typography.titleSmall)
                Box(contentAlignment = Alignment.TopStart) {
                    OutlinedButton(onClick = { languageOpen = true }) {
                        LanguageButtonLabel(language)
                    }
                    DropdownMenu(expanded = languageOpen, onDismissRequest = { languageOpen = false }) {
                        LanguageMenu(language) { language = it; languageOpen = false }
                    }
                }
                OutlinedTextField(
                    value = note,
                    onValueChange = { note = it },
                    label = { Text("Notes") },
                    placeholder = { Text("e.g. sign off with “Cheers, Sam”") },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        },
        confirmButton = {
            TextButton(onClick = {
                onSave(AppStyle(style, language, note.trim()), profileId)
            }) { Text("Save") }
        },
        dismissButton = {
            TextButton(onClick = { onSave(AppStyle(), null) }) { Text("Use default") }
        },
    )
}
