package com.dalteria.utter.core

/** Where a layer keeps its one JSON record: the licence, or the sync state. */
interface LicenseStorage {
    /** The saved text, or null when nothing has been saved. */
    fun load(): String?

    fun save(text: String)
}
