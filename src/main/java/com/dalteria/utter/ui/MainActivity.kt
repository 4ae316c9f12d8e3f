/*
 * Hosts the app's single Compose screen: a theme picked by Android version and dark mode, a glass
 * background, and a bottom bar of five tabs that chooses which screen is drawn. The selected tab
 * lives in Compose state and is set from the intent's "tab" extra, both at creation and when a new
 * intent reaches the running Activity. Each resume bumps a counter that is passed to Home and
 * History as a parameter, and also runs the update and sync helpers.
 */
package com.dalteria.utter.ui

import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import com.dalteria.utter.R
import com.dalteria.utter.UtterApp

// Honored on Android versions that don't have dynamic (Material You) color.
private val Accent = Color(0xFF7C4DFF)

@Composable
fun UtterTheme(content: @Composable () -> Unit) {
    val dark = isSystemInDarkTheme()
    val context = LocalContext.current
    // Android 12 (S) and later use the system's dynamic palette; earlier versions fall back to the
    // stock schemes with only primary set to Accent.
    val scheme = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        if (dark) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
    } else if (dark) darkColorScheme(primary = Accent) else lightColorScheme(primary = Accent)
    MaterialTheme(colorScheme = scheme, content = content)
}

/** The tabs in order; the "tab" extra is an index into it (Settings is 4). */
private val TABS = listOf(
    "Setup" to R.drawable.ic_setup,
    "History" to R.drawable.ic_history,
    "Words" to R.drawable.ic_words,
    "Apps" to R.drawable.ic_apps,
    "Settings" to R.drawable.ic_settings,
)

/** The app's one screen: five tabs over the glass background, Setup first. */
class MainActivity : ComponentActivity() {
    // Being lazy, it is first resolved inside setContent during onCreate, not while the Activity
    // is being constructed.
    private val app by lazy { UtterApp.from(this) }
    private var tab by mutableIntStateOf(0)

    /** Counts returns to the front, so screens re-read what may have changed meanwhile. */
    private var resumes by mutableIntStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra gives 0 (Setup); any value past 3, or below 0, lands on Settings through
        // the else branch below.
        tab = intent.getIntExtra("tab", 0)
        setContent {
            UtterTheme {
                GlassBackground {
                    Scaffold(
                        containerColor = Color.Transparent,
                        bottomBar = {
                            NavigationBar(containerColor = glassFill(0.85f)) {
                                // An item is selected by comparing its index with tab, so the
                                // order of TABS must match the branches of the when below.
                                TABS.forEachIndexed { i, (label, icon) ->
                                    NavigationBarItem(tab == i, { tab = i }, { Icon(painterResource(icon), null) }, label = { Text(label) })
                                }
                            }
                        },
                    ) { pad ->
                        Box(Modifier.padding(pad)) {
                            when (tab) {
                                0 -> HomeScreen(app, resumes)
                                // Adding syncTick means the value History receives also changes
                                // when that tick moves, not only on a resume.
                                1 -> HistoryScreen(app, resumes + app.syncTick)
                                2 -> WordsScreen(app)
                                3 -> AppsScreen(app)
                                else -> SettingsScreen(app)
                            }
                        }
                    }
                }
            }
        }
    }

    // singleTop: a start while open (Settings from the floating mic) lands here.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent means later getIntent() calls see this one rather than the
        // intent that first started the Activity.
        setIntent(intent)
        // The default is the current tab, so an intent without the extra keeps the selection,
        // unlike onCreate, which defaults to 0.
        tab = intent.getIntExtra("tab", tab)
    }

    override fun onResume() {
        super.onResume()
        // Because this is Compose state, the increment recomposes whichever of Home or History is
        // showing with a new argument.
        resumes++
        app.updates.onResume()
        // The updates calls run in the order onResume then check, followed by a sync nudge, on
        // every return to the front.
        app.updates.check()
        app.syncing.nudgeIfDue()
    }
}
