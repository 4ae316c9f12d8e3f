/*
 * Two fixed choice lists, each a list of value-to-label pairs in display order. One holds output
 * languages for the written result, and the other holds auto-send delays counted in seconds.
 */
package com.dalteria.utter.core

val OUTPUT_LANGUAGES: List<Pair<String, String>> = listOf(
    "" to "Same language I speak",
    "English" to "English", "Spanish" to "Spanish", "German" to "German",
    "French" to "French", "Italian" to "Italian", "Portuguese" to "Portuguese",
    "Dutch" to "Dutch", "Polish" to "Polish", "Chinese (Simplified)" to "Chinese (Simplified)",
    "Japanese" to "Japanese", "Korean" to "Korean",
)

/** Auto-send delays in seconds, with their labels. 0 = never. */
val AUTO_SEND_CHOICES: List<Pair<Int, String>> = listOf(
    0 to "Never", 1 to "1 s", 2 to "2 s", 3 to "3 s", 4 to "4 s", 5 to "5 s",
)
