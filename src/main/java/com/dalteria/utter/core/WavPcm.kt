/*
 * Converts a 16-bit PCM WAV byte array into mono float samples plus its sample rate by walking the
 * RIFF chunks. The "fmt " chunk sets the channel count, rate and bit depth, and the first "data"
 * chunk is converted and returned. If "data" comes before "fmt ", the defaults of 1 channel, 16000
 * Hz and 16 bits apply.
 */
package com.dalteria.utter.core

/** Minimal RIFF/WAVE demux: extracts the raw PCM samples as floats. */
object WavPcm {
    private fun u16(b: ByteArray, o: Int) = (b[o].toInt() and 0xFF) or ((b[o + 1].toInt() and 0xFF) shl 8)
    private fun u32(b: ByteArray, o: Int) = (u16(b, o).toLong() and 0xFFFF) or ((u16(b, o + 2).toLong() and 0xFFFF) shl 16)

    /** Decodes a 16-bit PCM WAV into a mono float array in [-1, 1] at its sample rate,
     *  walking the RIFF chunks rather than assuming a fixed 44-byte header. */
    fun decode(wav: ByteArray): Pair<FloatArray, Int> {
        require(wav.size >= 12 && String(wav, 0, 4) == "RIFF" && String(wav, 8, 4) == "WAVE") {
            "Not a WAV recording"
        }
        var channels = 1
        var sampleRate = 16000
        var bits = 16
        var pos = 12
        while (pos + 8 <= wav.size) {
            val id = String(wav, pos, 4)
            val size = u32(wav, pos + 4).toInt()
            val body = pos + 8
            when (id) {
                "fmt " -> {
                    channels = u16(wav, body + 2)
                    sampleRate = u32(wav, body + 4).toInt()
                    bits = u16(wav, body + 14)
                }
                "data" -> {
                    require(bits == 16) { "Only 16-bit recordings" }
                    // Clamps to the bytes actually present, so a chunk declaring 1000 bytes with
                    // only 600 left yields 600 bytes.
                    val bytes = minOf(wav.size, body + size) - body
                    val frames = bytes / (2 * channels)
                    val out = FloatArray(frames) { frame ->
                        var sum = 0
                        for (c in 0 until channels) {
                            val s = body + (frame * channels + c) * 2
                            // The high byte keeps its sign, so bytes 0x00, 0x80 give -32768.
                            sum += (wav[s].toInt() and 0xFF) or (wav[s + 1].toInt() shl 8)
                        }
                        // Averages the channels, so stereo 16384 and -16384 become 0f.
                        sum / (32768f * channels)
                    }
                    return out to sampleRate
                }
            }
            // RIFF pads odd-sized chunks with one byte, so a 7-byte chunk advances 16 bytes past
            // pos.
            pos = body + size + (size and 1)
        }
        throw IllegalStateException("The recording has no sound data")
    }
}
