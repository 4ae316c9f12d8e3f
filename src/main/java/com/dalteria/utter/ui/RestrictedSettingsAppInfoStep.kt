package com.dalteria.utter.ui

import android.content.Context
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dalteria.utter.R

@Composable
internal fun RestrictedSettingsAppInfoStep(ctx: Context) {
    // The picture shows that Allow restricted settings sits in the app info ⋮ menu.
    OutlinedButton(onClick = { Setup.openAppInfo(ctx) }) {
        Text("Open app info")
    }
    StepPicture(R.drawable.setup_allow_restricted, "App info's ⋮ menu with Allow restricted settings")
}
