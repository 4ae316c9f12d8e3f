package com.dalteria.utter.core

/**
 * A speech model Utter can download and run ON the device.
 */
data class LocalModel(
    val id: String,
    val name: String,
    val maker: String,
    val engine: LocalEngine,
    /** Hugging Face "org/model-name"; the download base is its /resolve/ URL. */
    val repo: String,
    val revision: String,
    val files: List<LocalModelFile>,
    /** Human-readable description of the languages it transcribes. */
    val languages: String,
    /** Language codes this model hears. Empty = any language. */
    val langCodes: Set<String>,
    val blurb: String,
    /** Minimum RAM, in GB, to run the model. */
    val minRamGb: Int,
    /** RAM, in GB, at which the model runs comfortably. */
    val comfortableRamGb: Int,
    /** Whether the model is offered on desktop. */
    val desktop: Boolean,
    /** Whether the model is offered on phones. */
    val phone: Boolean,
    /** Longest single piece of audio, in seconds, fed to the recognizer at once. */
    val maxChunkSeconds: Int,
) {
    /** Total size of all the model's files. */
    val totalBytes: Long get() = files.sumOf { it.bytes }

    /** Download URL of one file. */
    fun url(file: LocalModelFile): String =
        "https://huggingface.co/$repo/resolve/$revision/${file.name}"

    /**
     * Whether this model hears that language at all. An empty [langCodes]
     * means anything belongs to it.
     */
    fun hears(lang: String): Boolean = langCodes.isEmpty() || lang in langCodes
}
