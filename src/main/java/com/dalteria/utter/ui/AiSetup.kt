/*
 * Compose screens for picking the AI provider used for dictation and filling in that provider's
 * settings. AiEditor writes the chosen provider straight into app.settings and shows the matching
 * editor under the radio rows. The OpenAI and custom editors keep what the user types in
 * remembered state and copy it into app.settings only when a save runs. Each save then launches a
 * coroutine that gets the state holders themselves, not their values, so its result can show up on
 * screen. A blank key field leaves the stored key as it is.
 */
package com.dalteria.utter.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.dalteria.utter.UtterApp
import com.dalteria.utter.core.AiProvider
import com.dalteria.utter.core.OpenAiDefaults
import kotlinx.coroutines.launch

/** The provider picker plus the per-provider config (key, models, test). */
@Composable
fun AiEditor(app: UtterApp, onChanged: () -> Unit) {
    // The provider is read from settings on first composition only. Tapping a row updates both
    // this state, which redraws the editor below, and settings, then calls onChanged.
    var provider by remember { mutableStateOf(app.settings.aiProvider) }
    AiProvider.entries.forEach { p ->
        RadioRow(p.label, p.blurb, provider == p) {
            provider = p; app.settings.aiProvider = p; onChanged()
        }
    }
    when (provider) {
        // Gemini reuses the shared key editor, and its change callback just forwards to onChanged.
        AiProvider.GEMINI -> ApiKeyEditor(app) { onChanged() }
        AiProvider.OPENAI -> OpenAiEditor(app, onChanged)
        AiProvider.CUSTOM -> CustomAiEditor(app, onChanged)
    }
}

@Composable
private fun OpenAiEditor(app: UtterApp, onChanged: () -> Unit) {
    val settings = app.settings
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The key field always starts empty, so a stored key is never loaded back into the UI. hasKey
    // is what tells the label and the button that a key is already stored.
    var key by remember { mutableStateOf("") }
    var hasKey by remember { mutableStateOf(settings.openAiKey.isNotBlank()) }
    var chatModel by remember { mutableStateOf(settings.openAiChatModel) }
    var sttModel by remember { mutableStateOf(settings.openAiSttModel) }
    // The holders are kept as objects as well as delegated vars because testOpenAiKey is handed
    // the holders themselves.
    val statusState = remember { mutableStateOf<String?>(null) }
    var status by statusState
    val checkingState = remember { mutableStateOf(false) }
    var checking by checkingState

    Text(
        "ChatGPT needs an API key from OpenAI's developer site with billing turned on. A " +
            "ChatGPT Plus subscription doesn't include one. Normal dictation costs well under " +
            "\$1 a month.",
        style = MaterialTheme.typography.bodyMedium,
    )

    OutlinedTextField(
        key, { key = it.trim() },
        modifier = Modifier.fillMaxWidth(),
        label = {
            Text(if (hasKey) "Key saved — paste a new one to replace it" else "API key (starts with sk-)")
        },
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        singleLine = true,
    )
    OutlinedTextField(
        chatModel, { chatModel = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Cleanup model") },
        singleLine = true,
    )
    OutlinedTextField(
        sttModel, { sttModel = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Transcription model") },
        singleLine = true,
    )

    // A blank key field keeps the stored key, so with a key already saved this re-tests it
    // unchanged. Blank model fields fall back to the defaults, for example an empty transcription
    // field saves gpt-4o-mini-transcribe. Settings are written and onChanged is called before the
    // test is launched, so the test runs against the saved values.
    fun save() {
        if (key.isNotBlank()) settings.openAiKey = key
        key = ""; hasKey = settings.openAiKey.isNotBlank()
        settings.openAiChatModel = chatModel.ifBlank { "gpt-4.1-mini" }
        settings.openAiSttModel = sttModel.ifBlank { "gpt-4o-mini-transcribe" }
        onChanged()
        checking = true; status = "Checking…"
        scope.launch { testOpenAiKey(settings, statusState, checkingState) }
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Disabled while a check runs, so two tests can't overlap. With no new key and none stored
        // there is nothing to test.
        Button(
            onClick = ::save,
            enabled = (key.isNotBlank() || hasKey) && !checking,
        ) { Text(if (key.isBlank() && hasKey) "Test saved key" else "Save & test") }
        OutlinedButton(onClick = { Setup.openUrl(context, "https://platform.openai.com/api-keys") }) {
            Text("Get a key")
        }
    }
    // The bar stays up for as long as checking is true, and testOpenAiKey gets the holder for that
    // flag.
    if (checking) LinearProgressIndicator(Modifier.fillMaxWidth())
    status?.let { Text(it, style = MaterialTheme.typography.bodySmall) }

    Text(
        "ChatGPT can't hear and write in one go the way Gemini does: " +
            "gpt-4o-mini-transcribe turns your recording into words, then gpt-4.1-mini writes " +
            "them up. Any model your key can use works.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}

@Composable
private fun CustomAiEditor(app: UtterApp, onChanged: () -> Unit) {
    val settings = app.settings
    val scope = rememberCoroutineScope()
    // The fields mirror the stored custom settings. Both key fields start empty for the same
    // reason as in the OpenAI editor.
    var base by remember { mutableStateOf(settings.customBase) }
    var key by remember { mutableStateOf("") }
    var hasKey by remember { mutableStateOf(settings.customKey.isNotBlank()) }
    var chatModel by remember { mutableStateOf(settings.customChatModel) }
    var sttBase by remember { mutableStateOf(settings.customSttBase) }
    var sttKey by remember { mutableStateOf("") }
    var sttModel by remember { mutableStateOf(settings.customSttModel) }
    val modelsState = remember { mutableStateOf(emptyList<String>()) }
    var models by modelsState
    val statusState = remember { mutableStateOf<String?>(null) }
    var status by statusState

    fun commit(fetch: Boolean) {
        settings.customBase = base
        if (key.isNotBlank()) settings.customKey = key
        settings.customChatModel = chatModel
        settings.customSttBase = sttBase
        if (sttKey.isNotBlank()) settings.customSttKey = sttKey
        settings.customSttModel = sttModel
        // The addresses are read back from settings after being written, so the fields show
        // exactly what was stored.
        base = settings.customBase
        sttBase = settings.customSttBase
        key = ""; sttKey = ""
        hasKey = settings.customKey.isNotBlank()
        onChanged()
        // The settings are written first because refreshCustomModels reads the server and key from
        // settings, not from these fields.
        if (fetch) {
            status = "Looking…"
            // The count replaces "Looking…" only if refreshCustomModels has set status to null.
            // Any message it left stays on screen.
            scope.launch {
                refreshCustomModels(settings, modelsState, statusState)
                // No problem and a list: say how many were found.
                if (status == null) status = "${models.size} models found"
            }
        }
    }

    Text(
        "Any server that speaks the OpenAI API: a service like Groq or OpenRouter, or one on " +
            "your computer (Ollama, LM Studio). For a computer, use its address on your Wi-Fi " +
            "(like http://192.168.1.20:11434), not localhost, and let it accept other devices " +
            "(Ollama: OLLAMA_HOST=0.0.0.0).",
        style = MaterialTheme.typography.bodyMedium,
    )
    Row(
        Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // A chip shows as selected when the server field matches that preset's address exactly.
        // Picking one only changes the local fields, and nothing is saved until commit runs.
        OpenAiDefaults.PRESETS.forEach { p ->
            FilterChip(base == p.base, {
                base = p.base
                // Only swap the model when it is empty or still one of the presets' defaults.
                if (chatModel.isBlank() || OpenAiDefaults.PRESETS.any { it.chatModel == chatModel }) {
                    chatModel = p.chatModel
                }
                // Presets that supply a speech model clear the separate speech address, which the
                // help text below treats as using the main server.
                if (p.sttModel.isNotBlank()) {
                    sttBase = ""
                    sttModel = p.sttModel
                }
            }, label = { Text(p.name) })
        }
    }
    OutlinedTextField(
        base, { base = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Server address") },
        singleLine = true,
    )
    OutlinedTextField(
        key, { key = it.trim() },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(if (hasKey) "Key saved — paste a new one to replace it" else "API key (if it needs one)") },
        visualTransformation = PasswordVisualTransformation(),
        singleLine = true,
    )
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(
            chatModel, { chatModel = it },
            modifier = Modifier.weight(1f),
            label = { Text("Model") },
            singleLine = true,
        )
        // Fetching commits everything first with fetch set to true, and it needs a server address.
        TextButton(onClick = { commit(true) }, enabled = base.isNotBlank()) {
            Text("Fetch model list")
        }
    }
    if (models.isNotEmpty()) {
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Only the first 30 models become chips. Tapping one changes the model field but
            // doesn't save it until the next commit.
            models.take(30).forEach { m ->
                FilterChip(chatModel == m, { chatModel = m }, label = { Text(m) })
            }
        }
    }

    Text("Speech-to-text", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
    Text(
        "Writing models can't hear, so a Whisper model turns your recording into words first. " +
            "Groq and OpenAI have one; on a computer, run a Whisper server. Leave the address " +
            "blank if the server above has one.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
    OutlinedTextField(
        sttBase, { sttBase = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Server address (optional)") },
        singleLine = true,
    )
    // Because commit writes this key only when it isn't blank, leaving it empty keeps whatever
    // speech key is already stored. There is no saved-key hint here.
    OutlinedTextField(
        sttKey, { sttKey = it.trim() },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Key (leave blank if it's the same)") },
        visualTransformation = PasswordVisualTransformation(),
        singleLine = true,
    )
    OutlinedTextField(
        sttModel, { sttModel = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Model") },
        singleLine = true,
    )
    // Saves without fetching models, then checks the connection. checkCustomAiConnection gets
    // settings, so it sees the values just committed.
    Button(onClick = {
        commit(false)
        status = "Checking…"
        scope.launch { checkCustomAiConnection(settings, statusState) }
    }, enabled = base.isNotBlank()) { Text("Save & test") }

    // The same line shows the fetch, count and connection-check messages, whichever was set last.
    status?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
}
