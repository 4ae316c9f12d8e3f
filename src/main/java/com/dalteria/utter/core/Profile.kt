package com.dalteria.utter.core

/**
 * A named writing setup. Each bundles a [WritingSetup] so a switch changes
 * every setting at once. The [id] is the stable handle other maps point at
 * (per-app wiring); the user-facing [name] is free to rename.
 */
data class Profile(
    val id: String,
    val name: String,
    val setup: WritingSetup,
) {
    /** The built-in profile that can't be removed — the fallback the rest are built around. */
    val isDefault: Boolean get() = id == Profiles.DEFAULT_ID
}
