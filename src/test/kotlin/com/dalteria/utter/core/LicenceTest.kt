/*
 * Tests licensing end to end: the trial countdown, the unlock screen's key entry, the trial
 * clock's guard against a clock set back, token checks and the results `LicenseApi` maps from
 * server replies. A `StubServer` is started for each test instance and stopped in `stop()`. Tests
 * that need the app's own licensing object reach it through the launched `UnlockActivity`. Tests
 * that need exact times build a `Licensing` with their own clock and storage.
 */
package com.dalteria.utter.core

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dalteria.utter.UtterApp
import com.dalteria.utter.ui.UnlockActivity
import java.time.Duration
import java.util.Base64
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import stubs.StubServer

@RunWith(AndroidJUnit4::class)
class LicenceTest {
    /**
     * Launches `UnlockActivity` before each test, so `rule.activity` exists by the time `app` is
     * read.
     */
    @get:Rule
    val rule = createAndroidComposeRule<UnlockActivity>()

    /**
     * JUnit builds a new instance per test, so every test gets its own server, and `stop()` shuts
     * it down afterwards.
     */
    private val server = StubServer.start()
    private val base = "http://127.0.0.1:${server.address.port}"
    /**
     * A getter, so `rule.activity` is read only when a test body runs, after the rule has launched
     * it.
     */
    private val app get() = UtterApp.from(rule.activity)
    private val day = LicenseRules.DAY_MS

    @After
    fun stop() = server.stop(0)

    // Instrumented, the licence code reads Robolectric's clock, which the test moves on.
    @Test
    @Config(instrumentedPackages = ["com.dalteria.utter.core"])
    fun trialCountsDownFromSevenDaysThenDictationOpensTheUnlockPage() {
        // The trial starts at 7 days and falls by one per day passed: 7, then 4 after three days,
        // then `Locked` once seven whole days are gone.
        val licensing = app.licensing
        assertEquals(LicenseStatus.Trial(7), licensing.status())
        ShadowSystemClock.advanceBy(Duration.ofDays(3))
        assertEquals(LicenseStatus.Trial(4), licensing.status())
        ShadowSystemClock.advanceBy(Duration.ofDays(4))
        assertEquals(LicenseStatus.Locked, licensing.status())
        val host = object : DictationHost {
            override fun onDictationState(state: DictationState) {}
            override fun onDictationResult(text: String) {}
        }
        // Cleared first so the next started activity can only be the one `dictation.start` opens.
        shadowOf(app).clearNextStartedActivities()
        // While locked, `start` refuses and sends the user to `UnlockActivity` instead of
        // recording.
        assertFalse(app.dictation.start(host, null))
        assertEquals(UnlockActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test
    fun aKeyTheStandInDoesNotKnowIsRefusedWithItsMessage() {
        // Activation talks to this test's stub server, which knows no keys.
        app.settings.licenseEndpoint = base
        rule.onNodeWithText("I have a key").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("M-AAAA-BBBB-CCCC-DDDD")
        rule.onNodeWithText("Activate").performClick()
        // The expected refusal is built by `LicenseText.activate` for `UnknownKey`, so the test
        // follows that wording without spelling it out.
        val refused = LicenseText.activate(ActivateResult.UnknownKey, LicensePlatform.ANDROID)
        // Polls the UI for up to 10,000 ms until the refusal text shows.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(refused)).fetchSemanticsNodes().isNotEmpty() }
        assertFalse(app.licensing.licensed)
    }

    @Test
    fun trialClockIgnoresAClockSetBack() {
        // A hand-moved clock fed to `Licensing`, so days pass without waiting.
        var now = 1_000_000_000_000L
        // In-memory storage shared by both `Licensing` objects below, so the second one reads what
        // the first saved.
        val saved = object : LicenseStorage {
            var text: String? = null
            override fun load() = text
            override fun save(text: String) { this.text = text }
        }
        val licensing = Licensing(saved, LicensePlatform.ANDROID, { "Phone" }, clock = { now })
        now += 3 * day
        assertEquals(LicenseStatus.Trial(4), licensing.status())
        // Going back ten days leaves 4 days, not more, because the latest time already seen is
        // kept.
        now -= 10 * day
        assertEquals(LicenseStatus.Trial(4), licensing.status())
        // A restart with the clock still back keeps the high water it saved.
        assertEquals(LicenseStatus.Trial(4), Licensing(saved, LicensePlatform.ANDROID, { "Phone" }, clock = { now }).status())
        // From three days back the clock reaches exactly seven days after the start: -7 + 14 = 7,
        // so the trial locks.
        now += 14 * day
        assertEquals(LicenseStatus.Locked, licensing.status())
        // Winding back after locking does not unlock the trial.
        now -= 14 * day
        assertEquals(LicenseStatus.Locked, licensing.status())
        // One millisecond before seven whole days still leaves 1 day, and the count reaches 0
        // exactly at seven days, the same boundary as the lock above.
        assertEquals(1, TrialClock.daysLeft(0, 7 * day - 1))
        assertEquals(0, TrialClock.daysLeft(0, 7 * day))
    }

    @Test
    fun tokensFromAnyButTheTrustedKeyAreRefused() {
        // The claims carry this install's own device id, so only the signature can be what fails.
        val dev = app.licensing.deviceId
        // Base64url without padding, matching the dot-separated header, claims and signature parts
        // of a compact JWS.
        fun b64(b: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(b)
        val head = b64("""{"alg":"EdDSA"}""".toByteArray())
        val claims = b64("""{"app":"utter","lic":"L1","platforms":["android"],"plat":"android","device":"$dev"}""".toByteArray())
        // Well-formed claims with a signature the trusted key never made.
        val foreign = "$head.$claims.${b64(ByteArray(64) { it.toByte() })}"
        // Covers a forged signature, an empty signature, a missing third part, junk parts, no dots
        // at all and an empty string.
        for (token in listOf(foreign, "$head.$claims.", "$head.$claims", "a.b.c", "not a token", "")) {
            // Each token is tried with `accept`'s last flag both off and on, and is refused either
            // way.
            for (test in listOf(false, true)) {
                assertNull(LicenseToken.accept(token, listOf(LicenseRules.PUBLIC_KEY), "utter", dev, LicensePlatform.ANDROID, test))
            }
        }
        assertFalse(LicenseToken.isTestToken(foreign))
    }

    @Test
    fun licenseApiMapsRefusalsAndAnUnreachableServer() {
        // Calls go to the running stub server, which answers with refusals.
        val api = LicenseApi(base)
        // An empty key is rejected as `BadRequest`.
        assertEquals(ActivateResult.BadRequest, api.activate("", LicensePlatform.ANDROID, "d", "Phone").second)
        // An unknown key yields no token and `UnknownKey`.
        assertEquals(null to ActivateResult.UnknownKey, api.activate("M-1", LicensePlatform.ANDROID, "d", "Phone"))
        // The token "t" is unknown to the server, so each call maps its refusal to null, false,
        // `NOT_ACTIVE`, an inactive `SyncPull` or `NotActive`.
        assertNull(api.devices("t"))
        assertNull(api.check("t"))
        assertFalse(api.deactivate("t"))
        assertEquals(ReleaseResult.NOT_ACTIVE, api.release("t", "other"))
        assertEquals(SyncPull(active = false), api.syncPull("t"))
        assertEquals(SyncPush.NotActive, api.syncPush("t", "blob", 0))
        // Starts a server, keeps its address and stops it at once, so the port refuses
        // connections.
        val gone = LicenseApi(StubServer.start().let { s -> "http://127.0.0.1:${s.address.port}".also { s.stop(0) } })
        // With nothing listening, each call reports a network failure; `syncPull` returns null
        // rather than an inactive result.
        assertEquals(ActivateResult.Network, gone.activate("M-1", LicensePlatform.ANDROID, "d", "Phone").second)
        assertNull(gone.syncPull("t"))
        assertEquals(ReleaseResult.NETWORK, gone.release("t", "other"))
        assertEquals(SyncPush.Network, gone.syncPush("t", "blob", 0))
    }
}
