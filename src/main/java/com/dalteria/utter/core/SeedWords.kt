package com.dalteria.utter.core

/** Seed entries for the word list: a word paired with a spoken form, or an empty string. */
internal object SeedWords {
    /**
     * Each pair is the written word first, then its spoken form; several entries leave the spoken
     * form empty.
     */
    val list: List<Pair<String, String>> = listOf(
        "Palworld" to "pal world",
        "HexOS" to "hex OS",
        "TrueNAS" to "true NAS",
        "qBittorrent" to "q bittorrent",
        "Tailscale" to "tail scale",
        "UniFi" to "",
        "Plex" to "",
        "Immich" to "",
        "Home Assistant" to "",
        "SmartThings" to "smart things",
        "GitHub" to "git hub",
        "Next.js" to "next JS",
        "Supabase" to "super base",
        "Raspberry Pi" to "raspberry pie",
        "Claude" to "",
        "Gemini" to "",
        "CurveKick" to "curve kick",
        "Scrap Wings" to "",
        "Chore Board" to "",
        "Ghost Frame" to "",
        "Trip Ranker" to "",
    )
}
