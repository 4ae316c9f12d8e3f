package com.dalteria.utter.core

/**
 * The collection of profiles — the default one (its setup read and written
 * through [readFirst] and [writeFirst]) plus a JSON list of the rest — and which
 * one is active, plus the per-app map that auto-selects among them.
 * IO is injected as narrow lambdas, so the book itself has no storage dependency.
 */
class ProfileBook(
    private val read: (String) -> String?,
    private val write: (String, String) -> Unit,
    private val readFirst: () -> WritingSetup,
    private val writeFirst: (WritingSetup) -> Unit,
) {
    private fun others(): List<Profile> = Profiles.decode(read(Profiles.LIST_KEY).orEmpty())
    private fun saveOthers(list: List<Profile>) = write(Profiles.LIST_KEY, Profiles.encode(list))

    /** The built-in default profile, its name stored under [Profiles.NAME_KEY]. */
    fun first(): Profile = Profile(
        id = Profiles.DEFAULT_ID,
        name = read(Profiles.NAME_KEY)?.takeIf { it.isNotBlank() } ?: Profiles.DEFAULT_NAME,
        setup = readFirst(),
    )

    fun all(): List<Profile> = listOf(first()) + others()

    fun byId(id: String?): Profile? = all().firstOrNull { it.id == id }

    /** The active profile id, falling back to the default if it's unset or stale. */
    var activeId: String
        get() {
            val stored = read(Profiles.ACTIVE_KEY)
            // A stored id that no longer names a listed profile reads as the default. The stale
            // value stays in storage until the next write.
            return if (stored == null || stored == Profiles.DEFAULT_ID || others().any { it.id == stored }) {
                stored ?: Profiles.DEFAULT_ID
            } else Profiles.DEFAULT_ID
        }
        set(v) {
            write(Profiles.ACTIVE_KEY, v)
        }

    fun active(): Profile = byId(activeId) ?: first()

    /** The per-app assignments: foreground package -> profile id. */
    var apps: Map<String, String>
        get() = Profiles.decodeApps(read(Profiles.APPS_KEY).orEmpty())
        set(v) {
            write(Profiles.APPS_KEY, Profiles.encodeApps(v))
        }

    /** Pin [appId] to [profileId], or clear the pin with null. */
    fun assign(appId: String, profileId: String?) {
        // Read-modify-write of the whole stored map, so the last writer wins.
        val map = apps.toMutableMap()
        if (profileId == null) map.remove(appId) else map[appId] = profileId
        apps = map
    }

    /**
     * The profile to apply for the foreground [appId]: its pinned profile if it
     * has one and that profile still exists, else [active]. With no pins it's
     * always the active profile.
     */
    fun forApp(appId: String?): Profile {
        if (appId != null) {
            // A pin to a profile that has since been removed falls through to the active profile.
            apps[appId]?.let { byId(it) }?.let { return it }
        }
        return active()
    }

    /**
     * Apply [change] to profile [id]'s [WritingSetup] and persist it (for the
     * default profile, a no-op write is skipped).
     */
    fun edit(id: String, change: (WritingSetup) -> WritingSetup) {
        if (id == Profiles.DEFAULT_ID) {
            val base = readFirst()
            val next = change(base)
            // Only the default's setup gets this equality check. Edits to other profiles always
            // rewrite the whole list.
            if (next != base) writeFirst(next)
        } else {
            // An id that matches no profile rewrites the list unchanged.
            val next = others().map { if (it.id == id) it.copy(setup = change(it.setup)) else it }
            saveOthers(next)
        }
    }

    /** [edit] the active profile. */
    fun editActive(change: (WritingSetup) -> WritingSetup) = edit(activeId, change)

    /**
     * Add a new profile seeded from [copyOf]'s setup (default the active one),
     * returning it, or null when the cap is reached.
     */
    fun add(name: String, copyOf: String = activeId): Profile? {
        val current = others()
        // The cap counts the default profile, so with MAX at 6 the list holds at most five others.
        // The sixth call to add returns null.
        if (current.size + 1 >= Profiles.MAX) return null
        val id = Profiles.newId()
        // Numbering counts the default as profile 1. With two others already stored, a blank name
        // gives "Profile 4".
        val label = name.trim().ifBlank { "Profile ${current.size + 2}" }
        // A stale or unknown copyOf id falls back to the default profile's setup.
        val base = byId(copyOf) ?: first()
        val created = Profile(id = id, name = label, setup = base.setup)
        saveOthers(current + created)
        return created
    }

    fun rename(id: String, name: String) {
        val label = name.trim()
        // A blank or all-whitespace name is ignored and the old name stays.
        if (label.isBlank()) return
        if (id == Profiles.DEFAULT_ID) write(Profiles.NAME_KEY, label)
        else saveOthers(others().map { if (it.id == id) it.copy(name = label) else it })
    }

    /** Remove a non-default profile, falling back to the default and clearing any per-app pins to it. */
    fun remove(id: String) {
        if (id == Profiles.DEFAULT_ID) return
        // Resets the stored active id so it doesn't keep pointing at the removed row.
        if (activeId == id) activeId = Profiles.DEFAULT_ID
        saveOthers(others().filter { it.id != id })
        val map = apps
        // The per-app map is rewritten only when some pin pointed at the removed id.
        if (map.values.contains(id)) apps = map.filterValues { it != id }
    }
}
