/*
 * Renders a fixed, in-code list of eight app features as rows, each pairing a 44 dp drawable with
 * a bold title and a muted description. The private Feature holder and FEATURES list feed
 * FeatureList, which loops over them in declaration order. FeatureList has no container of its own
 * and emits its rows straight into the caller's layout, so the caller decides row spacing and
 * scrolling.
 */
package com.dalteria.utter.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalteria.utter.R

/**
 * image holds a drawable resource id that painterResource loads, not a bitmap; title and text are
 * shown exactly as given.
 */
private class Feature(val image: Int, val title: String, val text: String)

/**
 * List order is display order; the texts are fixed English strings, not string resources.
 */
private val FEATURES = listOf(
    Feature(R.drawable.feat_dictate, "Dictate anywhere", "Tap the floating mic in any app and talk. Utter types tidy, punctuated text into the box."),
    Feature(R.drawable.feat_keyboard, "Voice keyboard", "Where the floating mic can't go, switch to the Utter keyboard and dictate from there."),
    Feature(R.drawable.feat_quick, "Quick settings", "Hold the mic for the quick card: profile, write-in language and auto-send."),
    Feature(R.drawable.feat_fix, "Fix and read aloud", "Select text in any app for Fix with AI, or have it read aloud."),
    Feature(R.drawable.feat_style, "Your style", "Casual, formal or your own rules, in the language you want to write in."),
    Feature(R.drawable.feat_apps, "Per-app styles", "Give each app its own style, language or notes on the Apps tab."),
    Feature(R.drawable.feat_words, "Your words", "Names and terms Utter should spell right, and snippets you say by name."),
    Feature(R.drawable.feat_history, "History", "Everything you dictated, what it cost, and any that didn't go through to send again."),
)

/** What Utter does, one row per feature. */
@Composable
internal fun FeatureList() {
    FEATURES.forEach { f ->
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // A null content description marks the image as decorative, so screen readers rely on
            // the title beside it.
            Image(painterResource(f.image), null, Modifier.size(44.dp))
            Column {
                Text(f.title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                Text(f.text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
