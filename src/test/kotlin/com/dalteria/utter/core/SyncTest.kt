/*
 * Tests syncing. Without a licence, every sync action is refused. Returning to the app runs a sync
 * that is overdue. Sealed documents open only with the same key and licence id. `SyncDoc.merge`
 * combines two devices' settings, words and snippets entry by entry by time stamp, with rules for
 * ties, removals and first writes.
 */
package com.dalteria.utter.core

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dalteria.utter.UtterApp
import com.dalteria.utter.ui.MainActivity
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import stubs.StubServer

@RunWith(AndroidJUnit4::class)
class SyncTest {
    /**
     * A getter, so each use reads the current application object.
     */
    private val app get() = UtterApp.from(ApplicationProvider.getApplicationContext())

    @Test
    fun syncAsksForALicenceWhileNoneIsActive() {
        // The `finally` block stops the server even when an assertion fails.
        val server = StubServer.start()
        try {
            app.settings.licenseEndpoint = "http://127.0.0.1:${server.address.port}"
            val syncing = app.syncing
            // Status, sync, enabling with a key and taking the remote copy all report the missing
            // licence.
            assertEquals(SyncStatus.NeedsLicense, syncing.status())
            assertEquals(SyncResult.NotLicensed, syncing.syncNow())
            assertEquals(SyncKeyResult.NOT_LICENSED, syncing.enableWithKey("M-AAAA-BBBB", includeAi = false))
            assertEquals(SyncResult.NotLicensed, syncing.useRemote())
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun comingBackToTheAppCatchesUpOnAnOverdueSync() {
        val runs = LinkedBlockingQueue<SyncResult>()
        // A blocking queue lets the test wait up to 5 s for each sync run the callback reports.
        app.syncing.onSynced = { runs.add(it) }
        app.syncing.enable(includeAi = false)
        assertEquals(SyncResult.NotLicensed, runs.poll(5, TimeUnit.SECONDS))
        // Never synced, so the resume finds it due and runs it again (still refused: no licence).
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(SyncResult.NotLicensed, runs.poll(5, TimeUnit.SECONDS))
    }

    @Test
    fun aSealedDocOpensWithItsSecretAndTwoSidesMergeByTime() {
        val here = SyncDoc(
            settings = mapOf("style" to Stamped("casual", 10), "bullet" to Stamped("-", 50)),
            words = mapOf("utter" to SyncWord("Utter", "butter", false, 10)),
        )
        val there = SyncDoc(
            settings = mapOf("style" to Stamped("formal", 20), "bullet" to Stamped("*", 40)),
            words = mapOf("utter" to SyncWord("Utter", "", false, 30, deleted = true)),
            snippets = mapOf("addr" to SyncSnippet("addr", "1 Main St", 5)),
        )
        // The secret is derived from the key together with the licence id.
        val secret = SyncCrypto.secret("M-AAAA-BBBB", "L1")
        val opened = SyncCrypto.open(secret, SyncCrypto.seal(secret, here.toJson()))
        // Sealing then opening gives back the same document, once parsed from JSON.
        assertEquals(here, SyncDoc.fromJson((opened as SyncCrypto.Opened.Ok).text))
        val merged = SyncDoc.merge(here, there, now = 100)
        // Each setting keeps its newer stamp: style 20 beats 10, and bullet 50 beats 40.
        assertEquals(mapOf("style" to Stamped("formal", 20), "bullet" to Stamped("-", 50)), merged.settings)
        // The removal stamped 30 beats the live word stamped 10.
        assertTrue(merged.words.getValue("utter").deleted)
        // A snippet held on only one side survives.
        assertEquals(listOf(SyncSnippet("addr", "1 Main St", 5)), merged.liveSnippets)
        // Swapping the two sides gives the same result.
        assertEquals(merged, SyncDoc.merge(there, here, now = 100))
    }

    @Test
    fun openingTellsAnotherKeyFromDamageAndForgivesRetyping() {
        val secret = SyncCrypto.secret("M-AAAA-BBBB", "L1")
        val blob = SyncCrypto.seal(secret, "{}")
        // Spaces, letter case and surrounding whitespace do not change the secret.
        assertEquals(secret.toList(), SyncCrypto.secret(" m-aaaa bbbb ", "L1").toList())
        assertEquals(SyncCrypto.secret("M-0I1L", "L1").toList(), SyncCrypto.secret("M-o111", "L1").toList())
        assertNotEquals(secret.toList(), SyncCrypto.secret("M-AAAA-BBBB", "L2").toList())
        // A valid blob opened with another key is reported as `OtherKey`, not as damage.
        assertTrue(SyncCrypto.open(SyncCrypto.secret("M-CCCC-DDDD", "L1"), blob) is SyncCrypto.Opened.OtherKey)
        // Changes one character five from the end, so the blob still looks well formed but fails
        // its check.
        val i = blob.length - 5
        val tampered = blob.substring(0, i) + (if (blob[i] == 'A') 'B' else 'A') + blob.substring(i + 1)
        assertEquals(SyncCrypto.Opened.Damaged, SyncCrypto.open(secret, tampered))
        // Input that is not a sealed blob at all is also `Damaged`.
        assertEquals(SyncCrypto.Opened.Damaged, SyncCrypto.open(secret, "%%%"))
    }

    @Test
    fun mergeRulesForTiesTombstonesAndFirstWrites() {
        val halfYear = SyncKeys.TOMBSTONE_MS
        val live = SyncDoc(words = mapOf("a" to SyncWord("a", "", false, 10)))
        val gone = SyncDoc(words = mapOf("a" to SyncWord("a", "", false, 10, deleted = true)))
        // At the same moment a removal beats the live copy; past half a year the removal falls away.
        assertTrue(SyncDoc.merge(live, gone, now = 20).words.getValue("a").deleted)
        // The removal is stamped 10, so at 11 + `TOMBSTONE_MS` it is older than that span and
        // drops out entirely.
        assertTrue(SyncDoc.merge(live, gone, now = 11 + halfYear).words.isEmpty())
        // A first write stamps 0, so what another device already holds wins.
        val first = SyncDoc.fromLocal(SyncLocalState(mapOf("style" to "casual"), listOf(Term("b", "", false)), emptyList()), null, SyncKeys.GENERAL, now = 99)
        assertEquals(Stamped("casual", 0), first.settings["style"])
        val other = SyncDoc(settings = mapOf("style" to Stamped("formal", 1)))
        // Any stamp above 0 from another device wins, here 1.
        assertEquals("formal", SyncDoc.merge(first, other, now = 99).settings.getValue("style").value)
        // A word gone from this device becomes a removal dated now; AI keys stay out unless included.
        val next = SyncDoc.fromLocal(SyncLocalState(mapOf("api_key" to "k"), emptyList(), emptyList()), first, SyncKeys.GENERAL, now = 200)
        assertEquals(SyncWord("b", "", false, 200, deleted = true), next.words["b"])
        // `GENERAL` leaves "api_key" out of the synced settings.
        assertTrue("api_key" !in next.settings)
    }
}
