package com.dalteria.utter.core

/**
 * The setting keys sync may upload and write back. AI settings are included only
 * when asked for.
 */
object SyncKeys {

    /** How long a removal is remembered: 180 days. */
    const val TOMBSTONE_MS = 180L * 24 * 3600 * 1000

    /** General settings, always synced. */
    val GENERAL = listOf(
        "style", "output_language", "bullet",
        "auto_send_s", "spend_cap", "read_aloud", "read_speed", "history_days",
        "my_rules", "my_commands", "profile_name", "profiles",
    )

    /** AI provider settings, synced only when opted in. */
    val AI = listOf("ai_provider", "api_key", "model", "priority") +
        "openai_key openai_chat_model openai_stt_model custom_base custom_key custom_chat_model custom_stt_base custom_stt_key custom_stt_model".split(" ")

    /**
     * With includeAi false, no AI setting, including the API keys, is in the list.
     */
    fun allowed(includeAi: Boolean): List<String> = if (includeAi) GENERAL + AI else GENERAL
}
