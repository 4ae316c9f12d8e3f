package com.dalteria.utter.core

/**
 * What sync reads and writes back on this device.
 */
interface SyncLocal {
    fun read(): SyncLocalState

    /**
     * Takes the same three parts that read returns; a null list leaves that list as it is.
     */
    fun write(settings: Map<String, String>, words: List<Term>?, snippets: List<Snippet>?)
}
