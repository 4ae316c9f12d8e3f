package com.dalteria.utter.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun ColumnScope.KeyGuideOpenKeyButton(ctx: Context) {
    // The Context is passed through so Setup.openUrl can open the key page.
    Button(onClick = { Setup.openUrl(ctx, "https://aistudio.google.com/apikey") }) {
        Text("Open the key page")
    }
}
