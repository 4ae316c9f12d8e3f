package com.dalteria.utter.core

/**
 * Dictation per-run state: style, language, bullet marker, auto-send, rules and voice commands.
 */
data class WritingSetup(
    val style: Style = Style.CLEAN,
    /** Language code; empty by default. */
    val language: String = "",
    val bullet: String = "•",
    val autoSendSeconds: Int = 0,
    val rules: String = "",
    val commands: List<VoiceCommand> = emptyList()
)
