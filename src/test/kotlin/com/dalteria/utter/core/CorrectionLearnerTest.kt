package com.dalteria.utter.core

import com.dalteria.utter.core.CorrectionLearner.Correction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CorrectionLearnerTest {
    @Test
    fun theEditedRegionIsTheInsertedRunAsItStandsNow() {
        val original = "Hi. Meet the Latvia team. Bye"
        // "Meet the Latvia team." is at 4..25.
        assertEquals("Meet the Dalteria team.", CorrectionLearner.editedRegion(original, 4, 25, "Hi. Meet the Dalteria team. Bye"))
        assertEquals("", CorrectionLearner.editedRegion(original, 4, 25, "Hi.  Bye"))
        // A change outside the run, or a run that no longer fits, can't be told apart.
        assertNull(CorrectionLearner.editedRegion(original, 4, 25, "Hello. Meet the Dalteria team. Bye"))
        assertNull(CorrectionLearner.editedRegion(original, 4, 25, "Hi. Bye"))
    }

    @Test
    fun onlyWordsTypedOverOtherWordsAreCorrections() {
        assertEquals(
            listOf(Correction("the Latvia", "Dalteria"), Correction("Plex", "Immich")),
            CorrectionLearner.findCorrections("Ask the Latvia team about Plex, please.", "Ask Dalteria team about Immich, please."),
        )
        // Case, punctuation, added words and removed words teach nothing.
        assertEquals(emptyList<Correction>(), CorrectionLearner.findCorrections("meet at noon", "Meet at noon!"))
        assertEquals(emptyList<Correction>(), CorrectionLearner.findCorrections("meet at noon", "meet me at noon today"))
        assertEquals(emptyList<Correction>(), CorrectionLearner.findCorrections("meet at noon today", "meet noon"))
        // A rewrite is not a mishearing, and numbers are not words.
        assertEquals(emptyList<Correction>(), CorrectionLearner.findCorrections("see you at the big old red barn", "see you at my place near the station"))
        assertEquals(emptyList<Correction>(), CorrectionLearner.findCorrections("room for tea", "room 42"))
    }
}
