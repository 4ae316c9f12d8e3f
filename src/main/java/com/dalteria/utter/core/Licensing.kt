package com.dalteria.utter.core

import java.util.UUID

/**
 * Utter's license gate: the trial clock, the online activation, and the weekly re-check. Unlocked
 * means trial, or a signed token scoped to `utter` that is accepted for this platform and device.
 */
class Licensing(
    private val storage: LicenseStorage,
    val platform: LicensePlatform,
    /** Platform device name, sent only to label this machine's seat. */
    private val deviceName: () -> String,
    baseUrl: String = "https://licensing.example",
    private val trustedKeys: List<String> = listOf("yqjBUzWeWft60aOmZJPVyIZ6FWOLLJzps6gWc3PlKqE"),
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val api: LicenseApi = LicenseApi(baseUrl),
    /** Whether test tokens are accepted. */
    private val allowTestTokens: Boolean = false,
) {

    private val lock = Any()
    private var data: LicenseData = LicenseData.fromJson(storage.load())
    private var payload: TokenPayload? = null

    /** Fires with (key, licId) right after a successful activation persists. Optional. */
    @Volatile
    var onActivated: ((String, String) -> Unit)? = null

    init {
        val now = clock()
        // The id is minted only when none is stored, so it stays fixed across launches and tokens
        // stay bound to it.
        if (data.device.isEmpty()) data = data.copy(device = UUID.randomUUID().toString())
        // A zero firstLaunch means nothing was stored. The trial starts now, and the high water
        // starts at the same instant.
        if (data.firstLaunch == 0L) data = data.copy(firstLaunch = now, latestSeen = now)
        // Checked against the device id just settled above. A token issued for another device
        // gives null, which falls back to trial or locked.
        payload = verify(data.token)
        // Saved here so a newly minted id and first launch survive the next start.
        storage.save(data.toJson())
    }

    /** The stable machine id, a UUID minted once and read from storage afterward. */
    val deviceId: String get() = synchronized(lock) { data.device }

    private fun verify(token: String): TokenPayload? {
        if (token.isEmpty()) return null
        return LicenseToken.accept(
            token = token,
            trustedKeys = trustedKeys,
            product = "utter",
            dev = data.device,
            platform = platform,
            allowTestToken = allowTestTokens,
        )
    }

    private fun update(change: (LicenseData) -> LicenseData) {
        data = change(data)
        storage.save(data.toJson())
    }

    /** The trial's view of now, with the high water folded in and persisted once a minute has passed. */
    private fun tick(): Long {
        val now = TrialClock.effectiveNow(clock(), data.latestSeen)
        // Writes are throttled. Advances under a minute are returned but not persisted, so a
        // restart can lose up to a minute of high water.
        if (now - data.latestSeen >= 60_000L) {
            update { it.copy(latestSeen = now) }
        }
        return now
    }

    fun status(): LicenseStatus = synchronized(lock) {
        val now = tick()
        val token = payload
        if (token == null) {
            val days = TrialClock.daysLeft(data.firstLaunch, now)
            if (days > 0) LicenseStatus.Trial(days) else LicenseStatus.Locked
        } else {
            LicenseStatus.Licensed(data.keyEnd, token.platforms)
        }
    }

    /** True when unlocked, trial or licensed. */
    val unlocked: Boolean get() = status() != LicenseStatus.Locked

    val licensed: Boolean get() = synchronized(lock) { payload != null }

    /**
     * True once, on the trial's last day, so the caller shows the last day warning; marks it noted.
     * False once noted, when licensed, or while more days remain.
     */
    fun takeLastDayNote(): Boolean = synchronized(lock) {
        // status() takes the same lock again, which JVM monitors allow.
        val status = status()
        if (status is LicenseStatus.Trial && status.daysLeft == 1 && !data.lastDayNoted) {
            update { it.copy(lastDayNoted = true) }
            true
        } else false
    }

    /**
     * Sends a typed key to the license server and stores the returned token when it is accepted
     * here. Blocking network, so callers run this off the main thread.
     */
    fun activate(key: String): ActivateResult {
        val trimmed = key.trim()
        if (trimmed.isEmpty()) return ActivateResult.BadRequest
        // The lock is released before the network call so status checks never wait on the server.
        val dev = synchronized(lock) { data.device }
        val (token, result) = api.activate(
            key = trimmed,
            platform = platform,
            device = dev,
            // A failing device name is sent as empty.
            deviceName = runCatching { deviceName() }.getOrDefault("").take(80),
        )
        if (token == null) return result
        // The server's token is checked locally against the same device. A token that fails is
        // never stored.
        val payload = LicenseToken.accept(
            token = token,
            trustedKeys = trustedKeys,
            product = "utter",
            dev = dev,
            platform = platform,
            allowTestToken = allowTestTokens,
        )
            ?: return if (LicenseToken.isTestToken(token)) ActivateResult.TestKey else ActivateResult.BadToken
        // Payload and stored token change together, so readers never see one without the other.
        synchronized(lock) {
            this.payload = payload
            update {
                it.copy(
                    token = token,
                    keyEnd = keyEnd(trimmed),
                    lastCheck = clock(),
                )
            }
        }
        // A failing listener cannot undo or fail an activation that is already saved.
        runCatching { onActivated?.invoke(trimmed, payload.lic) }
        return ActivateResult.Ok
    }

    /** Disconnects this device: tells the server best effort so the seat frees, then clears locally. */
    fun remove(): Boolean {
        val token = synchronized(lock) { data.token }
        val serverOk = if (token.isNotEmpty()) runCatching { api.deactivate(token) }.getOrDefault(false) else false
        // The local clear happens whatever the server said, so removal works offline.
        forget()
        return serverOk
    }

    private fun forget() {
        synchronized(lock) {
            payload = null
            update { it.copy(token = "", keyEnd = "", lastCheck = 0L) }
        }
    }

    /** The stored token and license id while licensed, or null. */
    fun syncAccess(): Pair<String, String>? = synchronized(lock) {
        payload?.let { data.token to it.lic }
    }

    /** The machines on this key from the server, or null on failure or when not licensed. */
    fun devices(): LicenseDevices? {
        val token = synchronized(lock) { if (payload != null) data.token else null } ?: return null
        return runCatching { api.devices(token) }.getOrNull()
    }

    /** Releases another machine's seat and reports the outcome. */
    fun release(device: LicenseDevice): ReleaseResult {
        val token = synchronized(lock) { if (payload != null) data.token else null } ?: return ReleaseResult.NOT_ACTIVE
        return runCatching { api.release(token, device.id) }.getOrDefault(ReleaseResult.NETWORK)
    }

    /**
     * Weekly re-check with the license server. Only ever disarms, and only when the server says the
     * key is disabled or removed. Network trouble or any other verdict leaves the license in place.
     * Returns true when the license was just cleared.
     */
    fun checkIfDue(): Boolean {
        val token = synchronized(lock) {
            // Due once WEEK_MS (604,800,000 ms) has passed since the last completed check.
            if (payload == null || clock() - data.lastCheck < WEEK_MS) null else data.token
        } ?: return false
        // On failure lastCheck is not advanced, so the next call tries again.
        val verdict = runCatching { api.check(token) }.getOrNull() ?: return false
        return if (verdict == "disabled" || verdict == "removed") {
            forget()
            true
        } else {
            // Any verdict other than disabled or removed restarts the week.
            synchronized(lock) { update { it.copy(lastCheck = clock()) } }
            false
        }
    }

    companion object {
        private const val WEEK_MS: Long = 7 * 24 * 60 * 60 * 1000L

        /** The last four letters or digits of a key, uppercased. Never the whole thing. */
        fun keyEnd(key: String): String {
            // For example, "ab12-cd34-ef56" keeps "ab12cd34ef56" and gives "EF56". Keys with fewer
            // than four such characters give fewer.
            val alnum = key.filter { it.isLetterOrDigit() }
            return alnum.takeLast(4).uppercase()
        }
    }
}
