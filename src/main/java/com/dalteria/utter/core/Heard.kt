package com.dalteria.utter.core

/** What a provider heard: the text, plus the language it detected (when it did). */
data class Heard(val text: String, val lang: String? = null)
