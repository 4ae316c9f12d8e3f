package com.dalteria.utter.core

import android.content.Context
import android.content.Intent
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaDataSource
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.concurrent.thread
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * The phone's own speech recognition: it reads a finished recording back when the AI is slow or
 * failing, and listens live when the user says it again. It also decodes recordings for the local
 * engine.
 */
object PhoneSpeech {

    /** Whether the phone has a connection that reaches the internet. */
    fun online(ctx: Context): Boolean {
        val cm = ctx.getSystemService(ConnectivityManager::class.java) ?: return false
        return cm.getNetworkCapabilities(cm.activeNetwork)
            ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }

    /** Whether the phone has a voice typing service at all. */
    fun supported(ctx: Context): Boolean = SpeechRecognizer.isRecognitionAvailable(ctx)

    /** How long the phone's words wait for the AI before standing in: five seconds online, none offline. */
    fun backupWait(online: Boolean): Long = if (online) DictationController.PHONE_BACKUP_AFTER_MS else 0L

    /** Read a finished recording with the phone's recognizer. */
    suspend fun transcribe(ctx: Context, audio: ByteArray, lang: String): String {
        // Reading a recording rather than the microphone needs Android 13.
        if (Build.VERSION.SDK_INT < 33) throw PhoneSpeechException("this Android version can't read a recording")
        val pcm = withContext(Dispatchers.Default) { PhoneText.toBytes(decode16k(audio)) }
        return recognize(ctx, lang, pcm, {}, {})
    }

    /**
     * Listen live on the microphone until the speech ends, or until the stop handed to [onStop] is
     * called. [onLevel] gets the loudness, 0..1. [testAudio], a recording, stands in for the microphone.
     */
    suspend fun listen(
        ctx: Context, lang: String, onLevel: (Float) -> Unit, onStop: (() -> Unit) -> Unit,
        testAudio: ByteArray? = null,
    ): String {
        val pcm = testAudio?.let { withContext(Dispatchers.Default) { PhoneText.toBytes(decode16k(it)) } }
        return recognize(ctx, lang, pcm, onLevel, onStop)
    }

    /** The recorder's Ogg/Opus or AAC as 16 kHz mono samples in [-1, 1], and their rate. */
    fun samples16k(audio: ByteArray): Pair<FloatArray, Int> {
        val pcm = decode16k(audio)
        return FloatArray(pcm.size) { pcm[it] / 32768f } to PhoneText.TARGET_RATE
    }

    /** Runs the recognizer on the main thread, over [pcm] (16 kHz mono 16-bit) or, when null, the microphone. */
    private suspend fun recognize(
        ctx: Context, lang: String, pcm: ByteArray?, onLevel: (Float) -> Unit, onStop: (() -> Unit) -> Unit,
    ): String = withContext(Dispatchers.Main) {
        val pipe = pcm?.let { ParcelFileDescriptor.createPipe() }
        val recognizer = if (pcm != null && Build.VERSION.SDK_INT >= 31 && SpeechRecognizer.isOnDeviceRecognitionAvailable(ctx))
            SpeechRecognizer.createOnDeviceSpeechRecognizer(ctx) else SpeechRecognizer.createSpeechRecognizer(ctx)
        try {
            suspendCancellableCoroutine { cont ->
                // A recording comes back in segments, joined when the session ends.
                val parts = ArrayList<String>()
                fun first(b: Bundle?) = b?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull().orEmpty()
                recognizer.setRecognitionListener(object : RecognitionListener {
                    override fun onReadyForSpeech(params: Bundle?) {}
                    override fun onBeginningOfSpeech() {}
                    // About -2 dB in silence to 10 dB in loud speech.
                    override fun onRmsChanged(rmsdB: Float) = onLevel(((rmsdB + 2f) / 12f).coerceIn(0f, 1f))
                    override fun onBufferReceived(buffer: ByteArray?) {}
                    override fun onEndOfSpeech() {}
                    override fun onError(error: Int) {
                        if (cont.isActive) cont.resumeWithException(PhoneSpeechException(why(error)))
                    }
                    override fun onResults(results: Bundle?) { if (cont.isActive) cont.resume(first(results)) }
                    override fun onPartialResults(partialResults: Bundle?) {}
                    override fun onEvent(eventType: Int, params: Bundle?) {}
                    override fun onSegmentResults(segmentResults: Bundle) { parts += first(segmentResults) }
                    override fun onEndOfSegmentedSession() {
                        if (cont.isActive) cont.resume(PhoneText.joinSegments(parts))
                    }
                })
                val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang)
                if (pipe != null) {
                    intent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, pipe[0])
                        .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
                        .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT, 1)
                        .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, PhoneText.TARGET_RATE)
                        // The session ends with the recording.
                        .putExtra(RecognizerIntent.EXTRA_SEGMENTED_SESSION, RecognizerIntent.EXTRA_AUDIO_SOURCE)
                    thread(isDaemon = true, name = "utter-phone-audio") {
                        runCatching { ParcelFileDescriptor.AutoCloseOutputStream(pipe[1]).use { it.write(pcm) } }
                    }
                }
                onStop { recognizer.stopListening() }
                recognizer.startListening(intent)
            }
        } finally {
            recognizer.destroy()
            runCatching { pipe?.get(0)?.close() }
        }
    }

    /** Why the recognizer gave up, as the end of a sentence. */
    private fun why(error: Int) = when (error) {
        SpeechRecognizer.ERROR_NO_MATCH, SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "it heard no words"
        SpeechRecognizer.ERROR_NETWORK, SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> "it needs a connection"
        SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED, SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE -> "it doesn't know this language"
        SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "it isn't allowed the microphone"
        SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "it was busy"
        else -> "error $error"
    }

    /** Decode a recording to 16 kHz mono 16-bit samples. */
    private fun decode16k(audio: ByteArray): ShortArray {
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(object : MediaDataSource() {
                override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
                    if (position >= audio.size) return -1
                    val n = minOf(size.toLong(), audio.size - position).toInt()
                    System.arraycopy(audio, position.toInt(), buffer, offset, n)
                    return n
                }
                override fun getSize() = audio.size.toLong()
                override fun close() {}
            })
            val track = (0 until extractor.trackCount).firstOrNull {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: throw PhoneSpeechException("the recording holds no sound")
            extractor.selectTrack(track)
            val format = extractor.getTrackFormat(track)
            var rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            var channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            val codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
            val out = ByteArrayOutputStream()
            try {
                codec.configure(format, null, null, 0)
                codec.start()
                val info = MediaCodec.BufferInfo()
                var inputDone = false
                while (true) {
                    if (!inputDone) {
                        val i = codec.dequeueInputBuffer(10_000)
                        if (i >= 0) {
                            val n = extractor.readSampleData(codec.getInputBuffer(i)!!, 0)
                            if (n < 0) {
                                codec.queueInputBuffer(i, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                inputDone = true
                            } else {
                                codec.queueInputBuffer(i, 0, n, extractor.sampleTime, 0)
                                extractor.advance()
                            }
                        }
                    }
                    val o = codec.dequeueOutputBuffer(info, 10_000)
                    if (o == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        rate = codec.outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                        channels = codec.outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                    } else if (o >= 0) {
                        val buf = codec.getOutputBuffer(o)!!
                        val bytes = ByteArray(info.size)
                        buf.position(info.offset)
                        buf.get(bytes)
                        out.write(bytes)
                        codec.releaseOutputBuffer(o, false)
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
                    }
                }
            } finally {
                runCatching { codec.stop() }
                codec.release()
            }
            val shorts = ByteBuffer.wrap(out.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
            return PhoneText.toMono16k(ShortArray(shorts.remaining()).also { shorts.get(it) }, rate, channels)
        } finally {
            extractor.release()
        }
    }
}
