/*
 * Builds the per-app settings screen. AppsScreen copies the hidden set, per-app styles and profile
 * assignments out of Settings into remembered Compose state, builds the package list and hands the
 * rows to AppsScreenContent, which edits those same MutableState holders. Tapping a row puts its
 * package in the editing state, which opens AppStyleDialog. Its onSave writes the style and
 * profile assignment back to Settings and refreshes the state copies, so the list reflects the
 * stored values without rereading everything. LanguageButtonLabel and LanguageMenu share one
 * mapping from a nullable language code to the text shown.
 */
package com.dalteria.utter.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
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
import com.dalteria.utter.core.OUTPUT_LANGUAGES
import com.dalteria.utter.core.Profile
import com.dalteria.utter.core.Settings
import com.dalteria.utter.core.Style

/** Lists the apps the floating mic has been used in, each with its own settings. */
@Composable
fun AppsScreen(app: UtterApp, modifier: Modifier = Modifier) {
    // The states below are read from Settings only on first composition; after that they change
    // only through this screen's own writes.
    val s = app.settings
    val hiddenState = remember { mutableStateOf(s.hiddenPackages) }
    val stylesState = remember { mutableStateOf(s.appStyles) }
    val appsState = remember { mutableStateOf(s.profiles.apps) }
    var hidden by hiddenState
    var styles by stylesState
    var apps by appsState
    // Captured once, like the states above, so the dialog offers the profiles that existed when
    // the screen was first composed.
    val profiles = remember { s.profiles.all() }
    // The app whose style is being edited, or "" for no dialog.
    val editingState = remember { mutableStateOf("") }
    var editing by editingState
    // Computed once with no keys, so rows stay fixed while the screen is open. distinct() keeps
    // each package's first position, so recent packages lead, followed by those with styles, then
    // hidden ones, then those with profile assignments. A package is dropped only when it is in
    // none of the three maps and appLabel returns the package name itself.
    val list = remember {
        (s.recentPackages + styles.keys + hidden + apps.keys).distinct()
            .filterNot { pkg ->
                // Keep a package that has settings of its own or a readable name.
                pkg !in styles && pkg !in hidden && pkg !in apps && app.appLabel(pkg) == pkg
            }
    }
    // With eight or fewer apps the search field never appears, so the query stays empty and every
    // app is shown.
    val queryState = remember { mutableStateOf("") }
    var query by queryState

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
        // Reached when no package passes the filter; the search field and the panel are skipped
        // entirely.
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
            // Matches the trimmed query against the app label, or the package name when there is
            // no label, ignoring case. For example, " mail " becomes "mail" and matches a label
            // "Gmail". A blank query keeps every app.
            val shown = list.filter { pkg ->
                query.isBlank() ||
                    (app.appLabel(pkg) ?: pkg).contains(query.trim(), ignoreCase = true)
            }
            GlassPanel(Modifier.fillMaxWidth()) {
                // Passes the state holders themselves, not their values, so the rows' tap and
                // switch handlers update this screen's state directly.
                AppsScreenContent(shown, stylesState, appsState, profiles, hiddenState, editingState, s, app, queryState)
            }
        }
    }

    // The dialog shows whenever editing holds a package, and both closing paths set it back to "".
    // An app with no stored style starts from a fresh AppStyle(). On save, an empty style is
    // removed from the map rather than stored. The assignments are then reread from
    // s.profiles.apps, so the rows show what Settings holds.
    editing.takeIf { it.isNotEmpty() }?.let { pkg ->
        AppStyleDialog(
            appName = app.appLabel(pkg) ?: pkg,
            initial = styles[pkg] ?: AppStyle(),
            profiles = profiles,
            initialProfile = apps[pkg],
            onDismiss = { editing = "" },
            onSave = { updated, profileId ->
                styles = if (updated.isEmpty) styles - pkg else styles + (pkg to updated)
                s.appStyles = styles
                // AppStyle does not hold the profile, so the assignment is stored on its own.
                s.profiles.assign(pkg, profileId)
                apps = s.profiles.apps
                editing = ""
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
    // Seeded from the initial values once. Closing the dialog sets editing to "" and drops this
    // state, so reopening it reads the stored values again.
    var profileId by remember { mutableStateOf(initialProfile) }
    // Each part is edited separately and only combined into an AppStyle when Save is pressed, so
    // dismissing the dialog discards the edits.
    var style by remember { mutableStateOf(initial.style) }
    var language by remember { mutableStateOf(initial.language) }
    var note by remember { mutableStateOf(initial.note) }
    // Whether the language dropdown is open; it closes again on a pick or when dismissed.
    var languageOpen by remember { mutableStateOf(false) }

    // Dismissing calls onDismiss and leaves stored values as they were. The "Use default" button
    // instead passes an empty AppStyle() and a null profile through the same onSave path as Save.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(appName) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // With one profile or none, this section is hidden, and profileId keeps its
                // initial value, which Save passes back unchanged.
                if (profiles.size > 1) {
                    Text("Profile", style = MaterialTheme.typography.titleSmall)
                    RadioRow(
                        "The one you've picked", "Switch on the ⚙ card or in Settings",
                        profileId == null,
                    ) { profileId = null }
                    // One row per profile; a null profileId instead follows whichever profile is
                    // currently picked.
                    for (p in profiles) {
                        RadioRow("Always ${p.name}", null, profileId == p.id) {
                            profileId = p.id
                        }
                    }
                }
                Text("Writing style", style = MaterialTheme.typography.titleSmall)
                // A null style stores no per-app style, so the row's subtitle then carries no
                // style label.
                RadioRow("Default", "Use the profile's style", style == null) { style = null }
                for (s in Style.entries) {
                    RadioRow(s.label, null, style == s) { style = s }
                }
                Text("Write in", style = MaterialTheme.typography.titleSmall)
                // The Box anchors the dropdown to the button so the menu opens at the button.
                Box(contentAlignment = Alignment.TopStart) {
                    OutlinedButton(onClick = { languageOpen = true }) {
                        LanguageButtonLabel(language)
                    }
                    DropdownMenu(expanded = languageOpen, onDismissRequest = { languageOpen = false }) {
                        // Picking also closes the menu. The pick may be null, meaning the
                        // profile's language, or "", meaning as spoken.
                        LanguageMenu(language) { language = it; languageOpen = false }
                    }
                }
                // The note is saved trimmed, so a whitespace-only note is stored as "" and the
                // list row shows no "notes" tag for it.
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

/** The chosen language: null follows the profile, "" writes as spoken. */
@Composable
private fun LanguageButtonLabel(language: String?) {
    // Looks the code up among the (code, label) pairs of OUTPUT_LANGUAGES; a code missing from
    // that list is shown raw as itself.
    Text(
        if (language == null) "The profile's language"
        else OUTPUT_LANGUAGES.firstOrNull { it.first == language }?.second ?: language
    )
}

/** The language choices: the profile's own, then [OUTPUT_LANGUAGES] (its "" is as spoken); the chosen one in bold. */
@Composable
private fun LanguageMenu(language: String?, onPick: (String?) -> Unit) {
    // The null option comes first and uses the same text the button shows for null.
    val options = listOf(null to "The profile's language") + OUTPUT_LANGUAGES
    // The chosen entry is bolded by comparing codes, so null matches only the first entry and ""
    // only the as-spoken entry.
    options.forEach { (code, label) ->
        DropdownMenuItem(
            text = { Text(label, fontWeight = if (code == language) FontWeight.Bold else null) },
            onClick = { onPick(code) },
        )
    }
}

/**
 * Rows of the apps list: each app shows its style summary, opens the editor on tap
 * and has a switch that hides or shows the mic for it.
 */
@Composable
fun ColumnScope.AppsScreenContent(
    shown: List<String>,
    styles: MutableState<Map<String, AppStyle>>,
    profileOf: MutableState<Map<String, String>>,
    profiles: List<Profile>,
    hidden: MutableState<Set<String>>,
    editing: MutableState<String>,
    settings: Settings,
    app: UtterApp,
    query: MutableState<String>,
) {
    Column(
        modifier = Modifier.padding(horizontal = 0.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // A divider is drawn before every row but the first, so n rows get n−1 dividers.
        shown.forEachIndexed { i, pkg ->
            if (i > 0) HorizontalDivider(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 0.dp),
            )
            // Null when the app has no stored style; every style part below then drops out of the
            // subtitle.
            val s = styles.value[pkg]
            // For example, a profile named "Work", language "" and a non-blank note give "Work ·
            // as spoken · notes". With nothing set, the subtitle is "Default style". The language
            // shows its raw code, not its OUTPUT_LANGUAGES label. A profile id that matches no
            // profile is left out.
            val sub = listOfNotNull(
                profileOf.value[pkg]?.let { id -> profiles.find { it.id == id }?.name },
                s?.style?.label,
                s?.language?.ifEmpty { "as spoken" },
                if (s?.note?.isNotBlank() == true) "notes" else null,
            ).joinToString(" · ").ifEmpty { "Default style" }
            // Hidden rows keep their subtitle but prefix it with "Mic hidden · ".
            val active = pkg !in hidden.value
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { editing.value = pkg }
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text(text = app.appLabel(pkg) ?: pkg, style = MaterialTheme.typography.bodyLarge)
                    Text(
                        text = if (active) sub else "Mic hidden · $sub",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Turning the switch on removes the package from the hidden set, and turning it
                // off adds it. The new set is written to Settings at once, so the state and the
                // stored value match.
                Switch(
                    checked = active,
                    onCheckedChange = { on ->
                        hidden.value = if (on) hidden.value - pkg else hidden.value + pkg
                        settings.hiddenPackages = hidden.value
                    },
                )
            }
        }
        // The parent only calls this with a non-empty list, so an empty shown list means the
        // search query matched no app.
        if (shown.isEmpty()) {
            Text("No app called “${query.value.trim()}” yet.", modifier = Modifier.padding(16.dp), style = MaterialTheme.typography.bodyMedium)
        }
    }
}
