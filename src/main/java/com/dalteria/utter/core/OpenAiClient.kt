/*
 * Sends requests to an OpenAI-compatible HTTP server: a speech-to-text call with a multipart
 * upload, and a JSON chat call that writes from text. The public calls first start a shared clock,
 * which sets one deadline and clears the cancel flag. Every connection after that takes its
 * timeouts from the time left, and a request is refused outright once under two seconds remain.
 * The open connection is recorded so abort() can disconnect it from another thread. Errors become
 * GeminiException, and the retryable flag tells the caller whether to offer a retry.
 */
package com.dalteria.utter.core

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.util.UUID

/**
 * [AiClient] for any OpenAI-compatible server: speech-to-text through
 * `/audio/transcriptions`, writing through `/chat/completions`, all within one
 * shared time budget per request.
 */
class OpenAiClient(private val setup: OpenAiSetup) : AiClient {

    override val label: String get() = setup.label

    /**
     * Hears the recording with the speech-to-text model, then has the chat model
     * write from the transcript.
     */
    @Throws(GeminiException::class)
    override fun transcribe(
        system: String,
        userText: String,
        audio: ByteArray,
        mimeType: String,
        audioSeconds: Double,
        hint: String,
    ): GeminiResult {
        // Both calls in transcribe share this one budget, so a slow transcription leaves less time
        // for the chat call.
        startClock()
        if (!setup.canHear) throw notSetUp("Add a speech-to-text model for $label in Utter's settings.")
        if (!setup.canWrite) throw notSetUp("Add a model for $label to write with in Utter's settings.")

        // The speech cost comes from the recording length before anything is heard, so it is
        // charged even when the transcript is blank.
        val heardFor = OpenAiProtocol.sttCost(setup.sttModel, audioSeconds)
        val heard = hear(audio, mimeType, hint)
        // A blank transcript skips the chat call entirely, and the result names only the speech
        // model and carries only its cost.
        if (heard.isBlank()) {
            return GeminiResult("<<EMPTY>>", TokenUsage(), setup.sttModel, "STOP", costUsd = heardFor)
        }
        val written = write(Prompt.forTranscript(system), Prompt.withTranscript(userText, heard))
        // Both models took part, so both are named and both costs are added up.
        return written.copy(
            model = "${setup.sttModel} + ${written.model}",
            costUsd = heardFor + OpenAiProtocol.chatCost(setup.chatModel, written.usage),
        )
    }

    /** The text-only call: same chat path, no audio. */
    @Throws(GeminiException::class)
    override fun generate(system: String, userText: String): GeminiResult {
        startClock()
        if (!setup.canWrite) throw notSetUp("Add a model for $label to write with in Utter's settings.")
        val got = write(system, userText)
        return got.copy(costUsd = OpenAiProtocol.chatCost(setup.chatModel, got.usage))
    }

    /**
     * Asks the server which models it serves. Returns a problem to show, or null
     * when everything answered as expected.
     */
    override fun check(): String? {
        startClock()
        return try {
            val available = listModels(setup.chatBase, setup.chatKey)
            val wanted = setup.chatModel
            // A missing model is reported only when the server listed something and a model is
            // named. Getting a 20-id list without "x" shows its first 8 ids.
            if (available.isNotEmpty() && wanted.isNotBlank() && wanted !in available) {
                "Connected, but $label doesn't list \"$wanted\". It has: " +
                    available.take(8).joinToString(", ") + "…"
            } else {
                // The ear can live on another server with another key; check it too.
                val sttElsewhere = setup.sttBase != setup.chatBase
                // The second server is queried only when its base differs and speech is
                // configured, and only its status is checked, not whether it lists sttModel.
                if (!sttElsewhere || !setup.canHear) {
                    null
                } else {
                    listModels(setup.sttBase, setup.sttKey)
                    null
                }
            }
        } catch (e: GeminiException) {
            // Every failure from either listing, including cancellation or a spent budget, becomes
            // the message shown.
            e.message
        }
    }

    /** Every model id the server is currently serving, in the server's own order. */
    @Throws(GeminiException::class)
    fun listModels(base: String, key: String): List<String> {
        // deadline keeps its initial value only until a clock first starts, so after check() this
        // reuses the running budget instead of restarting it.
        if (deadline == Long.MAX_VALUE) startClock()
        val conn = open("$base/models", key, "GET")
        try {
            val (code, body) = read(conn)
            if (code !in 200..299) throw OpenAiProtocol.errorFor(code, body, "", label)
            return OpenAiProtocol.parseModels(body)
        } catch (e: IOException) {
            throw unreachable(base, e)
        } finally {
            done(conn)
        }
    }

    // MARK: the two calls

    private fun hear(audio: ByteArray, mimeType: String, hint: String): String {
        // The boundary is random, so it is unlikely to appear inside the audio bytes.
        val boundary = "utter-${UUID.randomUUID().toString().replace("-", "")}"
        val body = ByteArrayOutputStream()
        body.field(boundary, "model", setup.sttModel)
        body.field(boundary, "response_format", "json")
        if (hint.isNotBlank()) body.field(boundary, "prompt", hint.take(800))

        // The checks run in order, so "audio/mp4" gives "m4a", while an unmatched type such as
        // "audio/mpeg" falls back to "wav".
        val ext = when {
            mimeType.contains("wav") -> "wav"
            mimeType.contains("ogg") -> "ogg"
            mimeType.contains("mp4") || mimeType.contains("m4a") -> "m4a"
            mimeType.contains("aac") -> "aac"
            mimeType.contains("webm") -> "webm"
            else -> "wav"
        }
        body.write(
            ("--$boundary\r\nContent-Disposition: form-data; name=\"file\"; " +
                "filename=\"recording.$ext\"\r\nContent-Type: $mimeType\r\n\r\n")
                .toByteArray(Charsets.UTF_8),
        )
        body.write(audio)
        // The closing delimiter ends with "--", marking the last part of the multipart body.
        body.write("\r\n--$boundary--\r\n".toByteArray(Charsets.UTF_8))

        val conn = open("${setup.sttBase}/audio/transcriptions", setup.sttKey, "POST")
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        try {
            // The whole multipart body is built in memory and then written in one go.
            conn.outputStream.use { it.write(body.toByteArray()) }
            val (code, response) = read(conn)
            if (code !in 200..299) {
                throw OpenAiProtocol.errorFor(code, response, setup.sttModel, label)
            }
            return OpenAiProtocol.parseTranscription(response, label)
        } catch (e: SocketTimeoutException) {
            throw GeminiException(
                "$label took too long to hear the recording. Tap to try again.",
                retryable = true,
            )
        } catch (e: IOException) {
            throw unreachable(setup.sttBase, e)
        } finally {
            done(conn)
        }
    }

    /**
     * Each text part is written as a boundary line, a disposition header, a blank line, the value
     * and then CRLF.
     */
    private fun ByteArrayOutputStream.field(boundary: String, name: String, value: String) {
        write(
            ("--$boundary\r\nContent-Disposition: form-data; name=\"$name\"\r\n\r\n" +
                "$value\r\n").toByteArray(Charsets.UTF_8),
        )
    }

    private fun write(system: String, user: String): GeminiResult {
        val conn = open("${setup.chatBase}/chat/completions", setup.chatKey, "POST")
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        try {
            conn.outputStream.use { out ->
                out.write(
                    OpenAiProtocol.chatBody(setup.chatModel, system, user).toByteArray(Charsets.UTF_8),
                )
            }
            val (code, body) = read(conn)
            if (code !in 200..299) throw OpenAiProtocol.errorFor(code, body, setup.chatModel, label)
            return OpenAiProtocol.parseChat(body, setup.chatModel, label)
        } catch (e: SocketTimeoutException) {
            throw GeminiException(
                "$label took too long to answer. Tap to try again.", retryable = true,
            )
        } catch (e: IOException) {
            throw unreachable(setup.chatBase, e)
        } finally {
            done(conn)
        }
    }

    // MARK: plumbing

    @Volatile private var current: HttpURLConnection? = null
    /**
     * These fields are volatile because abort() runs on another thread while a request is blocked.
     */
    @Volatile private var aborted = false
    private var deadline: Long = Long.MAX_VALUE

    override fun abort() {
        aborted = true
        // Disconnecting makes the blocked read throw an IOException, and unreachable() then
        // reports "Cancelled." because the abort flag is already set.
        current?.disconnect()
    }

    private fun startClock() {
        aborted = false
        // The budget converts to 90,000 ms × 1,000,000 = 9×10^10 ns from now.
        deadline = System.nanoTime() + TOTAL_BUDGET_MS * 1_000_000L
    }

    private fun open(url: String, key: String, method: String): HttpURLConnection {
        // This check runs before every connection, so an abort between the hearing and writing
        // calls stops the second one.
        if (aborted) throw GeminiException("Cancelled.", retryable = false)
        // With 85 s left, the connect timeout is 10,000 ms and the read timeout is 85,000 ms.
        val left = (deadline - System.nanoTime()) / 1_000_000L
        if (left < 2_000L) {
            throw GeminiException(
                "$label is taking too long right now. Tap to try again.", retryable = true,
            )
        }
        return (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            // Connecting gets at most ten seconds of what is left of the budget.
            connectTimeout = minOf(10_000L, left).toInt()
            // The read timeout applies to each blocking read, not to the response as a whole.
            readTimeout = left.toInt()
            doOutput = method == "POST"
            if (key.isNotBlank()) setRequestProperty("Authorization", "Bearer $key")
            setRequestProperty("Accept", "application/json")
            // The connection is recorded so abort() can reach it, and done() clears it again.
            current = this
        }
    }

    private fun read(conn: HttpURLConnection): Pair<Int, String> {
        val code = conn.responseCode
        // errorStream can be null, in which case the body becomes an empty string.
        val body = (if (code in 200..299) conn.inputStream else conn.errorStream)
            ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
            .orEmpty()
        return code to body
    }

    private fun done(conn: HttpURLConnection) {
        current = null
        conn.disconnect()
    }

    private fun notSetUp(message: String) =
        GeminiException(message, retryable = false)

    private fun unreachable(base: String, e: IOException): GeminiException {
        if (aborted) return GeminiException("Cancelled.", retryable = false)
        // Loopback and private-network addresses point at the user's own server, so name it.
        val local = base.contains("localhost") ||
            base.contains("127.0.0.1") ||
            base.contains(Regex("""//(10|192\.168|172\.(1[6-9]|2\d|3[01]))\."""))
        return GeminiException(
            if (local) "Couldn't reach $label at $base. Is it running?"
            else "Couldn't reach $label. Check your connection, then tap to try again.",
            retryable = true,
        )
    }

    companion object {
        /**
         * The budget is the total for one public call and every request inside it, not for each
         * request separately.
         */
        const val TOTAL_BUDGET_MS = 90_000L
    }
}
