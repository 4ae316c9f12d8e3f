/*
 * Tests on-device speech recognition. Models are "installed" by creating their files at full size
 * plus a done marker, and speech is made as synthetic WAV tones. `LocalAi` turns audio into text
 * through the app's `LocalHearing` and may pass it to a writer `AiClient` for polishing.
 * `LocalHearing` picks which installed model hears a clip, and `LocalModels.forDevice` ranks
 * models by memory, languages, cores and device type. The last test checks the cache of loaded
 * hearers and what deleting the chosen model does to the setting.
 */
package com.dalteria.utter.core

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dalteria.utter.UtterApp
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class LocalSpeechTest {
    /**
     * One app object per test instance, shared by `install` and the assertions.
     */
    private val app = UtterApp.from(ApplicationProvider.getApplicationContext())

    /** Marks [m] installed: every file at its full size (sparse), then the store's done marker. */
    private fun install(m: LocalModel) {
        // The folder must exist before the files are created inside it.
        app.local.store.folder(m).mkdirs()
        // `setLength` grows each file to the byte size the model lists without writing data, so
        // installing is quick.
        m.files.forEach { f -> RandomAccessFile(app.local.store.file(m, f.name), "rw").use { it.setLength(f.bytes) } }
        // Written after every file, so a model only counts as installed once all its files are in
        // place.
        File(app.local.store.folder(m), ".complete").writeText("ok")
    }

    /** 16 kHz mono 16-bit WAV of tones (Hz, seconds); 0 Hz is silence. */
    private fun wav(vararg parts: Pair<Double, Double>): ByteArray {
        val pcm = ByteArrayOutputStream()
        // Each part gives `sec * 16000` samples. For example, 0.5 s is 8000 samples, or 16000
        // bytes. The samples are written low byte first at an amplitude of 16000.
        for ((hz, sec) in parts) repeat((sec * 16000).toInt()) { i ->
            val v = (sin(2 * PI * hz * i / 16000) * 16000).toInt()
            pcm.write(v and 0xFF); pcm.write(v shr 8 and 0xFF)
        }
        // A 44-byte header: RIFF size 36 + data bytes, a 16-byte fmt chunk, PCM format 1, 1
        // channel, 16000 Hz, byte rate 32000 (16000 × 2), block align 2 and 16 bits per sample.
        val head = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + pcm.size()).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(16000).putInt(32000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(pcm.size())
        return head.array() + pcm.toByteArray()
    }

    @Test
    fun localAiWithAnInstalledModelHearsThroughSherpa() {
        // Installing Moonshine alone is enough for the settings to report a ready local model.
        install(LocalModels.MOONSHINE)
        assertTrue(app.settings.localModelReady())
        val ai = LocalAi(app.local.hearing)
        assertEquals("Moonshine", ai.label)
        // 0.5 s of 440 Hz, 0.3 s of silence and 0.5 s of 660 Hz, so 1.3 s is passed as the audio
        // length.
        val r = ai.transcribe("system", "user", wav(440.0 to 0.5, 0.0 to 0.3, 660.0 to 0.5), "audio/wav", 1.3)
        // One word is expected for each tone burst, in order.
        assertEquals("A4 E5", r.text)
        assertEquals("on-device:moonshine-base", r.model)
        // On-device transcription costs nothing, and `check()` reports nothing once the model is
        // installed.
        assertEquals(0.0, r.cost(), 0.0)
        assertNull(ai.check())
    }

    @Test
    fun deviceFitPicksByMemoryLanguagesAndCpu() {
        // Builds a `DeviceSpec` from the given memory, cores and phone flag, with its last field
        // always false, and asks for ranked choices.
        fun pick(ram: Double, langs: Set<String> = emptySet(), cores: Int = 4, phone: Boolean = true) =
            LocalModels.forDevice(DeviceSpec(phone, ram, cores, false), langs)
        // Only the models marked `RECOMMENDED`, in the order they are listed.
        fun recommended(choices: List<LocalChoice>) = choices.filter { it.fit == LocalFit.RECOMMENDED }.map { it.model }
        fun why(choices: List<LocalChoice>, m: LocalModel) = choices.single { it.model == m }.why

        // 7.6 GB reads as 8 with the slack: Parakeet is comfortable, comes first, and Whisper isn't listed.
        val eight = pick(7.6)
        assertEquals(LocalModels.PARAKEET, eight.first().model)
        assertEquals(listOf(LocalModels.PARAKEET), recommended(eight))
        assertFalse(eight.any { it.model == LocalModels.WHISPER_TURBO })
        // Under comfortable memory Parakeet runs slowly and English-only falls to Moonshine.
        val six = pick(5.6)
        assertEquals(listOf(LocalModels.MOONSHINE), recommended(six))
        assertEquals("Runs here, but slowly on this device.", why(six, LocalModels.PARAKEET))
        // German on 4 GB: nothing listed hears it, so nothing is recommended.
        val german = pick(4.0, setOf("de"))
        // Only these two are listed at 4 GB, SenseVoice first.
        assertEquals(listOf(LocalModels.SENSEVOICE, LocalModels.MOONSHINE), german.map { it.model })
        assertTrue(recommended(german).isEmpty())
        assertEquals("Doesn't hear the languages you use.", why(german, LocalModels.MOONSHINE))
        // Japanese with French: SenseVoice, with Parakeet as its partner.
        val mixed = pick(8.0, setOf("ja", "fr"))
        assertEquals(listOf(LocalModels.PARAKEET, LocalModels.SENSEVOICE), recommended(mixed))
        assertEquals("Recommended for Chinese, Japanese and Korean.", why(mixed, LocalModels.SENSEVOICE))
        // Arabic: Whisper only with 8 cores (or a fast CPU); never on a desktop.
        assertTrue(recommended(pick(16.0, setOf("ar"))).isEmpty())
        assertEquals(listOf(LocalModels.WHISPER_TURBO), recommended(pick(16.0, setOf("ar"), cores = 8)))
        // Even at 32 GB, with no languages set, a non-phone device never lists Whisper.
        assertFalse(pick(32.0, phone = false).any { it.model == LocalModels.WHISPER_TURBO })
    }

    /**
     * A fake hearer that logs its model id on each call and returns fixed text, tagged with the id
     * as the second part of `Heard`.
     */
    private class Said(override val model: LocalModel, val text: String, val heardBy: MutableList<String>) : SpeechHearer {
        override fun hear(samples: FloatArray, sampleRate: Int): Heard {
            heardBy += model.id
            return Heard(text, "<|${model.id}|>")
        }
    }

    @Test
    fun senseVoiceKeepsOnlyMostlyCjkTextAndThePreferredModelMustBeInstalled() {
        val heardBy = ArrayList<String>()
        var senseVoiceSays = "你好世界 ok"
        var cjk = true
        // In order, the lambdas list the installed models, name the preferred one (Moonshine,
        // which is not installed), say whether CJK applies, and build a hearer for a model.
        val hearing = LocalHearing(
            { listOf(LocalModels.PARAKEET, LocalModels.SENSEVOICE) },
            { LocalModels.MOONSHINE },
            { cjk },
        ) { m -> Said(m, if (m == LocalModels.SENSEVOICE) senseVoiceSays else "hello there", heardBy) }
        // 1600 samples at 16000 Hz is 0.1 s.
        val audio = FloatArray(1600) to 16000
        // Moonshine isn't installed, so the first installed model is the main one.
        assertEquals(LocalModels.PARAKEET, hearing.main())
        // The mostly-CJK result from SenseVoice is kept, and the pair's second value names the
        // model that heard it.
        assertEquals(LocalModels.SENSEVOICE, hearing.hear(audio).second)
        // "hello" is not mostly CJK, so SenseVoice's text is dropped. The main model hears the
        // clip again, and its text is returned.
        senseVoiceSays = "hello"
        heardBy.clear()
        assertEquals("hello there", hearing.hear(audio).first.text)
        assertEquals(listOf("sensevoice", "parakeet-v3"), heardBy)
        // With CJK off, SenseVoice is not tried at all.
        cjk = false
        heardBy.clear()
        hearing.hear(audio)
        assertEquals(listOf("parakeet-v3"), heardBy)
        // Nothing is installed and nothing is preferred, so hearing fails with `GeminiException`.
        val none = LocalHearing({ emptyList() }, { null }, { false }) { error("nothing to load") }
        assertThrows(GeminiException::class.java) { none.hear(audio) }
    }

    /**
     * A writer that counts its `generate` calls. It either throws a retryable "offline" error or
     * returns "Polished." from "w-model". `transcribe` is never expected to be called.
     */
    private class Writer(val fail: Boolean) : AiClient {
        var asked = 0
        override val label = "writer"
        override fun generate(system: String, userText: String): GeminiResult {
            // Counted before any throw, so failed calls count too.
            asked++
            if (fail) throw GeminiException("offline", true)
            return GeminiResult("Polished.", TokenUsage(), "w-model", "STOP")
        }
        override fun check(): String? = null
        override fun transcribe(system: String, userText: String, audio: ByteArray, mimeType: String, audioSeconds: Double, hint: String) =
            error("not used")
        override fun abort() {}
    }

    @Test
    fun localAiPolishesThroughTheWriterAndFallsBackToTheTrimmedTranscript() {
        install(LocalModels.MOONSHINE)
        val speech = wav(440.0 to 0.5)
        val good = Writer(fail = false)
        val polished = LocalAi(app.local.hearing, good).transcribe("s", "u", speech, "audio/wav", 0.5)
        assertEquals("Polished.", polished.text)
        // The reported model joins the on-device model and the writer's model with " + ".
        assertEquals("on-device:moonshine-base + w-model", polished.model)
        // Silence never reaches the writer.
        assertEquals("<<EMPTY>>", LocalAi(app.local.hearing, good).transcribe("s", "u", wav(0.0 to 0.5), "audio/wav", 0.5).text)
        // One call in total shows the silent clip never reached the writer.
        assertEquals(1, good.asked)
        val down = LocalAi(app.local.hearing, Writer(fail = true))
        // When the writer fails, the raw transcript is returned and `wroteOffline` is set.
        assertEquals("A4", down.transcribe("s", "u", speech, "audio/wav", 0.5).text)
        assertTrue(down.wroteOffline)
        // Without a writer, `generate` refuses with a message that points to Setup.
        val e = assertThrows(GeminiException::class.java) { LocalAi(app.local.hearing).generate("s", "fix me") }
        assertEquals("Fix my text needs an online AI. Add one in Utter's Setup.", e.message)
    }

    @Test
    fun atMostTwoHearersStayLoadedAndDeletingTheChosenModelMovesTheChoice() {
        // Installs every model except Whisper ones.
        LocalModels.ALL.filter { it.engine != LocalEngine.WHISPER }.forEach(::install)
        val local = app.local
        val parakeet = local.hearer(LocalModels.PARAKEET)
        val senseVoice = local.hearer(LocalModels.SENSEVOICE)
        // Asking again for a loaded model returns the same hearer instance.
        assertSame(parakeet, local.hearer(LocalModels.PARAKEET))
        // Moonshine pushes out SenseVoice, the least recently used; a released hearer refuses.
        local.hearer(LocalModels.MOONSHINE)
        // The released hearer fails with a retryable error instead of hearing.
        val e = assertThrows(GeminiException::class.java) { senseVoice.hear(FloatArray(1600), 16000) }
        assertTrue(e.retryable)
        // Parakeet stays loaded and still works; 0.1 s of zeros gives empty text.
        assertEquals("", parakeet.hear(FloatArray(1600), 16000).text)

        app.settings.localModel = LocalModels.PARAKEET.id
        // The chosen model is deleted, so the setting moves to another installed model, SenseVoice
        // here.
        local.delete(LocalModels.PARAKEET)
        assertFalse(local.installed(LocalModels.PARAKEET))
        assertEquals(LocalModels.SENSEVOICE.id, app.settings.localModel)
    }
}
