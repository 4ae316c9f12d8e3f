/*
 * Exposes the app's settings, dictionary and snippets to the syncer: read snapshots all three, and
 * write applies settings, then replaces a list only when one is given.
 */
package com.dalteria.utter.core

import com.dalteria.utter.UtterApp

/** The app's settings and word lists, as the syncer sees them. */
internal class AndroidSyncLocal(private val app: UtterApp) : SyncLocal {
    override fun read() = SyncLocalState(
        app.settings.syncValues(),
        app.dictionary.all(),
        app.snippets.all(),
    )

    override fun write(
        settings: Map<String, String>,
        words: List<Term>?,
        snippets: List<Snippet>?,
    ) {
        app.settings.applySync(settings)
        if (words != null) app.dictionary.replaceAll(words)
        if (snippets != null) app.snippets.replaceAll(snippets)
        // Runs only when the incoming settings include read_aloud, and reads the setting after
        // applySync has run.
        if ("read_aloud" in settings) ReadAloud.syncMenuEntry(app, app.settings.readAloud)
    }
}
