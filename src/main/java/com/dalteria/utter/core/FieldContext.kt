package com.dalteria.utter.core

/** What's in the focused text field when the user's words get turned into text. */
data class FieldContext(
    val appLabel: String? = null,
    val packageName: String? = null,
    val hint: String? = null,
    /** Text before the cursor in the focused field, if readable. */
    val before: String? = null,
    /** Text after the cursor, if readable. */
    val after: String? = null,
)
