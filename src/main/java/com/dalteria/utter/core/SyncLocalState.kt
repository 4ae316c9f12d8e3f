/*
 * Bundles the settings map, words and snippets; SyncLocal.read returns this shape.
 */
package com.dalteria.utter.core

data class SyncLocalState(
    val settings: Map<String, String>,
    val words: List<Term>,
    val snippets: List<Snippet>,
)
