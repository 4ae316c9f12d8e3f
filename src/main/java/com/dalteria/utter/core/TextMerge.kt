package com.dalteria.utter.core

/**
 * Decides how dictation enters the text being edited, so the transcript lands
 * as a word instead of running into its neighbours.
 *
 * Pure string logic, no Android types.
 */
object TextMerge {

    /**
     * @param text     the field after the edit
     * @param cursor   where the selection collapsed after the edit
     * @param insertStart start of the inserted run in [text]
     * @param insertEnd   one past the end of the inserted run
     */
    data class Result(
        val text: String,
        val cursor: Int,
        val insertStart: Int,
        val insertEnd: Int,
    )

    /**
     * Splice [insert] over [selStart]..[selEnd] (a plain cursor when they
     * agree) in [existing]. An out-of-range start falls back to the end of
     * the text, an invalid end to the start.
     *
     * A space is added on each side where the insertion would otherwise run
     * into its neighbour: never next to whitespace, after opening brackets,
     * quotes or markup, or before closing punctuation.
     */
    fun merge(existing: String, selStart: Int, selEnd: Int, insert: String): Result {
        /**
         * With "abc", a start of -1 or 7 becomes 3, the end of the text.
         */
        val start = if (selStart in 0..existing.length) selStart else existing.length
        /**
         * An end before the start, as in a reversed selection, collapses to the start. The insert
         * is then placed there and nothing is removed.
         */
        val end = if (selEnd in start..existing.length) selEnd else start
        val before = existing.substring(0, start)
        val after  = existing.substring(end)
        /**
         * Spacing is judged against the text outside the selection, so the replaced characters
         * have no say.
         */
        val padded = padded(before, after, insert)
        val text = before + padded + after
        val insertStart = before.length
        val insertEnd   = insertStart + padded.length
        /**
         * The cursor goes after the trailing space too. For example, merge("HelloWorld", 5, 5,
         * "big") gives "Hello big World" with cursor 10.
         */
        return Result(text, insertEnd, insertStart, insertEnd)
    }

    /**
     * [insert] with a space glued to each side it needs, and nothing where it
     * doesn't: never at an empty edge, never after whitespace or opening
     * punctuation, never before whitespace or closing punctuation.
     */
    fun padded(before: String, after: String, insert: String): String {
        // This returns before first() or last() are called, which would throw on an empty insert.
        // Clearing a selection with "" therefore adds no spaces.
        if (insert.isEmpty()) return insert
        val out = StringBuilder()
        if (needsLeadingSpace(before, insert)) out.append(' ')
        out.append(insert)
        if (needsTrailingSpace(insert, after)) out.append(' ')
        return out.toString()
    }

    /** Characters where a following word attaches without a space. */
    private const val NO_SPACE_AFTER = "([{\u201C\u2018\$#@/\n\t "
    /** Characters a preceding word attaches to without a space. */
    private const val NO_SPACE_BEFORE = ".,!?;:)]}%\u2019\u201D"

    fun needsLeadingSpace(before: String, insert: String): Boolean {
        if (before.isEmpty()) return false
        val prev = before.last()
        if (prev.isWhitespace() || prev in NO_SPACE_AFTER) return false
        val next = insert.first()
        if (next.isWhitespace() || next in NO_SPACE_BEFORE) return false
        return true
    }

    private fun needsTrailingSpace(insert: String, after: String): Boolean {
        if (after.isEmpty()) return false
        val next = after.first()
        if (next.isWhitespace() || next in NO_SPACE_BEFORE) return false
        val prev = insert.last()
        if (prev.isWhitespace() || prev in NO_SPACE_AFTER) return false
        return true
    }

}
