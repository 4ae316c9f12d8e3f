/*
 * Builds Gemini generateContent request bodies and turns upload replies, response bodies and HTTP
 * errors into typed values or GeminiException. buildBody assembles a system instruction, one user
 * turn with an optional audio part followed by the prompt text, and optional extras. parseResponse
 * keeps the non-thought text of the first candidate and splits prompt tokens into audio and other
 * tokens. errorFor classifies a failure by JSON error reasons and message text first, then by
 * status code, so the order of its checks decides which exception wins. The object holds no
 * mutable state.
 */
package com.dalteria.utter.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Pure request building and response parsing for the Gemini REST API.
 */
internal object GeminiProtocol {

    /**
     * Each name here becomes one safetySettings entry with threshold BLOCK_NONE, so adding a
     * category adds an entry.
     */
    private val SAFETY_CATEGORIES = listOf(
        "HARM_CATEGORY_HARASSMENT",
        "HARM_CATEGORY_HATE_SPEECH",
        "HARM_CATEGORY_SEXUALLY_EXPLICIT",
        "HARM_CATEGORY_DANGEROUS_CONTENT",
    )

    /**
     * A string passes only with one of the two prefixes, a length from 30 to 90 inclusive and no
     * whitespace; a 39-character key starting "AIza" passes, but the same key with a trailing
     * newline fails.
     */
    fun looksLikeKey(s: String): Boolean =
        (s.startsWith("AIza") || s.startsWith("AQ.")) && s.length in 30..90 && s.none { it.isWhitespace() }

    /**
     * Build the generateContent JSON body. When [withExtras] is false we drop
     * generationConfig.thinkingConfig, the top-level service_tier, and
     * safetySettings. If [fileUri] is non-null we reference an uploaded audio
     * file; otherwise we inline the audio bytes as base64 when there are any.
     */
    fun buildBody(
        system: String,
        userText: String,
        audioB64: String,
        mimeType: String,
        thinkingLevel: String?,
        withExtras: Boolean,
        priority: Boolean = false,
        fileUri: String? = null,
    ): String = buildJsonObject {
        putJsonObject("systemInstruction") {
            putJsonArray("parts") { addJsonObject { put("text", system) } }
        }
        putJsonArray("contents") {
            addJsonObject {
                put("role", "user")
                putJsonArray("parts") {
                    // fileUri wins over audioB64 when both are given; with a null fileUri and
                    // empty audioB64 no media part is added and the turn carries text only.
                    when {
                        fileUri != null -> addJsonObject {
                            putJsonObject("fileData") {
                                put("mimeType", mimeType)
                                put("fileUri", fileUri)
                            }
                        }
                        audioB64.isNotEmpty() -> addJsonObject {
                            putJsonObject("inlineData") {
                                put("mimeType", mimeType)
                                put("data", audioB64)
                            }
                        }
                    }
                    // The text part is always added, after any media part.
                    addJsonObject { put("text", userText) }
                }
            }
        }
        putJsonObject("generationConfig") {
            // The output cap is fixed at 8192 whether or not thinking is configured.
            put("maxOutputTokens", 8192)
            // thinkingConfig needs extras on and a non-null level; a null level omits it even when
            // extras are on.
            if (withExtras && thinkingLevel != null) {
                putJsonObject("thinkingConfig") { put("thinkingLevel", thinkingLevel) }
            }
        }
        // service_tier sits at the top level of the body.
        if (withExtras && priority) put("service_tier", "priority")
        // Relax the default harm-blocking so recordings of sensitive speech
        // aren't refused. Only sent when extras are enabled.
        if (withExtras) putJsonArray("safetySettings") {
            for (category in SAFETY_CATEGORIES) {
                addJsonObject {
                    put("category", category)
                    put("threshold", "BLOCK_NONE")
                }
            }
        }
    }.toString()

    /**
     * Upload response, accepting both the bare `{"name","uri","state"}` object and
     * one wrapped in `{"file": {...}}`.
     */
    data class GeminiFile(val name: String, val uri: String, val state: String)

    /**
     * Malformed or non-object JSON yields null instead of throwing; a missing name or uri returns
     * null from parseFile straight from inside the inline runCatching lambda, while a missing
     * state defaults to ACTIVE.
     */
    fun parseFile(body: String): GeminiFile? = runCatching {
        val root = Json.parseToJsonElement(body).jsonObject
        // A "file" member that is not an object falls back to reading the root.
        val obj = (root["file"] as? JsonObject) ?: root
        GeminiFile(
            name = obj["name"]?.jsonPrimitive?.contentOrNull ?: return null,
            uri = obj["uri"]?.jsonPrimitive?.contentOrNull ?: return null,
            state = obj["state"]?.jsonPrimitive?.contentOrNull ?: "ACTIVE",
        )
    }.getOrNull()

    /** Parse a successful generateContent response body. */
    @Throws(GeminiException::class)
    fun parseResponse(body: String, modelId: String): GeminiResult {
        val root = try {
            Json.parseToJsonElement(body).jsonObject
        } catch (e: Exception) {
            // Unparseable bodies are reported as retryable.
            throw GeminiException("Gemini sent back something unreadable. Tap to try again.", retryable = true)
        }

        // A non-empty blockReason throws a non-retryable error before any candidate is read.
        root.obj("promptFeedback")?.str("blockReason")?.let { block ->
            if (block.isNotEmpty()) {
                throw GeminiException("Gemini refused this recording ($block).", retryable = false)
            }
        }

        // Only the first candidate is used; with no candidates the text is empty and finishReason
        // is "".
        val candidate = root.arr("candidates")?.firstOrNull() as? JsonObject
        val finishReason = candidate?.str("finishReason") ?: ""

        // Join text across all parts, skipping thought summaries.
        val parts = candidate?.obj("content")?.arr("parts") ?: emptyList()
        // Parts flagged thought are dropped and parts without text add nothing, so text is the
        // concatenation of the answer parts in order.
        val text = parts.asSequence()
            .mapNotNull { it as? JsonObject }
            .filterNot { it.bool("thought") }
            .joinToString("") { it.str("text") ?: "" }

        // Blank text throws only when a finish reason other than STOP or MAX_TOKENS is given;
        // blank text with STOP, MAX_TOKENS or no reason is returned as an empty result.
        if (text.isBlank() && finishReason.isNotEmpty() &&
            finishReason != "STOP" && finishReason != "MAX_TOKENS"
        ) {
            throw GeminiException("Gemini stopped without text ($finishReason). Tap to try again.", retryable = true)
        }

        val usage = root.obj("usageMetadata")
        val audioTokens = usage?.arr("promptTokensDetails").orEmpty()
            .mapNotNull { it as? JsonObject }
            .filter { it.str("modality") == "AUDIO" }
            .sumOf { it.int("tokenCount") }
        val totalPrompt = usage?.int("promptTokenCount") ?: 0
        val candidateTokens = (usage?.int("candidatesTokenCount") ?: 0) +
            (usage?.int("thoughtsTokenCount") ?: 0)
        // With promptTokenCount 1200 and AUDIO entries summing to 900, other prompt tokens are
        // 300; if audio exceeds the total the remainder is clamped to 0. Thought tokens are
        // counted with the output tokens.
        val tokens = TokenUsage(audioTokens, (totalPrompt - audioTokens).coerceAtLeast(0), candidateTokens)
        // A missing or blank modelVersion falls back to the requested modelId.
        val servedModel = root.str("modelVersion").orEmpty().ifBlank { modelId }

        return GeminiResult(text, tokens, servedModel, finishReason)
    }

    /**
     * Map an HTTP error status + body to a friendly exception. Heuristic, so it
     * keys on the JSON error details and message as well as the status code.
     */
    fun errorFor(code: Int, body: String, modelId: String): GeminiException {
        // An unparseable body leaves error null, so message and details are empty and only the
        // status code drives the result.
        val error = try {
            Json.parseToJsonElement(body).jsonObject.obj("error")
        } catch (e: Exception) {
            null
        }
        val message = error?.str("message").orEmpty()
        val details = error?.arr("details").orEmpty().mapNotNull { it as? JsonObject }
        // Reasons are joined without separators so one contains check covers every detail.
        val reasons = details.joinToString("") { it.str("reason") ?: "" }

        // This check runs before the status checks, so a 400 carrying API_KEY_INVALID is reported
        // as a bad key rather than a generic rejection.
        if (reasons.contains("API_KEY_INVALID") || message.contains("API key not valid", true) ||
            message.contains("API key expired", true)
        ) {
            return GeminiException(
                "Gemini says the API key isn't valid. Copy it again from AI Studio into Utter.",
                retryable = false, badKey = true, httpCode = code,
            )
        }

        if (code == 400) {
            return GeminiException(
                "Gemini rejected the request: ${message.ifBlank { "bad request" }}",
                retryable = false, httpCode = code,
            )
        }
        if (code == 401 || code == 403) {
            return GeminiException(
                "Gemini won't accept this key: ${message.ifBlank { "permission denied" }}",
                retryable = false, httpCode = code,
            )
        }
        if (code == 404) {
            return GeminiException(
                "The model $modelId isn't available to your key. Pick another one in Settings.",
                retryable = false, tryOtherModel = true, httpCode = code,
            )
        }
        if (code == 429) {
            // Pull quota details from the violations to tell free-tier and
            // per-day limits apart.
            val violations = details.flatMap { it.arr("violations").orEmpty() }.mapNotNull { it as? JsonObject }
            val quota = violations.joinToString(" ") { (it.str("quotaId") ?: "") + " " + (it.str("quotaMetric") ?: "") }
            // The delay comes from the first detail with a retryDelay, else from a "retry in Ns"
            // phrase in the message, else 0; "retry in 51.46s" gives durationMs("51.46s") = 51460.
            // An unparseable retryDelay also falls through to the message.
            val retryMs = details.firstNotNullOfOrNull { it.str("retryDelay") }?.let(::durationMs)
                ?: RETRY_IN.find(message)?.let { durationMs("${it.groupValues[1]}s") } ?: 0L
            // Free-tier and per-day flags are set from quota ids and metrics, case-insensitively,
            // with the message as a further free-tier source.
            val freeTier = quota.contains("free_tier", true) || quota.contains("FreeTier", true) ||
                message.contains("free_tier", true)
            val perDay = quota.contains("PerDay", true)
            return GeminiException(
                "$modelId hit its rate limit (429). Wait a minute and tap to retry, " +
                    "or turn on billing for higher limits.",
                retryable = true, tryOtherModel = true, httpCode = code,
                retryAfterMs = retryMs, freeTier = freeTier, perDay = perDay,
            )
        }
        // Any 5xx is retryable and suggests another model; the server message is cut to 80
        // characters.
        if (code >= 500) {
            return GeminiException(
                "$modelId is busy right now ($code${ if (message.isNotBlank()) ": ${message.take(80)}" else "" }). Tap to try again.",
                retryable = true, tryOtherModel = true, httpCode = code,
            )
        }
        // Codes not matched above, such as 408 or 409, are retryable but do not suggest another
        // model.
        return GeminiException("$modelId error $code: $message", retryable = true, httpCode = code)
    }

    // Capture the provider's retry hint inside quota messages, e.g. "retry in 51.46s".
    private val RETRY_IN = Regex("retry in ([\\d.]+)\\s*s", RegexOption.IGNORE_CASE)

    /** Parse a protobuf-style duration string like "51s", "51.46s", or "0.5s" into ms. */
    private fun durationMs(d: String): Long? =
        d.trim().removeSuffix("s").toDoubleOrNull()?.takeIf { it >= 0 }?.let { (it * 1000).toLong() }
}
