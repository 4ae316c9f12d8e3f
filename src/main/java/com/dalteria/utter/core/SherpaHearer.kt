/*
 * Builds one sherpa-onnx offline recognizer at construction, choosing its model files by the
 * model's engine and resolving each through the store. It then turns a whole sample buffer into
 * text plus a cleaned language tag. hear and release share the instance lock, so decoding never
 * overlaps release. Once released, every later hear throws instead of decoding.
 */
package com.dalteria.utter.core

import com.k2fsa.sherpa.onnx.OfflineModelConfig
import com.k2fsa.sherpa.onnx.OfflineMoonshineModelConfig
import com.k2fsa.sherpa.onnx.OfflineRecognizer
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig
import com.k2fsa.sherpa.onnx.OfflineSenseVoiceModelConfig
import com.k2fsa.sherpa.onnx.OfflineTransducerModelConfig

/**
 * Offline recognition through sherpa-onnx for the Parakeet, SenseVoice and
 * Moonshine models, run on the CPU.
 */
internal class SherpaHearer(
    override val model: LocalModel,
    private val store: LocalModelStore,
    threads: Int,
) : SpeechHearer {

    private val recognizer: OfflineRecognizer

    init {
        // Each engine expects its own file names in the model's folder, but all three offered
        // engines read tokens.txt.
        val modelConfig = when (model.engine) {
            LocalEngine.PARAKEET -> OfflineModelConfig(
                transducer = OfflineTransducerModelConfig(
                    encoder = path("encoder.int8.onnx"),
                    decoder = path("decoder.int8.onnx"),
                    joiner = path("joiner.int8.onnx"),
                ),
                numThreads = threads, debug = false, provider = "cpu",
                modelType = "nemo_transducer",
                tokens = path("tokens.txt"),
            )
            LocalEngine.SENSEVOICE -> OfflineModelConfig(
                senseVoice = OfflineSenseVoiceModelConfig(
                    model = path("model.int8.onnx"),
                    language = "auto",
                    useInverseTextNormalization = true,
                ),
                numThreads = threads, debug = false, provider = "cpu",
                tokens = path("tokens.txt"),
            )
            LocalEngine.MOONSHINE -> OfflineModelConfig(
                moonshine = OfflineMoonshineModelConfig(
                    preprocessor = path("preprocess.onnx"),
                    encoder = path("encode.int8.onnx"),
                    uncachedDecoder = path("uncached_decode.int8.onnx"),
                    cachedDecoder = path("cached_decode.int8.onnx"),
                ),
                numThreads = threads, debug = false, provider = "cpu",
                tokens = path("tokens.txt"),
            )
            // Building with a Whisper model throws IllegalStateException here, so only the other
            // three engines can be constructed.
            LocalEngine.WHISPER -> error("Whisper Turbo isn't offered on phones")
        }
        // Greedy search keeps the single highest-scoring token at each step rather than running a
        // beam.
        recognizer = OfflineRecognizer(
            config = OfflineRecognizerConfig(
                modelConfig = modelConfig,
                decodingMethod = "greedy_search",
            ),
        )
    }

    private fun path(name: String): String = store.file(model, name).absolutePath

    @Throws(GeminiException::class)
    @Synchronized override fun hear(samples: FloatArray, sampleRate: Int): Heard {
        // Checked under the same lock release takes, so a released recognizer is never used for
        // decoding.
        if (released) throw GeminiException("Android needed the memory back. Try again.", true)
        // A fresh stream per call keeps one recording's audio out of the next result.
        val stream = recognizer.createStream()
        try {
            stream.acceptWaveform(samples, sampleRate)
            recognizer.decode(stream)

            val result = recognizer.getResult(stream)
            return Heard(result.text, LocalHearing.cleanLang(result.lang))
        } finally {
            // Runs on success and on exception, so each stream created above is released.
            stream.release()
        }
    }

    /** Whether [release] already ran. */
    private var released = false

    @Synchronized fun release() {
        if (released) return
        // Set before the native release, so a repeat call returns early and never releases twice.
        released = true
        recognizer.release()
    }
}
