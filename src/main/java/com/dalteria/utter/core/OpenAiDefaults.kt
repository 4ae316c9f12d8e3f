package com.dalteria.utter.core

/**
 * Defaults for OpenAI-compatible providers: a custom endpoint plus explicit model names,
 * with presets for a few common providers.
 */
object OpenAiDefaults {
    const val BASE = "https://api.openai.com/v1"
    const val CHAT_MODEL = "gpt-4.1-mini"
    const val STT_MODEL = "gpt-4o-mini-transcribe"
    const val KEYS_URL = "https://platform.openai.com/api-keys"

    /**
     * An empty chatModel or sttModel means the preset names no model; among these presets, only
     * Groq sets a transcription model.
     */
    data class Preset(
        val name: String,
        val base: String,
        val chatModel: String,
        val needsKey: Boolean,
        val sttModel: String = ""
    )

    // Local runtimes first (no key needed), then the cloud providers.
    val PRESETS = listOf(
        Preset("Ollama", "http://localhost:11434/v1", "llama3.1:8b", false),
        Preset("LM Studio", "http://localhost:1234/v1", "", false),
        Preset("Groq", "https://api.groq.com/openai/v1", "llama-3.3-70b-versatile", true, "whisper-large-v3-turbo"),
        Preset("OpenRouter", "https://openrouter.ai/api/v1", "meta-llama/llama-3.3-70b-instruct", true),
    )

    // Key shape sanity check: "sk-" prefix, at least 20 chars, no whitespace
    fun looksLikeKey(s: String): Boolean = s.startsWith("sk-") && s.length >= 20 && s.none { it.isWhitespace() }
}
