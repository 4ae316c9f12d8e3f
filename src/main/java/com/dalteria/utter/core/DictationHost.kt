package com.dalteria.utter.core

/**
 * What the keyboard that owns a dictation must show.
 */
interface DictationHost {

    /** The engine's one word for how dictation should present. */
    fun onDictationState(state: DictationState)

    /** The finished result. */
    fun onDictationResult(text: String)

    /** The result of an edit: [revised] is the new text for [target]. */
    fun onEditResult(target: EditTarget, revised: String) {}

    /** The mic's level. */
    fun onDictationLevel(level: Float) {}

    /** A brief, quiet line such as "Didn't catch that", with an optional action. */
    fun onNote(message: String, action: String? = null, onAction: (() -> Unit)? = null) {}

    /**
     * Gemini's [better] version differs from the [original] that was already delivered from the phone.
     */
    fun onBetterVersion(original: String, better: String) {}
}
