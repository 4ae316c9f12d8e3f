/*
 * Keeps the in-app text field, dictation state and mic level in Compose state, and applies
 * dictation callbacks to them: results are merged at the current selection, and later improved
 * versions replace the earlier text.
 */
package com.dalteria.utter.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

import com.dalteria.utter.core.DictationHost
import com.dalteria.utter.core.DictationState
import com.dalteria.utter.core.TextMerge

/**
 * In-app dictation target: holds the text field, the current dictation state and the mic level,
 * and applies dictation results to the field.
 */
class InAppDictation : DictationHost {
    var state: DictationState by mutableStateOf<DictationState>(DictationState.Idle)

    /** Live mic level while recording; reset to 0 otherwise. */
    var level: Float by mutableFloatStateOf(0f)

    var field: TextFieldValue by mutableStateOf(TextFieldValue(""))

    override fun onDictationState(state: DictationState) {
        this.state = state
        // The level survives only in Recording or SayAgain, and any other state zeros it.
        if (state !is DictationState.Recording && state != DictationState.SayAgain) level = 0f
    }

    override fun onDictationLevel(level: Float) {
        this.level = level
    }

    override fun onDictationResult(text: String) {
        // The new cursor is the one TextMerge returns, so any selection collapses to one point.
        val merged = TextMerge.merge(field.text, field.selection.start, field.selection.end, text)
        field = TextFieldValue(merged.text, selection = TextRange(merged.cursor))
    }

    override fun onBetterVersion(original: String, better: String) {
        val needle = original.trim()
        // The search runs from the end, so the most recent copy of the trimmed original is
        // replaced; if it is no longer in the field, nothing changes.
        val at = field.text.lastIndexOf(needle).takeIf { it >= 0 } ?: return
        val replaced = field.text.replaceRange(at, at + needle.length, better)
        // For example, "hi there" with original " there" and better "there." gives at = 3, text
        // "hi there." and cursor 9.
        field = TextFieldValue(replaced, selection = TextRange(at + better.length))
    }
}
