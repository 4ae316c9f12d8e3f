/*
 * Checks the pure rules behind the AI clients without an Android runner. It covers how Gemini and
 * OpenAI errors and responses are read, how rate limits pause models and pick the error to give up
 * with, how model output is cleaned, what prompts contain, how costs are figured, and how custom
 * server setups are normalized.
 */
package com.dalteria.utter.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class AiRulesTest {
    @Test
    fun geminiErrorsMapToWhatTheClientActsOn() {
        // errorFor takes the status, the body and the model; an invalid-key reason marks the key
        // bad and not worth retrying, and keeps the status.
        val badKey = GeminiProtocol.errorFor(400, """{"error":{"details":[{"reason":"API_KEY_INVALID"}]}}""", "m")
        assertTrue(badKey.badKey && !badKey.retryable && badKey.httpCode == 400)
        val quota = GeminiProtocol.errorFor(
            429,
            """{"error":{"message":"Quota exceeded","details":[{"violations":[{"quotaId":"GenerateRequestsPerDayPerProjectPerModel-FreeTier"}]},{"retryDelay":"51.46s"}]}}""",
            "m",
        )
        assertTrue(quota.tryOtherModel && quota.freeTier && quota.perDay && quota.retryable)
        // The retryDelay of "51.46s" becomes 51.46 × 1000 = 51460 ms; with no structured delay,
        // the "retry in 2s" wording in the message gives 2000 ms.
        assertEquals(51_460L, quota.retryAfterMs)
        assertEquals(2_000L, GeminiProtocol.errorFor(429, """{"error":{"message":"Please retry in 2s."}}""", "m").retryAfterMs)
        assertTrue(GeminiProtocol.errorFor(404, "", "m").tryOtherModel)
        // A body that is not JSON still yields an error: a 503 moves to the other model and may be
        // retried, while a 403 does not move on.
        assertTrue(GeminiProtocol.errorFor(503, "not json", "m").let { it.tryOtherModel && it.retryable })
        assertFalse(GeminiProtocol.errorFor(403, "", "m").tryOtherModel)
    }

    @Test
    fun geminiResponsesSkipThoughtsSplitAudioTokensAndRefuseBlocks() {
        val r = GeminiProtocol.parseResponse(
            """{"candidates":[{"content":{"parts":[{"text":"plan","thought":true},{"text":"Hi "},{"text":"there"}]},"finishReason":"STOP"}],
               "usageMetadata":{"promptTokenCount":1200,"candidatesTokenCount":10,"thoughtsTokenCount":5,
               "promptTokensDetails":[{"modality":"AUDIO","tokenCount":1000},{"modality":"TEXT","tokenCount":200}]}}""",
            "gemini-x",
        )
        assertEquals("Hi there", r.text)
        // Audio and text input come from the per-modality details, 1000 and 200; output is 10
        // candidate plus 5 thought tokens, giving 15.
        assertEquals(TokenUsage(1000, 200, 15), r.usage)
        assertEquals("gemini-x", r.model)
        // A prompt block or a SAFETY finish throws, while a MAX_TOKENS finish with no parts
        // returns empty text.
        assertThrows(GeminiException::class.java) { GeminiProtocol.parseResponse("""{"promptFeedback":{"blockReason":"SAFETY"}}""", "m") }
        assertThrows(GeminiException::class.java) {
            GeminiProtocol.parseResponse("""{"candidates":[{"finishReason":"SAFETY"}]}""", "m")
        }
        assertEquals("", GeminiProtocol.parseResponse("""{"candidates":[{"finishReason":"MAX_TOKENS"}]}""", "m").text)
        assertEquals("files/a", GeminiProtocol.parseFile("""{"file":{"name":"files/a","uri":"u"}}""")?.name)
    }

    @Test
    fun openAiErrorsTellNoCreditFromARateLimitAndThinkingIsStripped() {
        val noCredit = OpenAiProtocol.errorFor(429, """{"error":{"message":"x","code":"insufficient_quota"}}""", "m", "L")
        assertFalse(noCredit.retryable)
        assertTrue(OpenAiProtocol.errorFor(429, "{}", "m", "L").retryable)
        assertTrue(OpenAiProtocol.errorFor(401, "", "m", "L").badKey)
        assertTrue(OpenAiProtocol.errorFor(400, """{"error":{"message":"model not found"}}""", "m", "L").message!!.contains("\"m\""))
        val chat = OpenAiProtocol.parseChat(
            """{"choices":[{"message":{"content":"<think>hm</think> Done."},"finish_reason":"stop"}],"usage":{"prompt_tokens":1000,"completion_tokens":500}}""",
            "gpt-4.1-mini", "L",
        )
        // The think block is removed along with the space after it.
        assertEquals("Done.", chat.text)
        assertEquals(0.0012, OpenAiProtocol.chatCost(chat.model, chat.usage), 1e-12)
        assertEquals(0.0045, OpenAiProtocol.sttCost("gpt-4o-mini-transcribe", 90.0), 1e-12)
    }

    @Test
    fun rateLimitsPauseEachModelAndGiveUpWithTheEarliestReturn() {
        val limits = RateLimits()
        val perMinute = GeminiException("x", true, tryOtherModel = true, httpCode = 429, retryAfterMs = 600_000, freeTier = true)
        limits.note("k", "a", perMinute, 0)
        limits.note("k", "b", GeminiException("x", true, httpCode = 429), 0)
        // note takes key, model, error and the current time; the 600000 ms delay asked for is
        // capped at MAX_PAUSE_MS.
        assertEquals(RateLimits.MAX_PAUSE_MS, limits.waitMs("k", "a", 0))
        assertEquals(0L, limits.waitMs("other", "a", 0))
        val out = limits.giveUp("k", listOf(perMinute), listOf("a", "b"), 0)
        // Model a is held for the cap, while b's error carried no delay; the give-up error reports
        // DEFAULT_PAUSE_MS, the earlier return, and its message names the free tier and "in 15
        // seconds".
        assertEquals(RateLimits.DEFAULT_PAUSE_MS, out.retryAfterMs)
        assertTrue(out.freeTier && !out.perDay)
        assertTrue(out.message!!.contains("free tier") && out.message!!.contains("in 15 seconds"))

        limits.note("k", "a", GeminiException("x", true, httpCode = 429, perDay = true), 0)
        limits.note("k", "b", GeminiException("x", true, httpCode = 429, perDay = true), 0)
        assertEquals(RateLimits.PER_DAY_PAUSE_MS, limits.waitMs("k", "a", 0))
        // Once both models are marked per-day, waitMs gives PER_DAY_PAUSE_MS, and the give-up
        // error is per-day even though the list passed only holds the per-minute error.
        assertTrue(limits.giveUp("k", listOf(perMinute), listOf("a", "b"), 0).perDay)

        val busy = limits.giveUp("k", listOf(GeminiException("x", true, httpCode = 503), perMinute), listOf("a"), 0)
        // A 503 among the errors wins over the 429: the message says Gemini is overloaded and the
        // code is 503.
        assertTrue(busy.message!!.startsWith("Gemini is overloaded") && busy.httpCode == 503)
        val missing = GeminiException("gone", false, httpCode = 404)
        assertEquals(missing, limits.giveUp("k", listOf(perMinute, missing), listOf("a"), 0))
        assertEquals("in a minute", RateLimits.inTime(60_000))
        // Any part of a minute past the first rounds up, so 61000 ms reads "in 2 minutes".
        assertEquals("in 2 minutes", RateLimits.inTime(61_000))
    }

    @Test
    fun outputCleanerStripsModelChatterAndFillers() {
        assertEquals("", OutputCleaner.clean("  <<EMPTY>> ", "•"))
        // Code fences and the lead-in line are dropped, bold marks are stripped, and both "-" and
        // "*" bullets become the chosen "•".
        assertEquals("• milk\n• eggs", OutputCleaner.clean("```\nHere's the transcript:\n- **milk**\n* eggs\n```", "•"))
        assertEquals("So we go. Then fine.", OutputCleaner.clean("Uh, so we go. Then, uhm, fine.", "•"))
        assertEquals("Hi there", OutputCleaner.clean("\"Hi there\"", "•"))
        assertEquals("a\n\nb", OutputCleaner.clean("a  \n\n\n\nb", "-"))
        // The hyphen is a chosen bullet too: the model's asterisks become hyphens.
        assertEquals("- milk\n- eggs", OutputCleaner.clean("* milk\n* eggs", "-"))
    }

    @Test
    fun promptsCarryTheChoicesAndTheTranscript() {
        // The second command has a blank trigger, so it and its action text are left out of the
        // prompt.
        val cmd = listOf(VoiceCommand("sign off", "Add Cheers"), VoiceCommand(" ", "Zzqx"))
        val sys = Prompt.system(Style.VERBATIM, "-", "German", listOf(Term("Dalteria")), commands = cmd)
        assertTrue(sys.contains("Translate what they say into natural German"))
        assertTrue(sys.contains("Keep their exact words"))
        assertTrue(sys.contains("\"sign off\"") && !sys.contains("Zzqx"))
        assertTrue(sys.contains("Dalteria"))
        assertTrue(Prompt.forTranscript(sys).startsWith("INPUT:") && Prompt.forTranscript(sys).endsWith(sys))
        assertTrue(Prompt.withTranscript("ctx", "hello").endsWith("<<<\nhello\n>>>"))
        val fix = Prompt.fix(Style.CLEAN, "•", "", emptyList(), rules = "Use British spelling")
        assertTrue(fix.contains("Keep it in the language it is written in") && fix.contains("Use British spelling"))
    }

    @Test
    fun costsFollowTheRatesTierAndReportedFigure() {
        val u = TokenUsage(audioInputTokens = 1000)
        // 1000 audio tokens cost 0.001 on flash and 0.0003 on flash-lite, which is still matched
        // with a "models/" prefix and a suffix.
        assertEquals(0.001, Pricing.cost("gemini-2.5-flash", u), 1e-12)
        assertEquals(0.0003, Pricing.cost("models/gemini-2.5-flash-lite-x", u), 1e-12)
        assertEquals(Pricing.rateFor("gemini-3.8-flash"), Pricing.rateFor("unknown"))
        // The priority tier raises 0.001 to 0.0018, 1.8 times as much; a reported cost, even 0.0,
        // replaces the computed one.
        assertEquals(0.0018, GeminiResult("", u, "gemini-2.5-flash", "STOP", serviceTier = "priority").cost(), 1e-12)
        assertEquals(0.0, GeminiResult("", u, "gemini-2.5-flash", "STOP", costUsd = 0.0).cost(), 0.0)
        assertEquals(ModelUsage(2, 3, 4, 5, 1.5), ModelUsage(1, 1, 2, 2, 1.0) + ModelUsage(1, 2, 2, 3, 0.5))
        // Punctuation-only tokens "-" and "!" are not counted, so Hi, there and 42 make 3.
        assertEquals(3, countWords("Hi, - there 42 !"))
    }

    @Test
    fun customServerSetupsNormalizeAndShareTheKey() {
        val s = AiSetups.custom("localhost:11434/", "k", "llama", "", "", "whisper")
        assertEquals("http://localhost:11434/v1", s.chatBase)
        assertEquals(s.chatBase, s.sttBase)
        assertEquals("k", s.sttKey)
        assertEquals("Ollama", s.label)
        assertTrue(s.canWrite && s.canHear)
        assertEquals("https://api.groq.com/openai/v1", AiSetups.normalize("api.groq.com/openai/v1"))
        // When the transcription base differs from the chat base, the chat key is not shared and
        // stays empty.
        assertEquals("", AiSetups.custom("a.com", "k", "m", "b.com", "", "w").sttKey)
    }
}
