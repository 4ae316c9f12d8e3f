/*
 * Shapes chat-completion requests as JSON and turns provider responses into results, transcripts,
 * model lists, user-facing GeminiException errors and cost estimates. Parsing of chat and
 * transcription bodies goes through parse, which turns unreadable JSON into an exception. errorFor
 * maps the HTTP status plus the error body. The cost functions look up prices in fixed tables by
 * longest model-name prefix. The object holds no mutable state.
 */
package com.dalteria.utter.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** Wire format for the OpenAI chat-completions and transcription protocols. Pure shaping, no I/O. */
object OpenAiProtocol {

    /**
     * Messages go system first, then user; stream is false so the whole reply arrives as one body
     * for parseChat.
     */
    fun chatBody(model: String, system: String, user: String): String = buildJsonObject {
        put("model", model)
        putJsonArray("messages") {
            addJsonObject { put("role", "system"); put("content", system) }
            addJsonObject { put("role", "user"); put("content", user) }
        }
        put("stream", false)
    }.toString()

    /**
     * (?s) lets the dot cross newlines, and the lazy .*? removes each block separately without
     * swallowing text between two blocks.
     */
    private val THINK = Regex("(?s)<think>.*?</think>")

    /** Strip <think> reasoning blocks from the content string. */
    fun stripThinking(text: String): String = text.replace(THINK, "").trim()

    fun parseChat(body: String, model: String, label: String): GeminiResult {
        val root = parse(body, label)
        // Only the first choice is read; a missing or non-object entry gives empty output rather
        // than an exception.
        val choice = root.arr("choices")?.firstOrNull() as? JsonObject
        val message = choice?.obj("message")
        val output = message?.str("content").orEmpty()
        val finish = choice?.str("finish_reason").orEmpty()

        // A refusal comes back with empty content and a refusal field; report it
        // instead of returning nothing.
        if (output.isBlank() && message != null) {
            val refusal = message.str("refusal")
            if (!refusal.isNullOrBlank()) {
                throw GeminiException("$label refused to write this one. Tap to try again.", false)
            }
        }

        val u = root.obj("usage")
        // When the usage object is missing, both counts fall back to 0, and chatCost then yields
        // 0.
        val usage = TokenUsage(
            0,
            u?.int("prompt_tokens") ?: 0,
            u?.int("completion_tokens") ?: 0,
        )
        // The model name reported by the response wins; a blank or absent one falls back to the
        // requested model.
        return GeminiResult(stripThinking(output), usage,
            root.str("model").orEmpty().ifBlank { model },
            finish)
    }

    /** Transcription responds with {"text": "..."} in the json response format. */
    fun parseTranscription(body: String, label: String): String {
        val root = parse(body, label)
        return root.str("text").orEmpty().trim()
    }

    /** All model ids, sorted. Empty on error. */
    fun parseModels(body: String): List<String> = runCatching {
        // Entries that are not objects or lack an id are dropped; any parse failure gives an empty
        // list.
        Json.parseToJsonElement(body).jsonObject.arr("data")
            ?.mapNotNull { (it as? JsonObject)?.str("id") }
            ?.sorted()
            ?: emptyList()
    }.getOrDefault(emptyList())

    /**
     * A body that is not JSON, or JSON whose top level is not an object, both end up here.
     */
    private fun parse(body: String, label: String): JsonObject = try {
        Json.parseToJsonElement(body).jsonObject
    } catch (_: Exception) {
        throw GeminiException("$label sent back something unreadable. Tap to try again.", true)
    }

    fun errorFor(code: Int, body: String, model: String, label: String): GeminiException {
        // The error details may sit under "error" or at the top level; when "error" is a plain
        // string, that string becomes the message, and a non-JSON body leaves the message empty.
        val err = runCatching { Json.parseToJsonElement(body).jsonObject }.getOrNull()
        val msgObj = err?.obj("error") ?: err
        val message = msgObj?.str("message") ?: (msgObj?.get("error") as? JsonPrimitive)?.content ?: ""
        val type = msgObj?.str("type").orEmpty()
        val errorCode = msgObj?.str("code").orEmpty()
        val combined = "$type $errorCode"
        return when {
            code == 401 -> GeminiException(
                "$label says the API key isn't valid. Copy it again into Utter.",
                false, false, code, true,
            )
            // && binds tighter than ||, so both halves require 429; quota wording in the type,
            // code or message marks exhausted credit, and any other 429 is a rate limit.
            code == 429 && combined.contains("insufficient_quota") || (code == 429 && message.contains("quota", true)) -> GeminiException(
                "$label says this key has no credit left. Add billing on its website, then try again.",
                false, false, code,
            )
            code == 429 -> GeminiException(
                "$label hit its rate limit. Wait a moment and tap to try again.",
                true, false, code,
            )
            // Besides 404, a 400 whose message contains "model" and "not" (any case), such as
            // "model not found", counts as a missing model.
            code == 404 || (message.contains("model", true) && message.contains("not", true) && code == 400) -> GeminiException(
                "$label doesn't have the model \"$model\". Pick another in Utter's settings.",
                false, false, code,
            )
            code == 403 -> GeminiException(
                "$label won't accept this key: ${message.ifBlank { "permission denied" }}",
                false, false, code,
            )
            // Anything not matched falls to the last branch, which passes code != 400 as its
            // second argument and cuts the message to 160 characters.
            code >= 500 -> GeminiException(
                "$label is busy right now ($code). Tap to try again.",
                true, false, code,
            )
            else -> GeminiException(
                "$label error $code: ${message.ifBlank { "request rejected" }.take(160)}",
                code != 400, false, code,
            )
        }
    }

    // (input, output) prices per million tokens, matched by longest model-name prefix.
    private val chatRates = mapOf(
        "gpt-4.1-nano" to (0.10 to 0.40),
        "gpt-4.1-mini" to (0.40 to 1.60),
        "gpt-4.1" to (2.00 to 8.00),
        "gpt-4o-mini" to (0.15 to 0.60),
        "gpt-4o" to (2.50 to 10.00),
        "gpt-5-nano" to (0.05 to 0.40),
        "gpt-5-mini" to (0.25 to 2.00),
    )

    // Transcription price per minute of audio, matched by longest model-name prefix.
    private val sttPerMinute = mapOf(
        "gpt-4o-mini-transcribe" to 0.003,
        "gpt-4o-transcribe" to 0.006,
        "whisper-1" to 0.006,
        "whisper-large-v3-turbo" to 0.0006666666666666666,
        "whisper-large-v3" to 0.00185,
    )

    /**
     * For "gpt-4.1-mini-x", both "gpt-4.1" and "gpt-4.1-mini" match; the longer key wins, so map
     * order does not matter.
     */
    private fun <V> longestPrefix(table: Map<String, V>, model: String): V? =
        table.entries.filter { model.startsWith(it.key) }.maxByOrNull { it.key.length }?.value

    fun chatCost(model: String, u: TokenUsage): Double {
        val rates = longestPrefix(chatRates, model)
            ?: return 0.0
        // Example: gpt-4.1-mini with 1000 input and 500 output tokens gives (400 + 800) / 1e6 =
        // 0.0012.
        return (u.textInputTokens * rates.first + u.outputTokens * rates.second) / 1_000_000
    }

    /**
     * Example: 90 s on gpt-4o-mini-transcribe gives 0.003 × 90 / 60 = 0.0045; unknown models cost
     * 0.
     */
    fun sttCost(model: String, seconds: Double): Double =
        (longestPrefix(sttPerMinute, model) ?: 0.0) * seconds / 60
}
