package com.dalteria.utter.core

/**
 * Counts whitespace-separated words that contain at least one letter or
 * digit, so stray punctuation is not counted.
 */
fun countWords(text: String): Int = text.split(Regex("\\s+"))
        .count { word -> word.any { it.isLetterOrDigit() } }
