package com.dalteria.utter.core

/**
 * Speech transcription performed ON the device.
 *
 * The chosen model (see [main]) owns the text. When a SenseVoice model is also
 * installed, is not itself the chosen one, and the user speaks a CJK language,
 * SenseVoice hears the audio first: its text is kept when it is mostly CJK,
 * otherwise the chosen model transcribes again.
 */
class LocalHearing(
    private val installed: () -> List<LocalModel>,
    /** Setup's model choice, re-read per transcription. */
    private val preferred: () -> LocalModel?,
    /** Whether the user speaks a CJK language. */
    private val speaksCjk: () -> Boolean,
    private val load: (LocalModel) -> SpeechHearer,
) {
    /** Whether anything is installed to transcribe with. */
    val ready: Boolean get() = installed().isNotEmpty()

    /**
     * The model that will transcribe: the user's [preferred] choice when
     * installed, else any installed. NULL only when NOTHING is installed.
     */
    fun main(): LocalModel? {
        val have = installed()
        // A preferred model that is not installed is ignored.
        return (preferred()?.takeIf { it in have }) ?: have.firstOrNull()
    }

    /**
     * Decodes a WAV and transcribes it. Returns the speech text and whichever
     * model produced it.
     */
    fun hear(wav: ByteArray): Pair<Heard, LocalModel> = hear(WavPcm.decode(wav))

    fun hear(pcm: Pair<FloatArray, Int>): Pair<Heard, LocalModel> {
        val have = installed()
        val chosen = main()
            ?: throw GeminiException("Download a speech model in Utter's Setup first.", false)
        val (samples, rate) = pcm
        val identifier = have.find { it.engine == LocalEngine.SENSEVOICE }

        // SenseVoice's text is kept only when it is mostly CJK; otherwise the
        // chosen model transcribes the audio itself.
        if (identifier == null || chosen == identifier || !speaksCjk()) {
            return run(chosen, samples, rate) to chosen
        }
        val heard = run(identifier, samples, rate)
        if (DEBUG) {
            System.err.println("[local] SenseVoice heard lang=${heard.lang}: ${heard.text.take(60)}")
        }
        return if (isMostlyCjk(heard.text)) {
            heard to identifier
        } else {
            // Non-CJK SenseVoice output means the audio is transcribed a second time, by the
            // chosen model.
            run(chosen, samples, rate) to chosen
        }
    }

    private fun run(model: LocalModel, samples: FloatArray, rate: Int): Heard {
        val hearer = load(model)
        // Each chunk is transcribed on its own, and results keep chunk order.
        val parts = SpeechChunks.split(samples, rate, model.maxChunkSeconds).map { hearer.hear(it, rate) }
        // Chunk texts are joined with single spaces and inner whitespace runs collapse, so empty
        // chunks leave no gaps.
        val text = parts.joinToString(" ") { it.text.trim() }.replace(Regex("""\s+"""), " ").trim()
        // The first chunk that reports a language supplies it; null when none does.
        return Heard(text, parts.firstNotNullOfOrNull { it.lang })
    }

    companion object {
        /** CJK language codes. */
        val CJK_LANGS = setOf("zh", "yue", "ja", "ko")
        private val DEBUG = System.getenv("UTTER_LOCAL_DEBUG") == "1"

        /**
         * True when at least a third of the letters are Han, Hiragana,
         * Katakana or Hangul — not "any CJK character": one kanji in a
         * mostly-Latin segment doesn't count.
         */
        fun isMostlyCjk(text: String): Boolean {
            var letters = 0
            var cjk = 0
            text.forEach { ch ->
                if (ch.isLetter()) {
                    letters++
                    val script = Character.UnicodeScript.of(ch.code)
                    if (script == Character.UnicodeScript.HAN ||
                        script == Character.UnicodeScript.HIRAGANA ||
                        script == Character.UnicodeScript.KATAKANA ||
                        script == Character.UnicodeScript.HANGUL
                    ) cjk++
                }
            }
            // At least a third of letters must be CJK, so 2 kanji among 6 letters passes (6 >= 6).
            // Text with no letters, including empty text, is never CJK.
            return letters > 0 && cjk * 3 >= letters
        }

        /** Normalizes a language tag such as `<|zh|>` to `zh`; null when empty. */
        fun cleanLang(raw: String?): String? {
            val s = raw?.trim() ?: return null
            // A blank tag or an empty `<||>` yields null.
            return s.removePrefix("<|").removeSuffix("|>").lowercase().ifEmpty { null }
        }
    }
}
