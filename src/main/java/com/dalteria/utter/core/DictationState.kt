/*
 * Models the keyboard's dictation states as a sealed interface, so an exhaustive when over
 * DictationState must handle all five cases listed below.
 */
package com.dalteria.utter.core

/** What the keyboard is doing right now. */
sealed interface DictationState {
    data object Idle : DictationState
    data class Recording(val pushToTalk: Boolean, val edit: EditTarget.Kind? = null) : DictationState
    data class Processing(val canSend: Boolean = false) : DictationState
    data class Error(val message: String, val canRetry: Boolean, val needsSetup: Boolean = false) : DictationState
    data object SayAgain : DictationState
}
