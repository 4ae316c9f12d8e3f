package com.dalteria.utter.core

import org.junit.Assert.assertEquals
import org.junit.Test

class TextMergeTest {
    @Test
    fun dictationLandsAsAWordBetweenItsNeighbours() {
        val r = TextMerge.merge("HelloWorld", 5, 5, "big")
        assertEquals("Hello big World", r.text)
        assertEquals(10, r.cursor)
        // No space after an opening bracket or before closing punctuation.
        assertEquals("(yes).", TextMerge.merge("().", 1, 1, "yes").text)
        // A selection is replaced; an out-of-range start falls back to the end.
        assertEquals("a new c", TextMerge.merge("a old c", 2, 5, "new").text)
        assertEquals("abc d", TextMerge.merge("abc", 7, 7, "d").text)
    }
}
