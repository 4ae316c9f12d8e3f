/*
 * Lists the selectable AI backends, each with a lookup key, a display label and a short
 * description.
 */
package com.dalteria.utter.core

enum class AiProvider(val key: String, val label: String, val blurb: String) {
  GEMINI("gemini", "Gemini", "Google's AI. Free key, hears your recording directly. Recommended."),
  OPENAI(
    "openai", "ChatGPT (OpenAI)",
    "Your OpenAI API key. Needs billing on; a ChatGPT subscription isn't an API key.",
  ),
  CUSTOM("custom", "Your own / other", "Any OpenAI-compatible server: Ollama, LM Studio, llama.cpp, Groq, OpenRouter…"),
  ;

  companion object {
    /**
     * Null or unmatched keys, for example from("x"), fall back to GEMINI.
     */
    fun from(key: String?): AiProvider = entries.firstOrNull { it.key == key } ?: GEMINI
  }
}
