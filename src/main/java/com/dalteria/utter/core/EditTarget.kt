package com.dalteria.utter.core

/** What a voice edit rewrites: which span of which editor. */
data class EditTarget(
    val kind: Kind,
    val text: String,
    val start: Int,
    val end: Int,
    /** The editor key the target was read from. */
    val editorKey: String?,
) {
    /**
     * Each label is a lowercase noun phrase, such as "the whole box".
     */
    enum class Kind(val label: String) {
        SELECTION("the selected text"),
        LAST_DICTATION("your last dictation"),
        WHOLE_BOX("the whole box"),
    }
}
