package com.dalteria.utter.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalteria.utter.UtterApp
import com.dalteria.utter.core.AppStyle
import com.dalteria.utter.core.Profile
import com.dalteria.utter.core.Settings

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
        shown.forEachIndexed { i, pkg ->
            if (i > 0) HorizontalDivider(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 0.dp),
            )
            val s = styles.value[pkg]
            // Parts that are null are dropped. A language of null is left out, but an empty one
            // reads "as spoken". A profile id with no matching profile adds nothing. Example:
            // "Work · Formal · as spoken · notes". With no parts it reads "Default style".
            val sub = listOfNotNull(
                profileOf.value[pkg]?.let { id -> profiles.find { it.id == id }?.name },
                s?.style?.label,
                s?.language?.ifEmpty { "as spoken" },
                if (s?.note?.isNotBlank() == true) "notes" else null,
            ).joinToString(" · ").ifEmpty { "Default style" }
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
                    // Falls back to the package name when no label is found.
                    Text(text = app.appLabel(pkg) ?: pkg, style = MaterialTheme.typography.bodyLarge)
                    Text(
                        text = if (active) sub else "Mic hidden · $sub",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Switch(
                    checked = active,
                    onCheckedChange = { on ->
                        hidden.value = if (on) hidden.value - pkg else hidden.value + pkg
                        settings.hiddenPackages = hidden.value
                    },
                )
            }
        }
        // With no rows, the message quotes the query with surrounding spaces trimmed.
        if (shown.isEmpty()) {
            Text("No app called “${query.value.trim()}” yet.", modifier = Modifier.padding(16.dp), style = MaterialTheme.typography.bodyMedium)
        }
    }
}
