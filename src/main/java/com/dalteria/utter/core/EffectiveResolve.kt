package com.dalteria.utter.core

/**
 * The effective setup for a foreground app, with the per-app layer laid over it.
 */
fun Effective.Companion.resolve(
    settings: Settings,
    pkg: String?,
): Effective {
    // A null pkg is passed through as is to both lookups.
    val setup = settings.setupFor(pkg)
    return Effective.of(setup.style, setup.language, settings.appStyle(pkg))
}
