/*
 * Shows the unlock content in a scrolling, padded column on the app's themed glass background, and
 * closes the activity once that content reports it is done.
 */
package com.dalteria.utter.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalteria.utter.UtterApp

/** The unlock page the licence gate opens once the trial is over; it closes when done. */
class UnlockActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = UtterApp.from(this)
        setContent {
            UtterTheme {
                GlassBackground {
                    // Scroll comes before padding in the chain, so the 24 dp inset sits inside the
                    // scrolled area and moves with the content.
                    Column(
                        modifier = Modifier.verticalScroll(rememberScrollState()).padding(24.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                    ) {
                        // Finishing is the only exit wired here; the content decides when to call
                        // onDone.
                        UnlockContent(app, onDone = { finish() })
                    }
                }
            }
        }
    }
}
