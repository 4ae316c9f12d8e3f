package com.dalteria.utter.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.dalteria.utter.UtterApp
import com.dalteria.utter.core.LicenseGate

/**
 * Reads the text the user selected in another app (from the text-selection menu) aloud, then
 * gets out of the way; the reading carries on without it.
 */
class ReadAloudActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = UtterApp.from(this)
        val selected = intent?.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT)?.toString().orEmpty()
        if (selected.isNotBlank() && LicenseGate.allow(this)) app.reader.speak(selected, app.settings.readSpeed)
        finish()
    }
}
