/*
 * Runs the AI clients against a local stub server. Helpers build a 1.1 second WAV and point the
 * app's settings at the stub, either as a custom server or as Gemini through an endpoint override.
 * Tests then transcribe, generate, check keys, drive the text-fix activity and apply synced
 * settings. Each test sets its provider first, because aiClient() follows whatever the settings
 * hold when it is called.
 */
package com.dalteria.utter.core

import android.app.Activity
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dalteria.utter.UtterApp
import com.dalteria.utter.ui.FixTextActivity
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubs.AiStub
import stubs.StubServer

@RunWith(AndroidJUnit4::class)
class AiClientsTest {
    /**
     * JUnit makes a new instance for each test, so each test starts its own server, and base uses
     * whatever port that server was given.
     */
    private val server = StubServer.start()
    private val base = "http://127.0.0.1:${server.address.port}"
    private val app = UtterApp.from(ApplicationProvider.getApplicationContext())
    private val settings = app.settings

    @After
    fun stop() = server.stop(0)

    /** 16 kHz mono 16-bit WAV: a 0.3 s tone, 0.3 s of silence, a 0.5 s tone. */
    private fun wav(): ByteArray {
        val pcm = ByteArrayOutputStream()
        // The three entries give 0.3, 0.3 and 0.5 s × 16000 = 4800, 4800 and 8000 samples, 17600
        // in all; the 0 Hz entry yields sin(0) = 0 throughout, hence silence.
        for ((hz, sec) in listOf(440.0 to 0.3, 0.0 to 0.3, 440.0 to 0.5)) repeat((sec * 16000).toInt()) { i ->
            val v = (sin(2 * PI * hz * i / 16000) * 16000).toInt()
            // Each sample is written low byte first, the 16-bit little-endian order the header
            // declares.
            pcm.write(v and 0xFF); pcm.write(v shr 8 and 0xFF)
        }
        // The 44-byte header gives a chunk size of 36 + 35200 data bytes, PCM format 1, one
        // channel, 16000 Hz, 32000 bytes per second, and 2-byte frames of 16 bits.
        return ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + pcm.size()).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(16000).putInt(32000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(pcm.size()).array() + pcm.toByteArray()
    }

    private fun useCustom() {
        settings.aiProvider = AiProvider.CUSTOM
        settings.customBase = "$base/v1"
        settings.customKey = AiStub.KEY
        settings.customChatModel = "gpt-4.1-mini"
        settings.customSttModel = "gpt-4o-mini-transcribe"
    }

    private fun useGemini(key: String = AiStub.KEY) {
        settings.aiProvider = AiProvider.GEMINI
        settings.apiKey = key
        settings.endpointOverride = "$base/v1beta"
    }

    private fun system() = Prompt.system(Style.CLEAN, "•", "", emptyList())

    @Test
    fun customServerHearsTheRecordingThenPolishesIt() {
        useCustom()
        assertTrue(settings.onlineAiReady)
        val r = settings.aiClient().transcribe(system(), Prompt.user(null), wav(), "audio/wav", 1.1)
        assertEquals("Three five.", r.text)
        // The model string names both steps, transcription then chat, joined by " + ".
        assertEquals("gpt-4o-mini-transcribe + gpt-4.1-mini", r.model)
        assertTrue(r.cost() > 0)
    }

    @Test
    fun geminiThroughTheEndpointOverrideHearsTheRecording() {
        useGemini()
        val r = settings.aiClient().transcribe(system(), Prompt.user(null), wav(), "audio/wav", 1.1)
        assertEquals("Three five.", r.text)
        assertEquals(Models.FLASH_LITE.id, r.model)
        assertEquals(32, r.usage.audioInputTokens)
        assertEquals(Pricing.cost(r.model, r.usage), r.cost(), 1e-12)
    }

    @Test
    fun geminiFallsBackToTheOtherModelWhenTheChosenOneIsMissing() {
        useGemini()
        // With this id, the test expects Models.FLASH in the result, meaning the client moved to
        // the other model.
        settings.modelId = "gemini-9.9-custom"
        val r = settings.aiClient().generate("Tidy.", Prompt.fixUser("hello  there"))
        assertEquals("Hello there.", r.text)
        assertEquals(Models.FLASH.id, r.model)
    }

    @Test
    fun fixTextReplacesTheSelectionWithTheFixedText() {
        useGemini()
        val intent = Intent(Intent.ACTION_PROCESS_TEXT).putExtra(Intent.EXTRA_PROCESS_TEXT, "so  i said yes")
        val activity = Robolectric.buildActivity(FixTextActivity::class.java, intent).setup().get()
        // Polls for up to 10 seconds, draining the main looper every 20 ms so work posted back to
        // it runs, until the activity finishes.
        val until = System.currentTimeMillis() + 10_000
        while (!activity.isFinishing && System.currentTimeMillis() < until) {
            Thread.sleep(20)
            ShadowLooper.idleMainLooper()
        }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("So I said yes.", shadowOf(activity).resultIntent.getStringExtra(Intent.EXTRA_PROCESS_TEXT))
    }

    @Test
    fun aWrongKeyIsReportedByTheKeyCheck() {
        useGemini("AIza-not-the-stand-in-key-000000000")
        // A non-null message means the check failed; both providers word a bad key as "isn't
        // valid", and the right custom key returns null.
        assertTrue(settings.aiClient().check()!!.contains("isn't valid"))
        useCustom()
        settings.customKey = "sk-wrong-key-0000000000"
        assertTrue(settings.aiClient().check()!!.contains("isn't valid"))
        settings.customKey = AiStub.KEY
        assertNull(settings.aiClient().check())
    }

    @Test
    fun syncSkipsAMalformedValueAndKeepsTheRest() {
        settings.apiKey = " AIza-typed-key "
        // "yes" does not make priority true and "abc" is not a number, yet the model still
        // applies; the key typed with spaces reads back trimmed.
        settings.applySync(mapOf("priority" to "yes", "history_days" to "abc", "model" to "gemini-3.8-flash"))
        assertEquals("AIza-typed-key", settings.apiKey)
        assertEquals(false, settings.priority)
        assertEquals("gemini-3.8-flash", settings.modelId)
    }
}
