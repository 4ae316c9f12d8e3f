package com.dalteria.utter.ui

import android.content.Context
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dalteria.utter.R

@Composable
internal fun RestrictedSettingsLockedStep(ctx: Context) {
    OutlinedButton(onClick = { Setup.openAccessibilitySettings(ctx) }) {
        Text("Open Accessibility settings")
    }
    // The pictures show the greyed-out switch and the denial message the user meets before
    // allowing restricted settings.
    StepPicture(R.drawable.setup_locked_switch, "Utter floating mic greyed out: Controlled by Restricted Setting")
    StepPicture(R.drawable.setup_denied, "Android's App was denied access message with its OK button")
}
