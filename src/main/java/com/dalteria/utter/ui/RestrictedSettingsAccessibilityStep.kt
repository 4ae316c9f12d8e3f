package com.dalteria.utter.ui

import android.content.Context
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dalteria.utter.R

@Composable
internal fun RestrictedSettingsAccessibilityStep(ctx: Context) {
    // This uses a filled Button, where the locked step uses an outlined one, marking it as the
    // main action.
    Button(onClick = { Setup.openAccessibilitySettings(ctx) }) {
        Text("Open Accessibility settings")
    }
    StepPicture(R.drawable.setup_a11y_switch, "The Use Utter floating mic switch")
}
