package com.dalteria.utter.core

/** The words of the sync screen: the fixed labels, hints and confirmations,
 *  plus the lines that describe a [SyncResult], a [SyncProblem], a
 *  [SyncKeyResult] and the synced copy's summary. */
object SyncText {

    const val TITLE = "Sync across devices"

    /** What syncs, and what stays on each device. */
    const val WHAT =
        "Your style, language, list bullets, auto-send, monthly limit, " +
        "read aloud, Words and snippets follow your license key to your " +
        "other devices. History, keys you press and your microphone stay " +
        "on each device."

    /** The privacy line: the synced copy is locked before upload. */
    const val PRIVATE =
        "Locked with your license key before it leaves this device, so " +
        "northwindlabs.example can't read it."

    const val INCLUDE_AI = "Also sync my AI setup and keys"

    const val INCLUDE_AI_HINT =
        "Which AI, its models, and your API keys. Off by default: turn it " +
        "on here and on the other device."

    const val NEEDS_LICENSE =
        "Sync comes with a license: every device unlocked with the same " +
        "key shares its settings. A bundle key covers all of them."

    /** Shown when this device has to be given the license key once before
     *  it can sync. */
    const val NEEDS_KEY =
        "This device was unlocked before sync existed, so type your " +
        "license key once. It's used to lock your settings and isn't kept."

    const val FIX_TITLE = "Fix a mismatch"

    const val FIX_HINT =
        "Sync now combines this device with your others: for each setting, " +
        "word and snippet, the newest change wins. If something still looks " +
        "wrong, pick which side is right:"

    const val TURN_OFF_HINT =
        "Turning sync off keeps this device's settings as they are."

    const val USE_REMOTE = "Use the synced copy on this device"
    const val REPLACE_REMOTE = "Replace the synced copy with this device's"

    const val USE_REMOTE_CONFIRM =
        "This makes this device match the synced copy: its settings, " +
        "Words and snippets replace this device's, and anything here that " +
        "never synced is dropped. Nothing is uploaded."

    /** Names the downside of replacing: unsynced changes on the other
     *  devices are lost. */
    const val REPLACE_CONFIRM =
        "This replaces the synced copy with this device's settings, Words " +
        "and snippets. Your other devices take them at their next sync, " +
        "and changes they haven't synced yet are lost. Devices still using " +
        "an old key will ask for the new one."

    const val DELETE_CONFIRM =
        "This deletes the synced copy from northwindlabs.example and turns " +
        "sync off here. Every device keeps its own settings. Other " +
        "devices with sync on will upload theirs again."

    const val DELETED =
        "Synced copy deleted. Sync is off on this device."

    const val DELETE_FAILED =
        "Couldn't reach northwindlabs.example. Nothing was deleted; try again " +
        "later."

    /** "Synced 3 min ago.", said in words rather than a timestamp. */
    fun lastSynced(at: Long, now: Long): String {
        // A timestamp of zero or below means no sync has happened yet.
        if (at <= 0) return "Not synced yet."
        // Integer division truncates, so 119 seconds reads as 1 min. A future `at` gives a
        // negative count, which lands in "just now".
        val mins = (now - at) / 60_000
        return when {
            mins < 1 -> "Synced just now."
            mins < 60 -> "Synced $mins min ago."
            // Hours are used up to 48 hours, so the day form starts at 2880 min (2880 / 1440 = 2)
            // and never shows "1 days".
            mins < 60 * 48 -> "Synced ${mins / 60} h ago."
            else -> "Synced ${mins / 1_440} days ago."
        }
    }

    /**
     * A `when` used as a value must cover every case, so a new problem fails to compile until it
     * has a line here.
     */
    fun problem(p: SyncProblem): String = when (p) {
        SyncProblem.OTHER_KEY ->
            "Your other devices synced with a different license key (was " +
            "your key sent again?). Type your newest key, or replace the " +
            "synced copy with this device's settings."
        SyncProblem.DAMAGED ->
            "The synced copy can't be read. Replace it with this device's " +
            "settings to fix it."
        SyncProblem.TOO_LARGE ->
            "There's too much to sync (thousands of snippets?). Remove " +
            "some and it syncs again."
    }

    fun key(r: SyncKeyResult): String = when (r) {
        SyncKeyResult.OK -> "Sync is on."
        SyncKeyResult.WRONG_KEY ->
            "That isn't this license's key. Check it against the email from " +
            "Northwind Labs."
        SyncKeyResult.OLD_KEY ->
            "That's an older key for this license. Use the newest one (the " +
            "latest \"your key\" email)."
        SyncKeyResult.NOT_LICENSED ->
            "This device's license isn't active any more, so it can't sync."
        SyncKeyResult.NETWORK ->
            "Couldn't reach northwindlabs.example. Check the connection and try " +
            "again."
    }

    /** The line describing a sync pass, or null when sync is off. */
    fun result(r: SyncResult): String? = when (r) {
        is SyncResult.Ok -> {
            if (r.changedHere) "Synced. Changes from your other devices are in."
            else "Synced."
        }
        SyncResult.Network -> "Couldn't reach northwindlabs.example. Utter tries again later."
        SyncResult.NotLicensed -> "This device's license isn't active any more, so it can't sync."
        is SyncResult.Problem -> problem(r.problem)
        SyncResult.NeedsKey -> NEEDS_KEY
        // Off is the only case with no line.
        SyncResult.Off -> null
        SyncResult.NothingSynced -> "There's no synced copy yet. Sync now uploads this device's."
    }

    /** "Synced copy: … · last changed on …, 3 min ago", listing what the
     *  synced copy holds. */
    fun summary(s: SyncSummary?, now: Long): String {
        // A null summary means there is no synced copy at all.
        if (s == null) return "Synced copy: nothing yet."
        val parts = buildList {
            s.style?.let { add(it.label) }
            s.bullet?.let { add("bullets $it") }
            // A null language is left out. An empty one is shown as following the spoken language.
            s.language?.let { add(if (it.isEmpty()) "same language as spoken" else "writes in $it") }
            // Words and snippets are always listed, even at zero ("0 words"). The singular is used
            // only at exactly 1. These two entries keep the joined list from ever being empty.
            add(if (s.words == 1) "1 word" else "${s.words} words")
            add(if (s.snippets == 1) "1 snippet" else "${s.snippets} snippets")
            if (s.hasAi) add("AI setup included")
            // Without changedOn the whole part is dropped. A changedAt of zero or below keeps the
            // device label but drops the "ago".
            s.changedOn?.let { add("last changed on ${it.label}${if (s.changedAt > 0) ", ${ago(s.changedAt, now)}" else ""}") }
        }
        return "Synced copy: " + parts.joinToString(" · ")
    }

    /** How long ago [at] was, in words; times in the future count as now. */
    internal fun ago(at: Long, now: Long): String {
        // Clamping at zero makes a clock ahead of this device read "just now" rather than a
        // negative count.
        val mins = ((now - at).coerceAtLeast(0)) / 60_000
        return when {
            mins < 1 -> "just now"
            mins < 60 -> "$mins min ago"
            mins < 60 * 48 -> "${mins / 60} h ago"
            else -> "${mins / 1_440} days ago"
        }
    }
}
