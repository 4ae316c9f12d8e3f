package com.dalteria.utter.core

import android.Manifest
import android.content.ComponentName
import android.content.IntentFilter
import android.media.MediaDataSource
import android.media.MediaFormat
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dalteria.utter.UtterApp
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import stubs.AiStub
import stubs.StubServer

@RunWith(AndroidJUnit4::class)
class DictationControllerTest {
    private val app = UtterApp.from(ApplicationProvider.getApplicationContext())
    private val dictation get() = app.dictation
    private var server: HttpServer? = null

    private class Host : DictationHost {
        val results = ArrayList<String>()
        val better = ArrayList<Pair<String, String>>()
        override fun onDictationState(state: DictationState) {}
        override fun onDictationResult(text: String) { results += text }
        override fun onBetterVersion(original: String, better: String) { this.better += original to better }
    }

    @Before
    fun grantMic() = shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)

    @After
    fun stopServer() = server?.stop(0) ?: Unit

    /** Starts the stand-in server ([port] 0 = any free one) and returns its port. */
    private fun serve(port: Int = 0): Int = StubServer.start(port).also { server = it }.address.port

    /**
     * Holds the stand-in's one worker on a request whose body is kept back here, so no reply
     * comes until the body is written.
     */
    private fun holdTheStandIn(): Socket = Socket("127.0.0.1", server!!.address.port).also {
        it.getOutputStream().write(("POST /v1/chat/completions HTTP/1.1\r\nHost: stand-in\r\n" +
            "Authorization: Bearer ${AiStub.KEY}\r\nContent-Length: 2\r\n\r\n").toByteArray())
        Thread.sleep(300)
    }

    /** A free port with nothing listening on it yet. */
    private fun closedPort() = ServerSocket(0).use { it.localPort }

    /** Points the custom provider at 127.0.0.1:[port]. */
    private fun aiAt(port: Int) = app.settings.run {
        aiProvider = AiProvider.CUSTOM
        customBase = "http://127.0.0.1:$port/v1"
        customKey = AiStub.KEY
        customChatModel = "gpt-4.1-mini"
        customSttModel = "whisper-1"
    }

    /** 16 kHz mono 16-bit PCM of tones (Hz, seconds); 0 Hz is silence. */
    private fun pcm(vararg parts: Pair<Double, Double>): ByteArray {
        val out = ByteArrayOutputStream()
        for ((hz, sec) in parts) repeat((sec * 16000).toInt()) { i ->
            val v = (sin(2 * PI * hz * i / 16000) * 16000).toInt()
            out.write(v and 0xFF); out.write(v shr 8 and 0xFF)
        }
        return out.toByteArray()
    }

    /** [pcm] as a WAV file. */
    private fun wav(pcm: ByteArray): ByteArray = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".toByteArray()).putInt(36 + pcm.size).put("WAVEfmt ".toByteArray())
        .putInt(16).putShort(1).putShort(1).putInt(16000).putInt(32000).putShort(2).putShort(16)
        .put("data".toByteArray()).putInt(pcm.size).array() + pcm

    /** The stand-in hears two bursts, 0.3 s and 0.5 s long, as "three five". */
    private val speech = pcm(440.0 to 0.3, 0.0 to 0.2, 660.0 to 0.5)

    /**
     * Records for [ms] while the main looper stands still (so the level poll reads once), with
     * [audio] as what the microphone wrote, then stops.
     */
    private fun dictate(host: DictationHost, audio: ByteArray = wav(speech), ms: Long = 600) {
        assertTrue(dictation.start(host, FieldContext("Notes", "com.example.notes")))
        File(app.cacheDir, "dictation.ogg").writeBytes(audio)
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms))
        dictation.stop()
    }

    /** Runs the main looper until [done], for up to 20 s of real time. */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun dictationLandsInTheHostAndInHistory() {
        aiAt(serve())
        // The prompt lists the snippet; the AI writes its placeholder for the trigger said.
        app.snippets.add("Five", "5 Main Street")
        val held = holdTheStandIn()
        val host = Host()
        dictate(host)
        assertEquals(DictationState.Processing(canSend = false), dictation.state)
        held.getOutputStream().write("{}".toByteArray())
        waitFor { host.results.isNotEmpty() }
        assertEquals(DictationState.Idle, dictation.state)
        assertEquals(listOf("Three 5 Main Street."), host.results)
        val entry = app.history.all().single()
        assertEquals("Three 5 Main Street.", entry.text)
        assertEquals("Notes", entry.app)
        assertFalse(entry.isUnsent)
        assertTrue(app.usage.thisMonth().words > 0)
    }

    @Test
    fun cancelDuringProcessingDeliversNothing() {
        aiAt(serve())
        // Held, so the reply can't come before the cancel; let go after it.
        val held = holdTheStandIn()
        val host = Host()
        dictate(host)
        dictation.cancel()
        assertEquals(DictationState.Idle, dictation.state)
        held.getOutputStream().write("{}".toByteArray())
        Thread.sleep(1_500)
        waitFor { true }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertTrue(host.results.isEmpty())
        assertEquals(DictationState.Idle, dictation.state)
        assertTrue(app.history.all().isEmpty())
        assertTrue(File(app.filesDir, "unsent").listFiles().orEmpty().isEmpty())
    }

    @Test
    fun thePhoneStandsInWhileTheAiIsDownAndTheAiVersionIsOfferedLater() {
        // The phone has a voice typing service, and its decoder hands the recording's PCM through.
        val service = ComponentName("com.example.voice", "com.example.voice.Recognizer")
        shadowOf(app.packageManager).addServiceIfNotPresent(service)
        shadowOf(app.packageManager).addIntentFilterForService(service, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        val anyBytes = object : MediaDataSource() {
            override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int) = -1
            override fun getSize() = 0L
            override fun close() {}
        }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(anyBytes),
            MediaFormat.createAudioFormat("audio/opus", 16000, 1), speech)
        ShadowMediaCodec.addDecoder("audio/opus", ShadowMediaCodec.CodecConfig(4096, 4096) { i, o -> o.put(i) })
        // The AI is slow: the stand-in's one worker waits on the body of a request held open here.
        aiAt(serve())
        val held = holdTheStandIn()
        val host = Host()
        dictate(host)
        waitFor { ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null }
        val phone = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        assertEquals(PhoneText.TARGET_RATE,
            phone.lastRecognizerIntent.getIntExtra(android.speech.RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, 0))
        phone.triggerOnSegmentResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("zebra quartz"))
        })
        phone.triggerOnEndOfSegmentedSession()
        // The backup wait passes (none offline, as Robolectric's network is) and the phone's words go out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        waitFor { host.results.isNotEmpty() }
        assertEquals(listOf("Zebra quartz."), host.results)
        assertEquals(DictationController.PHONE_MODEL, app.history.all().single().model)
        // The AI answers after all, and its different words are offered.
        held.getOutputStream().write("{}".toByteArray())
        waitFor { host.better.isNotEmpty() }
        held.close()
        assertEquals("Zebra quartz." to "Three five.", host.better.single())
        assertEquals("Three five.", app.history.all().single().text)
    }

    @Test
    fun aFailedSendIsKeptAsUnsentAndResendDeliversIt() {
        val port = closedPort()
        aiAt(port)
        dictate(Host())
        waitFor { dictation.state is DictationState.Error }
        val error = dictation.state as DictationState.Error
        assertTrue(error.canRetry)
        dictation.dismissError()
        waitFor { app.history.all().isNotEmpty() }
        val entry = app.history.all().single()
        assertTrue(entry.isUnsent)
        assertEquals(error.message, entry.error)
        val audio = File(entry.unsentAudio)
        assertTrue(audio.exists())
        serve(port)
        assertEquals("Three five.", runBlocking { dictation.resend(entry) })
        val sent = app.history.all().single()
        assertEquals("Three five.", sent.text)
        assertFalse(sent.isUnsent)
        assertEquals("", sent.error)
        assertFalse(audio.exists())
    }

    @Test
    fun spendCapStopsAtTheLimitAndWarnsNearIt() {
        aiAt(serve())
        app.settings.spendCapUsd = 2.0
        // 80% of the cap spent: dictation still works, and the warning shows once.
        app.usage.record(0, 0.0, 1.7)
        val host = Host()
        dictate(host)
        waitFor { host.results.isNotEmpty() }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Utter has used 80%"))
        assertEquals(java.time.LocalDate.now().toString().take(7), app.settings.capWarnedMonth)
        // At the cap: no recording starts, and Setup is pointed to.
        app.usage.record(0, 0.0, 0.5)
        assertFalse(dictation.start(host, null))
        val stop = dictation.state as DictationState.Error
        assertTrue(stop.needsSetup)
        assertTrue(stop.message.contains("$2.00"))
    }

    @Test
    fun silenceAndAMutedMicAreNotSentAndTooManyWordsAreRefused() {
        aiAt(closedPort())
        val host = Host()
        // The level poll reads the whole recording: all of it silent.
        assertTrue(dictation.start(host, null))
        File(app.cacheDir, "dictation.ogg").writeBytes(wav(speech))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        dictation.stop()
        assertEquals("Didn't hear any speech. Try again.", (dictation.state as DictationState.Error).message)
        dictation.dismissError()
        // Over 1.2 s at zero amplitude: Android muted the mic.
        dictate(host, ms = 1_500)
        assertTrue((dictation.state as DictationState.Error).message.startsWith("Android muted the microphone"))
        dictation.dismissError()
        assertTrue(host.results.isEmpty())
        // Speech from 1000 to 1400 ms allows 2 + 4 = 6 words; a seventh is made up.
        val trace = SpeechCheck.Trace()
        listOf(0.001f, 0.001f, 0.002f, 0.001f, 0.3f, 0.001f, 0.3f, 0.001f)
            .forEachIndexed { i, level -> trace.add(level, listOf(0L, 200, 400, 600, 1000, 1200, 1400, 1600)[i]) }
        val span = trace.summary()!!.spanMs
        assertEquals(450L, span)
        assertTrue(SpeechCheck.plausible("one two three four five six", span))
        assertFalse(SpeechCheck.plausible("one two three four five six seven", span))
    }
}
