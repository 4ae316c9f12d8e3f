package com.dalteria.utter.core

import android.content.Context
import android.content.SharedPreferences

/** Everything the user can tune, backed by one SharedPreferences file. */
@Suppress("unused")
class Settings(context: Context) {

    /**
     * This is one private file named "utter". Every key below lives in it, so a registered
     * listener sees changes to all of them, including the flat writing keys.
     */
    private val prefs = context.getSharedPreferences("utter", Context.MODE_PRIVATE)

    // Whether the on-device speech model is ready; supplied by whoever owns the model.
    @Volatile var localModelReady: () -> Boolean = { false }

    // ── Writing profiles ──
    // Switching a profile writes its setup back to the flat writing keys.
    val profiles = ProfileBook(
        { key -> prefs.getString(key, null) },
        { key, text -> prefs.edit().putString(key, text).apply() },
        ::firstSetup,
        { setup ->
            prefs.edit()
                .putString("style", setup.style.key)
                .putString("output_language", setup.language)
                .putString("bullet", setup.bullet)
                .putInt("auto_send_s", setup.autoSendSeconds)
                .putString("my_rules", setup.rules)
                .putString("my_commands", VoiceCommand.encode(setup.commands))
                .apply()
        },
    )

    // ── Connection ──
    /** The Gemini key as pasted, trimmed on write and on read. */
    var apiKey: String
        get() = prefs.getString("api_key", "")!!.trim()
        set(v) = prefs.edit().putString("api_key", v.trim()).apply()

    /** Which engine serves cloud AI (Gemini, OpenAI, or a custom compatible server). Defaults to Gemini. */
    var aiProvider: AiProvider
        get() = AiProvider.from(prefs.getString("ai_provider", AiProvider.GEMINI.key))
        set(v) = prefs.edit().putString("ai_provider", v.key).apply()

    /** The OpenAI API key, trimmed. */
    var openAiKey: String
        get() = prefs.getString("openai_key", "")!!.trim()
        set(v) = prefs.edit().putString("openai_key", v.trim()).apply()
    /** The OpenAI chat model. */
    var openAiChatModel: String
        get() = prefs.getString("openai_chat_model", "gpt-4.1-mini")!!
        set(v) = prefs.edit().putString("openai_chat_model", v.trim()).apply()
    /** The OpenAI speech-to-text model. */
    var openAiSttModel: String
        get() = prefs.getString("openai_stt_model", "gpt-4o-mini-transcribe")!!
        set(v) = prefs.edit().putString("openai_stt_model", v.trim()).apply()

    /** The custom server's base URL, normalized on write. */
    var customBase: String
        get() = prefs.getString("custom_base", "")!!
        set(v) = prefs.edit().putString("custom_base", AiSetups.normalize(v)).apply()
    /** The custom server's key, trimmed. */
    var customKey: String
        get() = prefs.getString("custom_key", "")!!.trim()
        set(v) = prefs.edit().putString("custom_key", v.trim()).apply()
    /** The custom server's chat model. */
    var customChatModel: String
        get() = prefs.getString("custom_chat_model", "")!!
        set(v) = prefs.edit().putString("custom_chat_model", v.trim()).apply()
    /** The custom speech server's base URL, normalized on write. */
    var customSttBase: String
        get() = prefs.getString("custom_stt_base", "")!!
        set(v) = prefs.edit().putString("custom_stt_base", AiSetups.normalize(v)).apply()
    /** The speech server's key, trimmed. */
    var customSttKey: String
        get() = prefs.getString("custom_stt_key", "")!!.trim()
        set(v) = prefs.edit().putString("custom_stt_key", v.trim()).apply()
    /** The custom server's speech-to-text model. */
    var customSttModel: String
        get() = prefs.getString("custom_stt_model", "")!!
        set(v) = prefs.edit().putString("custom_stt_model", v.trim()).apply()

    /** The active server's setup: OpenAI when that provider is chosen, otherwise the custom server. */
    fun openAiSetup(): OpenAiSetup = if (aiProvider == AiProvider.OPENAI) {
        // The custom fields are ignored in this branch. When the provider is GEMINI, openAiSetup
        // still returns the custom setup.
        AiSetups.openAi(openAiKey, openAiChatModel, openAiSttModel)
    } else {
        // Chat and speech have separate bases and keys. Bases are normalized on write, and keys
        // are trimmed on every read.
        AiSetups.custom(
            customBase,
            customKey,
            customChatModel,
            customSttBase,
            customSttKey,
            customSttModel
        )
    }

    /** Whether an online AI is set up: a cloud key, or a custom server that can both write and hear. */
    val onlineAiReady: Boolean
        get() = when (aiProvider) {
            // Only a non-blank key is checked. The model needs no check because modelId always
            // yields a value.
            AiProvider.GEMINI -> apiKey.isNotBlank()
            // The OpenAI model names have non-empty defaults, so the key is the only thing that
            // can be missing.
            AiProvider.OPENAI -> openAiKey.isNotBlank()
            // Both must hold, so a custom server set up only for chat, or only for speech, does
            // not count as ready.
            AiProvider.CUSTOM -> openAiSetup().let { it.canWrite && it.canHear }
        }

    /** The readiness check surfaces gate on: the local model when on-device is chosen, else the online AI. */
    val aiReady: Boolean get() = if (hearOnDevice) localModelReady() else onlineAiReady

    /** User-facing setup hint matching whichever engine is selected. */
    val aiSetupMessage: String
        get() = if (hearOnDevice) "Download a speech model in Utter's Settings first."
        else if (aiProvider == AiProvider.GEMINI) "Add your Gemini API key in Utter first."
        else "Finish setting up your AI in Utter first."

    /** Setup hint for the online AI alone. */
    val onlineAiSetupMessage: String
        get() = if (aiProvider == AiProvider.GEMINI) "Add your Gemini API key in Utter first."
        else "Finish setting up your AI in Utter first."

    /** The chosen private engine — false = cloud AI. */
    var hearOnDevice: Boolean
        get() = prefs.getBoolean("hear_on_device", false)
        set(v) = prefs.edit().putBoolean("hear_on_device", v).apply()

    /** Which private speech model is chosen (empty = the default). */
    var localModel: String
        get() = prefs.getString("local_model", "")!!
        set(v) = prefs.edit().putString("local_model", v).apply()

    /** Keep a local backup. On by default. */
    var localBackup: Boolean
        get() = prefs.getBoolean("local_backup", true)
        set(v) = prefs.edit().putBoolean("local_backup", v).apply()

    /** The languages the user dictates in, stored comma-separated. Empty = no preference. */
    var spokenLanguages: Set<String>
        get() = prefs.getString("spoken_languages", "")!!.split(',')
            .map { it.trim() }.filter { it.isNotEmpty() }.toSet()
        set(v) = prefs.edit().putString("spoken_languages", v.sorted().joinToString(",")).apply()

    /** The AI client to use for any task, routed by the chosen provider. */
    fun aiClient(): AiClient = when (aiProvider) {
        AiProvider.GEMINI -> GeminiAi(
            GeminiClient(apiKey, geminiBase, priority),
            model
        )
        else -> OpenAiClient(openAiSetup())
    }

    /** The model for AI editing, translation & voice commands. Defaults to Flash Lite. */
    var modelId: String
        get() {
            // A too-short stored id (a truncated or junk write) falls back to the default
            // rather than issuing a request with a bogus model name.
            val v = prefs.getString("model", Models.FLASH_LITE.id)!!
            // The setter only trims, so a short value stays stored as written and is replaced only
            // when read. For example, "abc" reads back as the FLASH_LITE id.
            return if (v.length >= 8) v else Models.FLASH_LITE.id
        }
        set(v) = prefs.edit().putString("model", v.trim()).apply()
    /**
     * This is looked up from modelId on every read, so a change to the stored id shows on the next
     * access.
     */
    val model: ModelOption get() = Models.byId(modelId)
    /** Request priority processing from Gemini. */
    var priority: Boolean
        get() = prefs.getBoolean("priority", false)
        set(v) = prefs.edit().putBoolean("priority", v).apply()

    /** Seconds after dictation to auto-send (0 = off), kept in the active profile's setup. */
    var autoSendSeconds: Int
        get() = activeSetup.autoSendSeconds
        set(v) {
            // The countdown lives in the active profile's setup, so each profile keeps its own
            // value.
            profiles.editActive { it.copy(autoSendSeconds = v) }
            // Only a positive value is remembered, so turning auto-send off keeps the last
            // countdown. For example, setting 5 and then 0 leaves autoSendLast at 5.
            if (v > 0) prefs.edit().putInt("auto_send_last", v).apply()
        }
    /** The last non-zero countdown; 2 when none was set. */
    val autoSendLast: Int
        get() = prefs.getInt("auto_send_last", 2).takeIf { it > 0 } ?: 2

    /** Phone fallback switch. Default on. */
    var phoneFallback: Boolean
        get() = prefs.getBoolean("phone_fallback", true)
        set(v) = prefs.edit().putBoolean("phone_fallback", v).apply()

    /** Client-side monthly spend cap, USD (0 = off, the default). Reads snap through `SpendCap.snap`. */
    var spendCapUsd: Double
        get() = SpendCap.snap(prefs.getFloat("spend_cap", 0f).toDouble())
        set(v) = prefs.edit().putFloat("spend_cap", v.toFloat()).apply()

    /** Read the transcription aloud. Off by default. */
    var readAloud: Boolean
        get() = prefs.getBoolean("read_aloud", false)
        set(v) = prefs.edit().putBoolean("read_aloud", v).apply()
    /** Read-aloud speed; an unknown stored value falls back to NORMAL. */
    var readSpeed: ReadAloud.Speed
        get() = runCatching {
            // valueOf throws on a name that no Speed constant has. Renaming a constant therefore
            // resets the stored choice to NORMAL instead of crashing.
            ReadAloud.Speed.valueOf(prefs.getString("read_speed", ReadAloud.Speed.NORMAL.name)!!)
        }.getOrDefault(ReadAloud.Speed.NORMAL)
        set(v) = prefs.edit().putString("read_speed", v.name).apply()

    /** How long to keep the history (days), clamped. */
    var historyDays: Int
        get() = HistoryAge.clamp(prefs.getInt("history_days", 30))
        set(v) = prefs.edit().putInt("history_days", HistoryAge.clamp(v)).apply()

    /** Month the spend-cap warning last fired in, so it shows once per month. */
    var capWarnedMonth: String
        get() = prefs.getString("cap_warned", "")!!
        set(v) = prefs.edit().putString("cap_warned", v).apply()

    /** Per-app style overrides, keyed by package. */
    var appStyles: Map<String, AppStyle>
        get() = AppStyle.decode(prefs.getString("app_styles", "")!!)
        set(v) = prefs.edit().putString("app_styles", AppStyle.encode(v)).apply()

    /** The non-empty style override for a package, if any. */
    fun appStyle(pkg: String?): AppStyle? =
        pkg?.let { appStyles[it] }?.takeIf { !it.isEmpty }

    // ── Global ──
    /** Use typed context to aim replies. Defaults on. */
    var useContext: Boolean
        get() = prefs.getBoolean("use_context", true)
        set(v) = prefs.edit().putBoolean("use_context", v).apply()

    /** Auto-stop a recording after this many seconds. 0 = never. */
    var autoStopSeconds: Int
        get() = prefs.getInt("auto_stop", 0)
        set(v) = prefs.edit().putInt("auto_stop", v).apply()

    /** Haptic feedback. On by default. */
    var haptics: Boolean
        get() = prefs.getBoolean("haptics", true)
        set(v) = prefs.edit().putBoolean("haptics", v).apply()

    /** Learn from your fixes: when you correct a term in a field, remember it for next time. On by default. */
    var learnCorrections: Boolean
        get() = prefs.getBoolean("learn", true)
        set(v) = prefs.edit().putBoolean("learn", v).apply()

    // ── The bubble ──
    /** Master switch for the bubble. On by default. */
    var bubbleEnabled: Boolean
        get() = prefs.getBoolean("bubble_enabled", true)
        set(v) = prefs.edit().putBoolean("bubble_enabled", v).apply()

    /** 0 = Small, 1 = Normal (default), 2 = Large. */
    var bubbleSize: Int
        get() = prefs.getInt("bubble_size", 1)
        set(v) = prefs.edit().putInt("bubble_size", v).apply()

    /** The bubble's home: which side, and its edge distance in dp. */
    var bubbleOnRight: Boolean
        get() = prefs.getBoolean("bubble_right", true)
        set(v) = prefs.edit().putBoolean("bubble_right", v).apply()
    /**
     * The distance from the chosen side's edge, in dp. resetBubblePosition clears it back to 12.
     */
    var bubbleEdgeDp: Int
        get() = prefs.getInt("bubble_edge", 12)
        set(v) = prefs.edit().putInt("bubble_edge", v).apply()
    /** The bubble's gap in dp. */
    var bubbleGapDp: Int
        get() = prefs.getInt("bubble_gap", 8)
        set(v) = prefs.edit().putInt("bubble_gap", v).apply()

    /** Whether the bubble service should be running; persisted so it can be revived. */
    var bubbleServiceWanted: Boolean
        get() = prefs.getBoolean("bubble_service_wanted", false)
        set(v) = prefs.edit().putBoolean("bubble_service_wanted", v).apply()

    /** The ⌨ helper button. Default on. */
    var showKeyboardButton: Boolean
        get() = prefs.getBoolean("bubble_keyboard_button", true)
        set(v) = prefs.edit().putBoolean("bubble_keyboard_button", v).apply()

    /** The ✏️ helper button. Default on. */
    var showEditButton: Boolean
        get() = prefs.getBoolean("bubble_edit_button", true)
        set(v) = prefs.edit().putBoolean("bubble_edit_button", v).apply()

    /** The ✨ helper button. Default on. */
    var showFixButton: Boolean
        get() = prefs.getBoolean("bubble_fix_button", true)
        set(v) = prefs.edit().putBoolean("bubble_fix_button", v).apply()

    /** Quick-card languages and auto-send choices. Both default on. */
    var quickCardLanguages: Boolean
        get() = prefs.getBoolean("quick_card_languages", true)
        set(v) = prefs.edit().putBoolean("quick_card_languages", v).apply()
    /**
     * This is its own key, separate from autoSendSeconds, and only governs whether the quick card
     * offers auto-send.
     */
    var quickCardAutoSend: Boolean
        get() = prefs.getBoolean("quick_card_autosend", true)
        set(v) = prefs.edit().putBoolean("quick_card_autosend", v).apply()

    /** How many dismiss hints have been shown. */
    var dismissHintsShown: Int
        get() = prefs.getInt("dismiss_hints", 0)
        set(v) = prefs.edit().putInt("dismiss_hints", v).apply()

    fun resetBubblePosition() {
        // Removing the keys, rather than writing values, lets the getters' defaults return: right
        // side, 12 dp edge and 8 dp gap. All three go in one edit.
        prefs.edit().remove("bubble_right").remove("bubble_edge").remove("bubble_gap").apply()
    }

    /** Packages the bubble is hidden in. */
    var hiddenPackages: Set<String>
        get() = prefs.getStringSet("hidden_pkgs", emptySet())!!.toSet()
        set(v) = prefs.edit().putStringSet("hidden_pkgs", v).apply()

    /** Most-recent-first packages, at most 25 kept. */
    var recentPackages: List<String>
        get() = prefs.getString("recent_pkgs", "")!!.split('|').filter { it.isNotBlank() }
        set(v) = prefs.edit().putString("recent_pkgs", v.take(25).joinToString("|")).apply()
    fun noteRecentPackage(pkg: String) {
        // Returning early when the package is already first avoids a write and the change callback
        // it would fire.
        if (recentPackages.firstOrNull() == pkg) return
        // This moves the package to the front and drops its older copy. The setter then keeps the
        // first 25, so with 25 stored and a new package added, the oldest one falls off.
        recentPackages = listOf(pkg) + recentPackages.filter { it != pkg }
    }

    /** Start listening when the keyboard opens in a field. Defaults on. */
    var imeAutoListen: Boolean
        get() = prefs.getBoolean("ime_auto_listen", true)
        set(v) = prefs.edit().putBoolean("ime_auto_listen", v).apply()

    /** Return to the app you came from after Done. Defaults on. */
    var imeAutoReturn: Boolean
        get() = prefs.getBoolean("ime_auto_return", true)
        set(v) = prefs.edit().putBoolean("ime_auto_return", v).apply()

    /** The other keyboard last in use. "" until one is seen. */
    var lastOtherKeyboard: String
        get() = prefs.getString("last_other_ime", "")!!
        set(v) = prefs.edit().putString("last_other_ime", v).apply()

    /** A stored endpoint override, trimmed. Blank = none. */
    var endpointOverride: String
        get() = prefs.getString("endpoint_override", "")!!
        set(v) = prefs.edit().putString("endpoint_override", v.trim()).apply()

    /** The Gemini base: a stored override replaces the public one; blank = the default. */
    val geminiBase: String get() = endpointOverride.ifBlank { "https://generativelanguage.googleapis.com/v1beta" }

    /** For self-hosters: a release-manifest URL checked by the in-app updater. Blank = the default. */
    var updateManifestOverride: String
        get() = prefs.getString("update_manifest_override", "")!!
        set(v) = prefs.edit().putString("update_manifest_override", v.trim()).apply()
    /** The licence endpoint, trimmed. Blank = the default. */
    var licenseEndpoint: String
        get() = prefs.getString("license_endpoint", "")!!
        set(v) = prefs.edit().putString("license_endpoint", v.trim()).apply()

    /** The portable values shared when syncing. */
    fun syncValues(): Map<String, String> {
        // The writing fields come from the flat keys, which a profile switch writes back. They do
        // not come from activeSetup, so an edit that has not yet reached the flat keys is not in
        // this map.
        val w = firstSetup()
        // Every key here has a matching branch in applySync, so a round trip restores it. Booleans
        // go out through toString ("true"/"false"), which is exactly what toBooleanStrict accepts
        // on the way back.
        return mapOf(
            "style" to w.style.key,
            "output_language" to w.language,
            "bullet" to w.bullet,
            "auto_send_s" to w.autoSendSeconds.toString(),
            "my_rules" to w.rules,
            "my_commands" to prefs.getString("my_commands", "")!!,
            "profile_name" to prefs.getString("profile_name", "")!!,
            "profiles" to prefs.getString("profiles", "")!!,
            "spend_cap" to spendCapUsd.toString(),
            "read_aloud" to readAloud.toString(),
            "read_speed" to readSpeed.name,
            "history_days" to historyDays.toString(),
            "ai_provider" to aiProvider.key,
            "api_key" to apiKey,
            "model" to modelId,
            "priority" to priority.toString(),
            "openai_key" to openAiKey,
            "openai_chat_model" to openAiChatModel,
            "openai_stt_model" to openAiSttModel,
            "custom_base" to customBase,
            "custom_key" to customKey,
            "custom_chat_model" to customChatModel,
            "custom_stt_base" to customSttBase,
            "custom_stt_key" to customSttKey,
            "custom_stt_model" to customSttModel
        )
    }

    // Per-value validation: a malformed value must skip that one key, never throw and
    // abort the loop. Keys the device doesn't know are ignored, not stored.
    /** Apply incoming synced values, validated per key. */
    fun applySync(values: Map<String, String>) {
        // Each entry gets its own runCatching, so one bad value skips only that key. For example,
        // "priority" = "yes" makes toBooleanStrict throw, and "history_days" = "abc" makes toInt
        // throw. Each setter applies on its own, so listeners get one callback per stored key.
        for ((key, value) in values) runCatching {
            // The writing keys ("style" through "profiles") go straight into the flat keys and the
            // raw profile string, not through profiles.editActive. "auto_send_s" is clamped, so
            // "15" is stored as 10 and "-3" as 0.
            when (key) {
                "api_key" -> apiKey = value
                "ai_provider" -> aiProvider = AiProvider.from(value)
                "openai_key" -> openAiKey = value
                "openai_chat_model" -> openAiChatModel = value
                "openai_stt_model" -> openAiSttModel = value
                "custom_base" -> customBase = value
                "custom_key" -> customKey = value
                "custom_chat_model" -> customChatModel = value
                "custom_stt_base" -> customSttBase = value
                "custom_stt_key" -> customSttKey = value
                "custom_stt_model" -> customSttModel = value
                "model" -> modelId = value
                "priority" -> priority = value.toBooleanStrict()
                "style" -> prefs.edit().putString("style", Style.from(value).key).apply()
                "output_language" -> prefs.edit().putString(key, value).apply()
                "bullet" -> prefs.edit().putString(key, value).apply()
                "auto_send_s" -> prefs.edit().putInt(key, value.toInt().coerceIn(0, 10)).apply()
                "my_rules" -> prefs.edit().putString(key, value).apply()
                "my_commands" -> prefs.edit().putString(key, value).apply()
                "profile_name" -> prefs.edit().putString(key, value).apply()
                "profiles" -> prefs.edit().putString(key, value).apply()
                "spend_cap" -> spendCapUsd = SpendCap.snap(value.toDouble())
                "read_aloud" -> readAloud = value.toBooleanStrict()
                "read_speed" -> readSpeed = ReadAloud.Speed.valueOf(value)
                "history_days" -> historyDays = value.toInt()
            }
        }
    }

    /** Observe preference changes; callers unregister when done. */
    fun registerListener(l: SharedPreferences.OnSharedPreferenceChangeListener) =
        prefs.registerOnSharedPreferenceChangeListener(l)
    /**
     * This must be given the same listener instance that was registered. SharedPreferences does
     * not keep a strong reference to listeners, so the caller has to hold one for as long as it
     * wants callbacks.
     */
    fun unregisterListener(l: SharedPreferences.OnSharedPreferenceChangeListener) =
        prefs.unregisterOnSharedPreferenceChangeListener(l)

    // ── Writing profile ──
    /** The writing setup stored in the flat keys; seeds the profiles. */
    private fun firstSetup(): WritingSetup {
        // A missing key passes null, which leaves the choice of default to Style.from.
        val style = Style.from(prefs.getString("style", null))
        val language = prefs.getString("output_language", "")!!
        // "•" is the bullet every profile starts with until one is chosen.
        val bullet = prefs.getString("bullet", "•")!!
        // 0 means auto-send is off until a profile or sync sets a countdown.
        val autoSend = prefs.getInt("auto_send_s", 0)
        val rules = prefs.getString("my_rules", "")!!
        // An absent key decodes from "", the same as an empty command list.
        val commands = VoiceCommand.decode(prefs.getString("my_commands", "")!!)
        // The arguments are positional and must stay in WritingSetup's parameter order. Swapping
        // language and bullet would still compile, because both are Strings.
        return WritingSetup(style, language, bullet, autoSend, rules, commands)
    }

    /** The setup of the profile that applies to a package. */
    fun setupFor(pkg: String?): WritingSetup = profiles.forApp(pkg).setup

    /** The active profile's setup. */
    private val activeSetup get() = profiles.active().setup

    // Per-task behavior fields live INSIDE the profile; global fields (connection,
    // ui prefs) stay bare on the store.
    var style: Style
        get() = activeSetup.style
        set(v) = profiles.editActive { it.copy(style = v) }

    /**
     * The bullet is per profile, and profiles are seeded from the flat "bullet" key through
     * firstSetup.
     */
    var bullet: String
        get() = activeSetup.bullet
        set(v) = profiles.editActive { it.copy(bullet = v) }
    /** Default output language for the active profile. */
    var outputLanguage: String
        get() = activeSetup.language
        set(v) = profiles.editActive { it.copy(language = v) }

    /** The active profile's own rules. */
    var myRules: String
        get() = activeSetup.rules
        set(v) = profiles.editActive { it.copy(rules = v) }
    /** Voice commands for the active profile. */
    var myCommands: List<VoiceCommand>
        get() = activeSetup.commands
        set(v) = profiles.editActive { it.copy(commands = v) }

    /** The two quick languages; English and Chinese (Simplified) by default. */
    var quickLanguages: List<String>
        get() = listOf(
            prefs.getString("quick_language_1", "English")!!,
            prefs.getString("quick_language_2", "Chinese (Simplified)")!!
        )
        set(v) = prefs.edit().putString("quick_language_1", v.getOrElse(0) { "" }).putString("quick_language_2", v.getOrElse(1) { "" }).apply()

    /** Every language the quick row should offer: "", the non-empty quick slots, and the
     *  active output language, deduplicated. */
    fun quickLanguageChoices(): List<String> =
        (listOf("") + quickLanguages.filter { it.isNotEmpty() } + outputLanguage).distinct()

}

internal fun shortLanguageName(value: String): String =
    if (value.isEmpty()) "As I speak" else value.substringBefore(" (")
