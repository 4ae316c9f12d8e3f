/*
 * Describes the bundled on-device speech models and ranks the ones a given device can run.
 * forDevice first filters ALL by device class and minimum RAM, then picks one recommended model
 * through a fixed order of rules. When CJK and European languages are mixed, a second model is
 * also marked as recommended. The result lists every runnable model with a fit and a note, with
 * recommended entries first. The order of ALL sets both the fallback pick and the display order.
 */
package com.dalteria.utter.core

/**
 * Local (on-device) speech models and the device-fit logic that chooses between
 * them.
 */
object LocalModels {
    /**
     * Serves as Parakeet's language set and as the test for whether a CJK user also dictates in a
     * European language.
     */
    private val EUROPEAN = setOf(
        "en", "de", "fr", "es", "it", "pt", "nl", "pl", "ru", "uk",
        "cs", "sk", "sl", "hr", "bg", "ro", "hu", "el", "sv", "da",
        "fi", "et", "lv", "lt", "mt",
    )
    /**
     * Any chosen code in this set switches the recommendation to SenseVoice, including Cantonese
     * as "yue".
     */
    private val CJK = setOf("zh", "yue", "ja", "ko")

    val PARAKEET = LocalModel(
        id = "parakeet-v3",
        name = "Parakeet V3",
        maker = "NVIDIA",
        engine = LocalEngine.PARAKEET,
        repo = "csukuangfj/sherpa-onnx-nemo-parakeet-tdt-0.6b-v3-int8",
        revision = "2bda32ec70b097a55adaa07d9a7173915b43cc78",
        files = listOf(
            LocalModelFile("encoder.int8.onnx", 652_184_281L, "acfc2b4456377e15d04f0243af540b7fe7c992f8d898d751cf134c3a55fd2247"),
            LocalModelFile("decoder.int8.onnx", 11_845_275L, "179e50c43d1a9de79c8a24149a2f9bac6eb5981823f2a2ed88d655b24248db4e"),
            LocalModelFile("joiner.int8.onnx", 6_355_277L, "3164c13fc2821009440d20fcb5fdc78bff28b4db2f8d0f0b329101719c0948b3"),
            LocalModelFile("tokens.txt", 93_939L),
        ),
        languages = "English, German, French, Spanish, Italian and 20 more European languages",
        langCodes = EUROPEAN,
        blurb = "Fast and accurate, with punctuation. Works out the language by itself.",
        minRamGb = 6, comfortableRamGb = 8, phone = true, desktop = true, maxChunkSeconds = 60,
    )

    val SENSEVOICE = LocalModel(
        id = "sensevoice",
        name = "SenseVoice",
        maker = "Alibaba",
        engine = LocalEngine.SENSEVOICE,
        repo = "csukuangfj/sherpa-onnx-sense-voice-zh-en-ja-ko-yue-int8-2025-09-09",
        revision = "355f4d4884d8afd08aef04b9007a8556d7b463b2",
        files = listOf(
            LocalModelFile("model.int8.onnx", 237_115_547L, "12ca1a2ae7ecf3e0019ef2822307ee0b5cadc9196569e379b4c4026f8205276d"),
            LocalModelFile("tokens.txt", 315_894L),
        ),
        languages = "Chinese (Mandarin), Cantonese, English, Japanese and Korean",
        langCodes = setOf("zh", "yue", "en", "ja", "ko"),
        blurb = "Very fast and small. The one for Chinese.",
        minRamGb = 3, comfortableRamGb = 4, phone = true, desktop = true, maxChunkSeconds = 25,
    )

    /**
     * Here desktop is false, so on desktops the device filter drops this model entirely and it is
     * never offered there.
     */
    val WHISPER_TURBO = LocalModel(
        id = "whisper-turbo",
        name = "Whisper Turbo",
        maker = "OpenAI",
        engine = LocalEngine.WHISPER,
        repo = "csukuangfj/sherpa-onnx-whisper-turbo",
        revision = "2ca6ff69fc878651b770880507669577ac41c2ff",
        files = listOf(
            LocalModelFile("turbo-encoder.int8.onnx", 674_716_297L, "b02dcdf54f348741e93fe732b67d933c8dcb6735655f710640143081db38878b"),
            LocalModelFile("turbo-decoder.int8.onnx", 361_080_764L, "20accd02388482eb3a46bd615631adfdc85e1eb2c7db9ea3f02a40ffe6b81547"),
            LocalModelFile("turbo-tokens.txt", 816_730L),
        ),
        // Empty language set: treated as hearing every language.
        languages = "Almost every language (about 99)",
        langCodes = emptySet(),
        blurb = "The widest choice of languages, but heavy: a few seconds per sentence on most computers.",
        minRamGb = 12, comfortableRamGb = 16, phone = true, desktop = false, maxChunkSeconds = 28,
    )

    val MOONSHINE = LocalModel(
        id = "moonshine-base",
        name = "Moonshine",
        maker = "Useful Sensors",
        engine = LocalEngine.MOONSHINE,
        repo = "csukuangfj/sherpa-onnx-moonshine-base-en-int8",
        revision = "052b0798ad1bf046a140fdd4efcd9426530fa3f5",
        files = listOf(
            LocalModelFile("preprocess.onnx", 14_077_290L, "ffa630d395c5ccf76f5d4954be5b882df76aaf6491519ec01fd82ea7a3819fb2"),
            LocalModelFile("encode.int8.onnx", 50_311_494L, "7e38770f776f2e5583a53b052936005df2ba5c833d7e09c2a5fd796b94bf73e2"),
            LocalModelFile("uncached_decode.int8.onnx", 122_120_451L, "c01f4b35093bcac20d352d23a75a539e772964579f9d024a90e5e6f09cae9987"),
            LocalModelFile("cached_decode.int8.onnx", 99_983_837L, "2db74e51cedf64a8b1be3c8192e0bb5e4923af0e90bd9e87f8e8771873f8ea03"),
            LocalModelFile("tokens.txt", 436_688L),
        ),
        languages = "English only",
        langCodes = setOf("en"),
        blurb = "Light and quick, for older or smaller devices.",
        minRamGb = 2, comfortableRamGb = 2, phone = true, desktop = true, maxChunkSeconds = 25,
    )

    /**
     * The order here matters. It is the order of the fallback search in forDevice, and within each
     * fit group it is the order of the returned list, because sortedBy is stable.
     */
    val ALL = listOf(PARAKEET, SENSEVOICE, WHISPER_TURBO, MOONSHINE)

    /**
     * A null or unknown id matches nothing and gives null.
     */
    fun byId(id: String?): LocalModel? = ALL.find { it.id == id }

    fun forDevice(device: DeviceSpec, langs: Set<String> = emptySet()): List<LocalChoice> {
        // No languages chosen counts as English only, so the rule for English can still apply.
        val chosen = langs.ifEmpty { setOf("en") }
        // The 0.5 GB slack lets devices that report slightly less RAM than advertised still
        // qualify. For example, 5.6 GB passes Parakeet's minimum of 6 because 6.1 ≥ 6.
        val available = ALL.filter { (if (device.phone) it.phone else it.desktop) && device.ramGb + 0.5 >= it.minRamGb }
        val cjk = chosen.any { it in CJK }
        // The first matching branch wins. Example: with {"en"} on a 5 GB phone, Parakeet is
        // filtered out because 5.5 < 6, so Moonshine is chosen. With {"en"} on 8 GB, Parakeet is
        // comfortable because 8.5 ≥ 8, so it wins first.
        val recommended = when {
            // Chinese, Japanese or Korean chosen: SenseVoice.
            cjk && available.contains(SENSEVOICE) -> SENSEVOICE
            // This comes before the Moonshine rule, so English-only users on comfortable devices
            // get Parakeet rather than Moonshine.
            available.contains(PARAKEET) && device.isComfortable(PARAKEET) && chosen.all { PARAKEET.hears(it) } -> PARAKEET
            // English only: Moonshine.
            chosen == setOf("en") && available.contains(MOONSHINE) -> MOONSHINE
            // Whisper Turbo only where it is comfortable.
            available.contains(WHISPER_TURBO) && device.isComfortable(WHISPER_TURBO) -> WHISPER_TURBO
            // Otherwise the first comfortable model that hears every chosen language.
            else -> available.filter { device.isComfortable(it) }.firstOrNull { m -> chosen.all(m::hears) }
        }
        // CJK together with European languages: Parakeet is recommended alongside SenseVoice.
        val partner = if (cjk && available.contains(PARAKEET) && chosen.any { it in EUROPEAN }) PARAKEET else null
        // The else branch can yield null, in which case nothing is RECOMMENDED unless a partner
        // exists.
        return available.map { m ->
            val fit = if (m != recommended && m != partner) LocalFit.WORKS else LocalFit.RECOMMENDED
            // The order of these cases matters. Example: {"ja","de"} on an 8 GB phone makes
            // SenseVoice the recommendation with the CJK note and Parakeet the partner, and both
            // appear first.
            val note = when {
                m == recommended && cjk && m == SENSEVOICE -> "Recommended for Chinese, Japanese and Korean."
                m == partner -> "Recommended alongside SenseVoice for English and European languages: Utter uses it when you dictate in those."
                m == recommended -> "Recommended for this device."
                // This is only reached for models that are neither recommended nor partner.
                // Whisper also counts as slow there without a fast CPU or at least 8 cores.
                !device.isComfortable(m) -> "Runs here, but slowly on this device."
                // This checks the raw langs rather than chosen, so the note never shows when no
                // languages were chosen.
                langs.isNotEmpty() && langs.none(m::hears) -> "Doesn't hear the languages you use."
                else -> "Also works on this device."
            }
            // The fit follows only from recommended and partner. A slow or language-mismatched
            // model is still WORKS.
            LocalChoice(m, fit, note)
        }.sortedBy { if (it.fit == LocalFit.RECOMMENDED) 0 else 1 }
    }

    /** Enough RAM to run [m] comfortably; Whisper also needs a fast CPU or at least 8 cores. */
    private fun DeviceSpec.isComfortable(m: LocalModel): Boolean =
        ramGb + 0.5 >= m.comfortableRamGb && (m.engine != LocalEngine.WHISPER || fastCpu || cores >= 8)

    /**
     * This truncates rather than rounds. For example, 1,035,797,061 bytes becomes 10 and then "1.0
     * GB", and 652,184,281 bytes becomes "652 MB".
     */
    fun sizeLabel(bytes: Long): String =
        if (bytes >= 1_000_000_000L) "${bytes / 100_000_000 / 10.0} GB" else "${bytes / 1_000_000} MB"
}
