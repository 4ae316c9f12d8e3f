package com.dalteria.utter.core

/** A Gemini model offered in the Settings picker. [thinkingLevel] is null
 *  where no thinking level is set. */
data class ModelOption(
    val id: String,
    val label: String,
    val blurb: String,
    val thinkingLevel: String?,
)
