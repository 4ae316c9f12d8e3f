package com.dalteria.utter.core

/**
 * The resolved personalization in force for one dictation: the global setup
 * with the per-app layer laid over it. An app value left unset keeps the
 * global value.
 */
data class Effective(
    val style: Style,
    val language: String,
    val note: String,
) {
    companion object {
        /**
         * Unlike style and language, note never falls back to a global value; with no app note it
         * is empty.
         */
        fun of(style: Style, language: String, app: AppStyle?): Effective =
            Effective(
                style = app?.style ?: style,
                language = app?.language ?: language,
                note = app?.note.orEmpty(),
            )
    }
}
