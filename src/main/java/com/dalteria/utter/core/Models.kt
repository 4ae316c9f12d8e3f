package com.dalteria.utter.core

/** Known Gemini model ids + display metadata and a tolerant parser. */
object Models {
    val FLASH_LITE = ModelOption(
        id = "gemini-3.5-flash-lite", label = "Gemini 3.5 Flash-Lite",
        blurb = "Fastest and cheapest. Recommended.", thinkingLevel = "minimal",
    )
    val FLASH = ModelOption(
        id = "gemini-3.8-flash", label = "Gemini 3.8 Flash",
        blurb = "Best at names, accents and messy speech. About 3x the cost.", thinkingLevel = "low",
    )
    val FLASH_LITE_31 = ModelOption(
        id = "gemini-3.1-flash-lite", label = "Gemini 3.1 Flash-Lite",
        blurb = "Older budget model. Use if 3.5 isn't available to your key.", thinkingLevel = "minimal",
    )

    val all = listOf(FLASH_LITE, FLASH, FLASH_LITE_31)
    /**
     * Unknown ids never fail. They come back as a custom option labelled with the id itself and no
     * thinking level.
     */
    fun byId(id: String): ModelOption = all.find { it.id == id } ?: ModelOption(id, id, "Custom model", null)

    /** The fallback model: Flash, or Flash-Lite when [id] is Flash already. */
    fun fallbackFor(id: String): ModelOption = if (id == FLASH.id) FLASH_LITE else FLASH
}
