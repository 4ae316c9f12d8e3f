// Stand-in for sherpa-onnx's offline recognizer (com.k2fsa.sherpa.onnx), which no registry here
// serves. Not speech recognition: it loads no model and runs no network. It holds only the members
// Utter's SherpaHearer calls. decode() splits the waveform into voiced stretches (20 ms frames
// louder than 0.02 RMS) and hears each stretch as one word: the musical note nearest its pitch,
// counted from zero crossings, so a 440 Hz tone then a 660 Hz tone is heard as "A4 E5" and
// silence as "". It detects no language.
package com.k2fsa.sherpa.onnx

import kotlin.math.log2
import kotlin.math.roundToInt
import kotlin.math.sqrt

data class OfflineTransducerModelConfig(
    val encoder: String = "",
    val decoder: String = "",
    val joiner: String = "",
)

data class OfflineSenseVoiceModelConfig(
    val model: String = "",
    val language: String = "",
    val useInverseTextNormalization: Boolean = true,
)

data class OfflineMoonshineModelConfig(
    val preprocessor: String = "",
    val encoder: String = "",
    val uncachedDecoder: String = "",
    val cachedDecoder: String = "",
)

data class OfflineModelConfig(
    val transducer: OfflineTransducerModelConfig = OfflineTransducerModelConfig(),
    val senseVoice: OfflineSenseVoiceModelConfig = OfflineSenseVoiceModelConfig(),
    val moonshine: OfflineMoonshineModelConfig = OfflineMoonshineModelConfig(),
    val tokens: String = "",
    val numThreads: Int = 1,
    val debug: Boolean = false,
    val provider: String = "cpu",
    val modelType: String = "",
)

data class OfflineRecognizerConfig(
    val modelConfig: OfflineModelConfig,
    val decodingMethod: String = "greedy_search",
)

/** What one stream was heard as; [lang] is empty, as no language is detected. */
class OfflineRecognizerResult(val text: String, val lang: String)

/** The audio handed to one recognition. */
class OfflineStream {
    internal var samples = FloatArray(0)
    internal var sampleRate = 16000
    internal var result = OfflineRecognizerResult("", "")

    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
        this.samples += samples
        this.sampleRate = sampleRate
    }

    fun release() {
        samples = FloatArray(0)
    }
}

class OfflineRecognizer(val config: OfflineRecognizerConfig) {
    private var released = false

    fun createStream(): OfflineStream = OfflineStream()

    fun decode(stream: OfflineStream) {
        check(!released) { "The recognizer was released" }
        val frame = maxOf(1, stream.sampleRate / 50)
        val words = ArrayList<String>()
        var start = -1
        // One step past the end closes a stretch that runs to the last frame.
        for (f in 0..stream.samples.size / frame) {
            val from = f * frame
            val voiced = from + frame <= stream.samples.size && rms(stream.samples, from, frame) >= 0.02
            if (voiced && start < 0) start = from
            if (!voiced && start >= 0) {
                // Stretches shorter than two frames are clicks, not words.
                if (from - start >= 2 * frame) words.add(note(stream.samples, start, from, stream.sampleRate))
                start = -1
            }
        }
        stream.result = OfflineRecognizerResult(words.joinToString(" "), "")
    }

    fun getResult(stream: OfflineStream): OfflineRecognizerResult = stream.result

    fun release() {
        released = true
    }

    private fun rms(s: FloatArray, from: Int, n: Int): Double {
        var sum = 0.0
        for (i in from until from + n) sum += s[i] * s[i]
        return sqrt(sum / n)
    }

    /** The note nearest the stretch's pitch: two zero crossings a cycle, MIDI 69 = A4 = 440 Hz. */
    private fun note(s: FloatArray, from: Int, to: Int, rate: Int): String {
        var crossings = 0
        for (i in from + 1 until to) if ((s[i - 1] < 0f) != (s[i] < 0f)) crossings++
        val hz = crossings * rate / (2.0 * (to - from))
        if (hz < 20) return "hum"
        val midi = (69 + 12 * log2(hz / 440)).roundToInt()
        return NOTES[midi.mod(12)] + (midi / 12 - 1)
    }

    private companion object {
        val NOTES = listOf("C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B")
    }
}
