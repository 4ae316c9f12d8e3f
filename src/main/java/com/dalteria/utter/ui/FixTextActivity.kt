/*
 * Handles the text-selection "process text" action as a short-lived activity with no layout,
 * reporting only through toasts, the clipboard or its result. onCreate reads the selection and
 * read-only flag, then stops early on blank text, a refused license or unready AI settings.
 * Otherwise it runs fix on the IO dispatcher inside the activity's coroutine scope and handles
 * success or failure back on the main thread. Every path ends in finish(), and onDestroy cancels
 * that scope.
 */
package com.dalteria.utter.ui

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import com.dalteria.utter.UtterApp
import com.dalteria.utter.core.GeminiException
import com.dalteria.utter.core.LicenseGate
import com.dalteria.utter.core.OutputCleaner
import com.dalteria.utter.core.Prompt
import com.dalteria.utter.core.countWords
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Fixes the text the user selected in another app (from the text-selection menu)
 * with the configured online AI client, then cleans the output. The fixed text
 * replaces the selection in editable fields, or is copied to the clipboard in
 * read-only ones.
 */
class FixTextActivity : Activity() {

    /**
     * Main-thread scope owned by this activity, so the toasts and setResult in the launched block
     * run on the UI thread.
     */
    private val scope = MainScope()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = UtterApp.from(this)
        // A missing extra becomes an empty string, which the blank check below treats like
        // whitespace-only text.
        val selected = intent?.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT)?.toString().orEmpty()
        val readOnly = intent?.getBooleanExtra(Intent.EXTRA_PROCESS_TEXT_READONLY, false) ?: false
        if (selected.isBlank()) { finish(); return }
        if (!LicenseGate.allow(this)) { finish(); return }
        if (!app.settings.onlineAiReady) {
            Toast.makeText(this, app.settings.onlineAiSetupMessage, Toast.LENGTH_LONG).show()
            finish(); return
        }

        Toast.makeText(this, "Fixing…", Toast.LENGTH_SHORT).show()
        scope.launch {
            // runCatching turns any exception from fix, such as GeminiException or IOException,
            // into a Result, so a failed request shows a toast instead of crashing.
            withContext(Dispatchers.IO) { runCatching { fix(app, selected) } }
                .onSuccess { fixed ->
                    if (fixed.isBlank()) {
                        Toast.makeText(this@FixTextActivity, "Nothing to fix.", Toast.LENGTH_SHORT).show()
                    } else if (readOnly) {
                        getSystemService(ClipboardManager::class.java)
                            ?.setPrimaryClip(ClipData.newPlainText("Utter", fixed))
                        Toast.makeText(this@FixTextActivity, "Fixed — copied to clipboard.", Toast.LENGTH_SHORT).show()
                    } else {
                        // For editable fields the caller reads EXTRA_PROCESS_TEXT from this result
                        // when finish() returns control, and replaces the selection with it.
                        setResult(Activity.RESULT_OK, Intent().putExtra(Intent.EXTRA_PROCESS_TEXT, fixed))
                    }
                    finish()
                }
                .onFailure {
                    Toast.makeText(
                        this@FixTextActivity,
                        it.message ?: "Couldn't fix that.",
                        Toast.LENGTH_LONG
                    ).show()
                    finish()
                }
        }
    }

    @Throws(GeminiException::class, IOException::class, InterruptedException::class)
    fun fix(app: UtterApp, text: String): String {
        val settings = app.settings
        val client = settings.aiClient()
        // The style, bullet, language and rules come from a setup chosen by the package that
        // started this activity.
        val setup = settings.setupFor(callingPackage)
        val prompt = Prompt.fix(
            style = setup.style,
            bullet = setup.bullet,
            outputLanguage = setup.language,
            terms = app.dictionary.all(),
            rules = setup.rules,
        )
        val result = client.generate(prompt, Prompt.fixUser(text))
        // The bullet setting goes to the cleaner as well as the prompt, so cleanup matches the
        // requested list style.
        val final = OutputCleaner.clean(result.text, setup.bullet)
        // Counts and cost only — the text itself is never stored.
        app.usage.record(
            countWords(final), 0.0, result.cost(),
            result.model, result.usage,
        )
        return final
    }

    override fun onDestroy() {
        // Cancelling first stops an unfinished request from delivering a result to a destroyed
        // activity.
        scope.cancel()
        super.onDestroy()
    }
}
