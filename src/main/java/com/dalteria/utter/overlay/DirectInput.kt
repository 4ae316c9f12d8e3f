package com.dalteria.utter.overlay

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.InputMethod
import android.view.inputmethod.EditorInfo

/**
 * Reading and editing text through the accessibility service's input
 * method. Every call degrades to null or false when the channel is
 * unavailable.
 */
object DirectInput {
    /**
     * Any exception from reading the input method becomes null, which callers treat as the channel
     * being off.
     */
    private fun method(s: AccessibilityService): InputMethod? = runCatching {
        s.inputMethod
    }.getOrNull()

    /**
     * A connection counts only while input has started on the field; otherwise this returns null.
     */
    private fun connection(s: AccessibilityService): InputMethod.AccessibilityInputConnection? =
        method(s)?.takeIf { it.currentInputStarted }?.currentInputConnection

    fun editorInfo(s: AccessibilityService): EditorInfo? =
        method(s)?.takeIf { it.currentInputStarted }?.currentInputEditorInfo

    /** Per-editor identity of the focused field. */
    fun editorKey(s: AccessibilityService): String? =
        UtterAccessibilityService.editorKey(editorInfo(s))

    fun isPassword(s: AccessibilityService): Boolean =
        editorInfo(s)?.let { UtterAccessibilityService.isPasswordType(it.inputType) } ?: false

    /** Text before and after the selection. Null when the channel is off. */
    fun surrounding(s: AccessibilityService): Pair<String, String>? = runCatching {
        // Asks for up to 400 chars before the selection and 120 after. Flag 0 requests plain text
        // without styles.
        val st = connection(s)?.getSurroundingText(400, 120, 0) ?: return null
        val full = st.text?.toString() ?: return null
        // Clamps the selection into the text, with end ≥ start, so substring cannot throw. A -1
        // selection becomes 0.
        val start = st.selectionStart.coerceIn(0, full.length)
        val end = st.selectionEnd.coerceIn(start, full.length)
        full.substring(0, start) to full.substring(end)
    }.getOrNull()

    fun commit(s: AccessibilityService, text: String): Boolean {
        val c = connection(s) ?: return false
        // Success here means only that the call returned without throwing.
        return runCatching { c.commitText(text, 1, null) }.isSuccess
    }

    /** The window of text around the caret. `offset` is where the
     *  returned text starts in the field. */
    fun surroundingRaw(s: AccessibilityService, before: Int, after: Int): Surrounding? = runCatching {
        val st = connection(s)?.getSurroundingText(before, after, 0) ?: return null
        val full = st.text?.toString() ?: return null
        Surrounding(full, st.selectionStart, st.selectionEnd, st.offset.coerceAtLeast(0))
    }.getOrNull()

    data class Surrounding(
        val text: String, val selStart: Int, val selEnd: Int, val offset: Int,
    )

    /** Replaces [start, end) (absolute field offsets) with [revised], only
     *  if that range still holds [expected]. */
    fun replaceRange(
        s: AccessibilityService, start: Int, end: Int,
        expected: String, revised: String,
    ): Boolean {
        val c = connection(s) ?: return false
        // Re-read the field: the range must still hold the expected text.
        val window = surroundingRaw(s, UtterAccessibilityService.EDIT_WINDOW, UtterAccessibilityService.EDIT_WINDOW) ?: return false
        // Converts absolute offsets to window indices, e.g. start 7000 with offset 1000 → i 6000.
        val i = start - window.offset
        val j = end - window.offset
        if (i < 0 || j > window.text.length) return false
        if (window.text.substring(i, j) != expected) return false
        return runCatching {
            // commitText replaces the current selection, so selecting the range first turns the
            // commit into a replacement.
            c.setSelection(start, end)
            c.commitText(revised, 1, null)
        }.isSuccess
    }

    // ── send ────────────────────────────────────────────────────────

    /** The field asks to be submitted with the ENTER inhibitor off. */
    fun hasSendKey(s: AccessibilityService): Boolean {
        val info = editorInfo(s) ?: return false
        val action = info.imeOptions and EditorInfo.IME_MASK_ACTION
        // Infix `and` binds tighter than `==`, so this tests the masked flag bits. Fields with
        // IME_FLAG_NO_ENTER_ACTION never count as having a send key.
        return action == EditorInfo.IME_ACTION_SEND &&
            info.imeOptions and EditorInfo.IME_FLAG_NO_ENTER_ACTION == 0
    }

    /** Performs the field's send action over the input connection. */
    fun sendAction(s: AccessibilityService): Boolean {
        // Only fields whose action is SEND and whose enter action is not inhibited get the editor
        // action.
        if (!hasSendKey(s)) return false
        val c = connection(s) ?: return false
        return runCatching { c.performEditorAction(EditorInfo.IME_ACTION_SEND) }.isSuccess
    }
}
