/*
 * Checks the update checker against manifests served by a local stub HTTP server, and the version
 * comparison it relies on. checkAgainst points the manifest override at that server, forces a
 * check, then polls `checking` every 20 ms while idling the main looper, for up to about 10 s.
 */
package com.dalteria.utter.core

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dalteria.utter.UtterApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

@RunWith(AndroidJUnit4::class)
class UpdatesTest {
    /**
     * A getter, so every use reads the application object again instead of keeping one.
     */
    private val app get() = UtterApp.from(ApplicationProvider.getApplicationContext())
    /**
     * JUnit makes a new instance for each test, so each test starts its own server, and stop()
     * shuts it down with no delay.
     */
    private val server = StubServer.start()

    @After
    fun stop() = server.stop(0)

    private fun checkAgainst(manifest: String) {
        app.settings.updateManifestOverride = "http://127.0.0.1:${server.address.port}/updates/$manifest"
        app.updates.check(force = true)
        // 500 rounds of 20 ms gives about 10 s. On timeout it returns without failing, and the
        // assertions that follow report the problem.
        repeat(500) {
            if (!app.updates.checking) return
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun theStandInManifestOffersTheNewerVersion() {
        val updates = app.updates
        assertFalse(updates.available)
        checkAgainst("android.json")
        assertEquals("0.21.0", updates.latest)
        assertTrue(updates.available)
        assertTrue(updates.showBanner)
        updates.dismiss()
        assertFalse(updates.showBanner)
    }

    @Test
    fun aMissingManifestIsAFailedCheckThatKeepsWhatWasKnown() {
        checkAgainst("android.json")
        // A failed check after a good one shows that `latest` keeps the earlier result.
        checkAgainst("missing.json")
        assertTrue(app.updates.checkFailed)
        assertEquals("0.21.0", app.updates.latest)
    }

    @Test
    fun versionsCompareByNumberPart() {
        assertTrue(Versions.isNewer("0.21.0", "0.20.1"))
        // A string comparison would put "0.9.9" above "0.10.0", so this pins comparison by number.
        assertTrue(Versions.isNewer("0.10.0", "0.9.9"))
        assertTrue(Versions.isNewer("2-beta", "1.9"))
        assertFalse(Versions.isNewer("0.20.1", "0.20.1"))
        // "1.2" and "1.2.0" count as equal, so neither is newer.
        assertFalse(Versions.isNewer("1.2", "1.2.0"))
        assertFalse(Versions.isNewer("9.9.9", "dev"))
    }
}
