/*
 * Adapts a GeminiClient to the AiClient interface by forwarding each transcribe or generate call
 * with the selected model plus its fallback. The fallback defaults to whatever Models.fallbackFor
 * returns for the primary id and may be null.
 */
package com.dalteria.utter.core

import java.io.IOException

/** [AiClient] backed by Gemini. [primary] is the selected model; [fallback] is handed to the
 *  client alongside it. */
class GeminiAi(
    private val client: GeminiClient,
    private val primary: ModelOption,
    private val fallback: ModelOption? = Models.fallbackFor(primary.id),
) : AiClient {
    override val label: String = "Gemini"

    @Throws(GeminiException::class, IOException::class, InterruptedException::class)
    override fun transcribe(
        system: String, userText: String, audio: ByteArray, mimeType: String,
        audioSeconds: Double, hint: String,
    ): GeminiResult = client.transcribe(primary, fallback, system, userText, audio, mimeType, audioSeconds)

    @Throws(GeminiException::class, IOException::class, InterruptedException::class)
    override fun generate(system: String, userText: String): GeminiResult =
        client.generate(primary, fallback, system, userText)

    override fun abort() {
        client.abort()
    }

    /**
     * The key check uses only the primary model's id; the fallback plays no part in it.
     */
    override fun check(): String? = client.checkKey(primary.id)
}
