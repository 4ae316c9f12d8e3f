package com.dalteria.utter.core

/**
 * One OpenAI-compatible provider setup: server, key and model for writing
 * (chat) and for hearing (speech-to-text).
 */
data class OpenAiSetup(
        val label: String,
        val chatBase: String,
        val chatKey: String,
        val chatModel: String,
        val sttBase: String,
        val sttKey: String,
        val sttModel: String,
) {
    /** Usable for writing (chat): needs a server and a model to send to. */
    val canWrite get() = chatBase.isNotBlank() && chatModel.isNotBlank()
    /** Usable for hearing (speech-to-text). */
    val canHear get() = sttBase.isNotBlank() && sttModel.isNotBlank()
}
