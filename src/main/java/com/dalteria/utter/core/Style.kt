package com.dalteria.utter.core

/**
 * How much of your speech survives the spoken-to-written pass, ordered from least
 * to most edited.
 */
enum class Style(
    val key: String,
    /** Short name for the picker. */
    val label: String,
    /** One plain line: what you get. */
    val blurb: String,
) {
    /**
     * Declaration order runs from least to most edited.
     */
    VERBATIM(
        key = "verbatim",
        label = "Verbatim",
        blurb = "Your exact words, with punctuation and fillers removed.",
    ),

    CLEAN(
        key = "clean",
        label = "Clean",
        blurb = "Your words, minus false starts and obvious slips. Recommended.",
    ),

    POLISHED(
        key = "polished",
        label = "Polished",
        blurb = "Lightly edited for clarity and flow. Same meaning, same details.",
    ),

    POLISHED_MAX(
        key = "polished_max",
        label = "Polished Max",
        blurb = "Edited hard: rambling cut, points tightened and put in lists. Same facts.",
    );

    companion object {
        /**
         * An unknown or empty key falls back to CLEAN, so renaming a key changes what saved values
         * read back as.
         */
        fun from(key: String?): Style = entries.firstOrNull { it.key == key } ?: CLEAN
    }
}
