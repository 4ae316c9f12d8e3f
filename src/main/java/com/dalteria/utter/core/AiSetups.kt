package com.dalteria.utter.core

/** Builds the [OpenAiSetup] for each provider choice. */
object AiSetups {
  fun openAi(key: String, chatModel: String, sttModel: String) = OpenAiSetup(
    label = "ChatGPT",
    chatBase = "https://api.openai.com/v1",
    chatKey = key.trim(),
    chatModel = chatModel.trim().ifBlank { "gpt-4.1-mini" },
    sttBase = "https://api.openai.com/v1",
    sttKey = key.trim(),
    sttModel = sttModel.trim().ifBlank { "gpt-4o-mini-transcribe" },
  )

  fun custom(
    base: String,
    key: String,
    chatModel: String,
    sttBase: String,
    sttKey: String,
    sttModel: String,
  ): OpenAiSetup {
    val b = normalize(base)
    // A blank STT base means speech goes to the same server as chat.
    val sb = normalize(sttBase).ifBlank { b }
    return OpenAiSetup(
      label = labelFor(b),
      chatBase = b,
      chatKey = key.trim(),
      chatModel = chatModel.trim(),
      sttBase = sb,
      // Reuse the main key for STT when they didn't give a separate one (same gateway case).
      sttKey = sttKey.trim().ifBlank { if (sb == b) key.trim() else "" },
      sttModel = sttModel.trim(),
    )
  }

  /** Accept any spelling a user would paste and return a canonical OpenAI base. */
  fun normalize(base: String): String {
    // Trailing slashes go first so "host:1234/" still counts as a bare origin below.
    var b = base.trim().trimEnd('/')
    if (b.isEmpty()) return ""
    if (!b.startsWith("http://") && !b.startsWith("https://")) {
      val local = b.startsWith("localhost") || b.startsWith("127.") || b.startsWith("192.168.") || b.startsWith("10.")
      b = (if (local) "http://" else "https://") + b
    }
    // Bare origins on the usual local gateway ports get /v1 appended; any other URL is kept.
    if (Regex("^https?://[^/]+$").matches(b) &&
      (b.endsWith(":11434") || b.endsWith(":1234") || b.endsWith(":8080"))
    ) b += "/v1"
    return b
  }

  /**
   * The first match wins, so port checks take precedence over host names.
   */
  fun labelFor(base: String): String = when {
    base.contains(":11434") -> "Ollama"
    base.contains(":1234") -> "LM Studio"
    base.contains("groq.com") -> "Groq"
    base.contains("openrouter.ai") -> "OpenRouter"
    base.contains("api.openai.com") -> "ChatGPT"
    else -> "Your AI"
  }
}
