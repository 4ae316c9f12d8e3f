/*
 * Keeps this device's settings, words and snippets in step with an encrypted copy held by the
 * license server, and saves its own state (enabled flag, derived secret, server version, last
 * merged snapshot) as JSON through storage after every change. Setters change state through
 * update, and most then call nudge, which debounces one background run on a single daemon thread.
 * syncNow, replaceRemote, useRemote and deleteRemote all hold runLock, so only one network round
 * runs at a time. A run pulls and decrypts the server document, merges it with local edits against
 * the saved snapshot, writes any differences locally, and pushes the merged document tagged with
 * the pulled version, retrying when another device got there first.
 */
package com.dalteria.utter.core

import java.util.Base64
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * The sync state machine on top of SyncCrypto. Keeps the enabled flag, key, version and last
 * remote snapshot (the baseline for resolving conflicts) in storage.
 */
class Syncing(
    private val storage: LicenseStorage,
    private val local: SyncLocal,
    private val licensing: Licensing,
    private val api: LicenseApi,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val background: Boolean = true,
) {
    // Loaded once here; after this, reads go through current and writes through update, so the
    // in-memory state and the stored JSON never diverge.
    private var state = SyncState.fromJson(storage.load())
    private val lock = Any()
    // Held for a whole network round, while lock guards only short state reads and writes, so
    // status and summary never wait on the network.
    private val runLock = Any()
    // Volatile because nudge reads it without taking a lock.
    @Volatile private var applying = false
    // Guarded by lock; it keeps the last scheduled run so that a newer nudge can cancel it.
    private var pending: ScheduledFuture<*>? = null
    // With one thread, scheduled runs execute one after another; as a daemon, it does not keep the
    // process alive.
    private val worker = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "utter-sync").apply { isDaemon = true }
    }

    /** Gets the result of a background run, on the background thread rather than the caller's. */
    @Volatile var onSynced: ((SyncResult) -> Unit)? = null

    init {
        // Every activation that licensing reports is turned into a sync secret straight away.
        licensing.onActivated = { key, lic -> rememberKey(key, lic) }
    }

    // The state is saved while the lock is still held, so the stored order matches the in-memory
    // order; it is saved even when change returns the same state.
    private fun update(change: (SyncState) -> SyncState) {
        synchronized(lock) {
            state = change(state)
            storage.save(state.toJson())
        }
    }

    private fun current(): SyncState = synchronized(lock) { state }

    // The checks run in a fixed order: license, then enabled, then key. A secret stored under
    // license A while license B is active gives NeedsKey. An empty or unknown problem string makes
    // valueOf throw, which becomes null.
    fun status(): SyncStatus {
        val access = licensing.syncAccess() ?: return SyncStatus.NeedsLicense
        val st = current()
        if (!st.enabled) return SyncStatus.Off
        if (st.secret.isEmpty() || st.lic != access.second) return SyncStatus.NeedsKey
        return SyncStatus.On(
            lastSync = st.lastSync,
            includeAi = st.includeAi,
            problem = runCatching { SyncProblem.valueOf(st.problem) }.getOrNull(),
        )
    }

    // Unlike status, this ignores the enabled flag.
    val hasSecret: Boolean
        get() {
            val lic = licensing.syncAccess()?.second ?: return false
            val st = current()
            return st.secret.isNotEmpty() && st.lic == lic
        }

    /** Derives the sync secret from the activated key and remembers it. */
    fun rememberKey(key: String, lic: String) {
        // The secret is derived from both key and license, which is why every check also compares
        // st.lic with the current license.
        val secret = Base64.getEncoder().encodeToString(SyncCrypto.secret(key, lic))
        update {
            // The same key under the same license keeps version and snapshot untouched.
            if (it.lic == lic && it.secret == secret) return@update it
            // Under the same license the old snapshot stays as the conflict baseline; otherwise it
            // is cleared.
            it.copy(
                lic = lic, secret = secret, version = 0,
                snapshot = if (it.lic == lic) it.snapshot else "",
                problem = "",
            )
        }
    }

    /** Turns sync on with the key already stored. */
    fun enable(includeAi: Boolean) {
        // A delay of 0 starts the run on the worker at once.
        update { it.copy(enabled = true, includeAi = includeAi) }
        nudge(delayMs = 0)
    }

    /** Turns sync on with a key typed in. */
    fun enableWithKey(key: String, includeAi: Boolean): SyncKeyResult {
        val (jwt, lic) = licensing.syncAccess() ?: return SyncKeyResult.NOT_LICENSED
        val trimmed = key.trim()
        if (trimmed.isEmpty()) return SyncKeyResult.WRONG_KEY
        // Sending the key hash lets the server report keyMatches; any exception from the call maps
        // to NETWORK.
        val pull = runCatching { api.syncPull(jwt, SyncCrypto.keyHash(trimmed)) }.getOrNull()
            ?: return SyncKeyResult.NETWORK
        if (!pull.active) return SyncKeyResult.NOT_LICENSED
        // keyMatches == false: the key differs from the server's key hash. If the server data
        // opens with this key, it is an old key; otherwise it is a wrong one.
        if (pull.keyMatches == false) {
            val wrapped = pull.data
            // Only Ok counts as opening; server data that is null also gives WRONG_KEY.
            val ours = wrapped != null &&
                SyncCrypto.open(SyncCrypto.secret(trimmed, lic), wrapped) is SyncCrypto.Opened.Ok
            return if (ours) SyncKeyResult.OLD_KEY else SyncKeyResult.WRONG_KEY
        }
        // Reached when keyMatches is true or null; the key is stored first so the run's NeedsKey
        // check passes.
        rememberKey(trimmed, lic)
        // Clears any earlier problem, such as OTHER_KEY.
        update { it.copy(enabled = true, includeAi = includeAi, problem = "") }
        nudge(delayMs = 0)
        return SyncKeyResult.OK
    }

    fun setIncludeAi(on: Boolean) {
        update { it.copy(includeAi = on) }
        nudge(delayMs = 0)
    }

    /** Turns sync off: stops sending, but keeps the device's key. */
    fun disable() {
        // The secret, version and snapshot stay, so enabling again merges against the same
        // baseline.
        update { it.copy(enabled = false, problem = "") }
    }

    /** Clears the sync key and all sync state. */
    fun forget() {
        // The snapshot goes as well, so the next run has no baseline.
        update { SyncState() }
    }

    /** Syncs once after the edits stop (debounced). */
    fun nudge(delayMs: Long = 4000) {
        // Settings written while a sync applies its changes must not feed back into another sync.
        if (applying || !background) return
        // cancel(false) drops only a run that has not started yet and never interrupts one in
        // progress, so rapid edits collapse into a single run 4000 ms after the last. Run failures
        // become Network, and callback exceptions are swallowed.
        synchronized(lock) {
            pending?.cancel(false)
            pending = worker.schedule({
                val result = runCatching { syncNow() }.getOrElse { SyncResult.Network }
                runCatching { onSynced?.invoke(result) }
            }, delayMs, TimeUnit.MILLISECONDS)
        }
    }

    /** Schedules a background sync at once if enough time has passed since the last one. */
    fun nudgeIfDue(everyMs: Long = 30 * 60_000L) {
        val st = current()
        // Example: with the 1,800,000 ms default, a lastSync of 0 is always due.
        if (st.enabled && clock() - st.lastSync >= everyMs) nudge(delayMs = 0)
    }

    // May also be called on the caller's thread; it blocks while a background run holds runLock.
    fun syncNow(): SyncResult = synchronized(runLock) { run(replaceRemote = false) }

    /** Replaces the server's copy with this device's (overwrites it). */
    fun replaceRemote(): SyncResult = synchronized(runLock) { run(replaceRemote = true) }

    /** Replaces this device's data with the server's copy; where they differ, the server wins. */
    fun useRemote(): SyncResult = synchronized(runLock) {
        val (jwt, lic) = licensing.syncAccess() ?: return SyncResult.NotLicensed
        val st = current()
        if (!st.enabled) return SyncResult.Off
        if (st.secret.isEmpty() || st.lic != lic) return SyncResult.NeedsKey
        val pull = runCatching { api.syncPull(jwt) }.getOrNull() ?: return SyncResult.Network
        if (!pull.active) return SyncResult.NotLicensed
        // Empty server data leaves local state and stored state unchanged.
        val wrapped = pull.data ?: return SyncResult.NothingSynced
        // The secret is stored as Base64 and decoded here; failures to open are recorded through
        // problem.
        val doc = when (val opened = SyncCrypto.open(Base64.getDecoder().decode(st.secret), wrapped)) {
            is SyncCrypto.Opened.Ok -> SyncDoc.fromJson(opened.text)
                ?: return problem(SyncProblem.DAMAGED)
            is SyncCrypto.Opened.OtherKey -> return problem(SyncProblem.OTHER_KEY)
            SyncCrypto.Opened.Damaged -> return problem(SyncProblem.DAMAGED)
        }
        val keys = SyncKeys.allowed(st.includeAi)
        val localState = local.read()
        // An empty settings map or a null list means that part already matches, which is what
        // changed is built from.
        val settings = SyncDoc.settingsFor(localState.settings, doc, keys)
        val words = SyncDoc.wordsFor(localState.words, doc)
        val snippets = SyncDoc.snippetsFor(localState.snippets, doc)
        val changed = settings.isNotEmpty() || words != null || snippets != null
        if (changed) {
            applying = true
            try { local.write(settings, words, snippets) } finally { applying = false }
        }
        // The server document becomes the baseline at the server's version, so the next run merges
        // against it.
        update {
            it.copy(
                version = pull.version,
                snapshot = doc.toJson(),
                lastSync = clock(),
                problem = "",
                aiSynced = st.includeAi,
                changedBy = pull.updatedPlatform?.id ?: it.changedBy,
                changedAt = pull.updatedAt.takeIf { at -> at > 0 } ?: it.changedAt,
            )
        }
        return SyncResult.Ok(changed)
    }

    /** Summary of the last synced snapshot; null when none is stored or it can't be read. */
    fun summary(): SyncSummary? {
        val st = current()
        val doc = SyncDoc.fromJson(st.snapshot) ?: return null
        // The AI flag is true if any AI key is present in the snapshot's settings.
        return SyncSummary(
            doc.settings["style"]?.value?.let { v -> Style.from(v) },
            doc.settings["bullet"]?.value,
            doc.settings["output_language"]?.value,
            doc.liveWords.size,
            doc.liveSnippets.size,
            SyncKeys.AI.any { k -> doc.settings.containsKey(k) },
            LicensePlatform.from(st.changedBy),
            st.changedAt,
        )
    }

    /** Deletes this license's snapshot on the server and, on success, turns sync off and clears
     *  the local baseline. Returns whether it succeeded. */
    fun deleteRemote(): Boolean = synchronized(runLock) {
        // Returns false without touching state when unlicensed, when the call throws, or when the
        // server refuses.
        val (jwt, _) = licensing.syncAccess() ?: return false
        val ok = runCatching { api.syncDelete(jwt) }.getOrDefault(false)
        // With enabled false, nudgeIfDue will not schedule anything even though lastSync is 0.
        if (ok) update {
            it.copy(enabled = false, version = 0, snapshot = "", lastSync = 0, problem = "")
        }
        ok
    }

    private fun run(replaceRemote: Boolean): SyncResult {
        val (jwt, lic) = licensing.syncAccess() ?: return SyncResult.NotLicensed
        val st = current()
        if (!st.enabled) return SyncResult.Off
        if (st.secret.isEmpty() || st.lic != lic) return SyncResult.NeedsKey
        // Decoded once and reused for opening and sealing across retries.
        val secret = Base64.getDecoder().decode(st.secret)
        val keys = SyncKeys.allowed(st.includeAi)
        // AI keys are stamped only in the first run after AI inclusion is turned on, because a
        // successful run sets aiSynced to includeAi.
        val stampKeys = if (st.includeAi && !st.aiSynced) SyncKeys.AI else emptyList()
        // Each Conflict starts the next attempt; after four conflicts, control falls through to
        // Network.
        repeat(4) {
                val pull = runCatching { api.syncPull(jwt) }.getOrNull() ?: return SyncResult.Network
                if (!pull.active) return SyncResult.NotLicensed
                // replaceRemote ignores server data, so merged holds only local content and is
                // always pushed.
                val base = pull.data
                    ?.takeIf { !replaceRemote }
                    ?.let {
                        when (val opened = SyncCrypto.open(secret, it)) {
                            is SyncCrypto.Opened.Ok -> SyncDoc.fromJson(opened.text)
                                ?: return problem(SyncProblem.DAMAGED)
                            is SyncCrypto.Opened.OtherKey -> return problem(SyncProblem.OTHER_KEY)
                            SyncCrypto.Opened.Damaged -> return problem(SyncProblem.DAMAGED)
                        }
                    }
                val now = clock()
                val localState = local.read()
                // With no readable baseline, an empty document stands in only when the server has
                // no data; otherwise fromLocal receives null.
                val snapshot = SyncDoc.fromJson(current().snapshot) ?: (if (base == null) SyncDoc() else null)
                var merged = SyncDoc.fromLocal(localState, snapshot, keys, now, stampKeys)
                if (base != null) merged = SyncDoc.merge(merged, base, now)

                // Local changes are written before the push, so this device shows the merged
                // result even if the push then fails.
                val settings = SyncDoc.settingsFor(localState.settings, merged, keys)
                val words = SyncDoc.wordsFor(localState.words, merged)
                val snippets = SyncDoc.snippetsFor(localState.snippets, merged)
                val changed = settings.isNotEmpty() || words != null || snippets != null
                if (changed) {
                    applying = true
                    try { local.write(settings, words, snippets) } finally { applying = false }
                }

                // Uploads only when the server has no data or the merged result differs from it.
                val pushed = base == null || merged != base
                var newVersion = pull.version
                if (pushed) {
                    when (val push = runCatching {
                        // Sending pull.version as the expected version is what lets the server
                        // answer Conflict.
                        api.syncPush(jwt, SyncCrypto.seal(secret, merged.toJson()), pull.version)
                    }.getOrElse { SyncPush.Network }) {
                        is SyncPush.Ok -> newVersion = push.version
                        SyncPush.Conflict -> {
                            // Another device wrote first: this merge becomes the baseline,
                            // and the next attempt pulls the latest and merges again.
                            update { it.copy(snapshot = merged.toJson()) }
                            // The next attempt reads the baseline just saved through current().
                            return@repeat
                        }
                        SyncPush.TooLarge -> return problem(SyncProblem.TOO_LARGE)
                        SyncPush.NotActive -> return SyncResult.NotLicensed
                        SyncPush.Network -> return SyncResult.Network
                    }
                }
                // This device is recorded as the source of the change only when the version went
                // up; otherwise the source the server reports, or the earlier record, stands.
                val bumped = newVersion != pull.version
                update {
                    it.copy(
                        version = newVersion,
                        snapshot = merged.toJson(),
                        lastSync = now,
                        problem = "",
                        aiSynced = st.includeAi,
                        changedBy = if (bumped) licensing.platform.id
                            else pull.updatedPlatform?.id ?: it.changedBy,
                        changedAt = if (bumped) now
                            else pull.updatedAt.takeIf { at -> at > 0 } ?: it.changedAt,
                    )
                }
                return SyncResult.Ok(changed)
        }
        // Reached only after four conflicts in a row.
        return SyncResult.Network
    }

    private fun problem(p: SyncProblem): SyncResult {
        // The problem stays stored until a successful run, a key change, disable, or enableWithKey
        // clears it.
        update { it.copy(problem = p.name) }
        return SyncResult.Problem(p)
    }
}
