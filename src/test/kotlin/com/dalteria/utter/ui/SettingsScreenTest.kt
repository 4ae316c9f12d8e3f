package com.dalteria.utter.ui

import android.app.ActivityManager
import android.content.Context
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dalteria.utter.UtterApp
import com.dalteria.utter.core.AiProvider
import com.dalteria.utter.core.LocalModels
import java.io.File
import java.io.RandomAccessFile
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.AiStub
import stubs.StubServer

@RunWith(AndroidJUnit4::class)
class SettingsScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val server = StubServer.start()
    private val base = "http://127.0.0.1:${server.address.port}"
    private val app get() = UtterApp.from(rule.activity)

    @After
    fun stop() = server.stop(0)

    private fun tab(name: String) = rule.onNode(
        hasText(name) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()

    // Through the semantics action: a touch misses a chip in a row that scrolls sideways.
    private fun click(text: String) =
        rule.onNodeWithText(text).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)

    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label))

    private fun waitFor(text: String, substring: Boolean = false) = rule.waitUntil(10_000) {
        rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun aSettingChangedInSettingsIsStored() {
        tab("Settings")
        click("$1.00")
        assertEquals(1.0, app.settings.spendCapUsd, 0.0)
        rule.onNodeWithText("This month so far: $0.00", substring = true).assertExists()
    }

    /** The custom provider's model list and connection check, as the Setup tab's AI editor runs them. */
    @Test
    fun theCustomProviderListsModelsAndPassesTheCheckAgainstTheStandIn() {
        click(AiProvider.CUSTOM.label)
        field("Server address").performTextReplacement("$base/v1")
        field("API key (if it needs one)").performTextInput(StubKey)
        click("Fetch model list")
        waitFor("models found", substring = true)
        assertEquals("$base/v1", app.settings.customBase)
        assertEquals(StubKey, app.settings.customKey)
        click(StubChatModel)
        rule.onAllNodes(hasSetTextAction() and hasText("Model"))[1].performTextReplacement(StubSttModel)
        click("Save & test")
        waitFor("Connected. You're set.")
        assertEquals(StubChatModel, app.settings.customChatModel)
        assertTrue(app.settings.onlineAiReady)
    }

    @Test
    fun anEmptyKeyIsRefusedWithTheScreensMessage() {
        // ChatGPT: nothing to test until a key is typed.
        click(AiProvider.OPENAI.label)
        rule.onNodeWithText("Save & test").performScrollTo().assertIsNotEnabled()
        // A server that needs a key refuses the check without one.
        click(AiProvider.CUSTOM.label)
        field("Server address").performTextReplacement("$base/v1")
        click("Save & test")
        waitFor("says the API key isn't valid", substring = true)
        assertEquals("", app.settings.customKey)
    }

    @Test
    fun theConnectionCheckAndModelListReportWhatIsMissingOrUnreachable() {
        click(AiProvider.CUSTOM.label)
        // Reachable, but no transcription model yet.
        field("Server address").performTextReplacement("$base/v1")
        field("API key (if it needs one)").performTextInput(StubKey)
        click("Save & test")
        waitFor("Connected. Add both models to finish.")
        assertFalse(app.settings.onlineAiReady)
        // Nothing listening: the list shows the client's message, not a count.
        val closed = java.net.ServerSocket(0).use { it.localPort }
        field("Server address").performTextReplacement("http://127.0.0.1:$closed/v1")
        click("Fetch model list")
        waitFor("Couldn't reach", substring = true)
    }

    @Test
    fun aCustomGeminiModelIsCheckedWithTheSavedKey() {
        app.settings.apiKey = AiStub.KEY
        app.settings.endpointOverride = "$base/v1beta"
        tab("Settings")
        field("Custom model code").performScrollTo().performTextInput("gemini-3.8-flash")
        click("Save")
        waitFor("gemini-3.8-flash works with your key.")
        assertEquals("gemini-3.8-flash", app.settings.modelId)
        // A code the key can't reach is reported, and stays stored as typed.
        field("Custom model code").performTextReplacement("gemini-stand-in")
        click("Save")
        waitFor("The model gemini-stand-in isn't available to your key.", substring = true)
        assertEquals("gemini-stand-in", app.settings.modelId)
    }

    @Test
    fun aNewProfileBecomesActiveAndTitlesTheSectionsBelow() {
        tab("Settings")
        click("+ New")
        field("Name").performTextInput("Work")
        rule.onNodeWithText("Add").performClick()
        assertEquals("Work", app.settings.profiles.active().name)
        rule.onNodeWithText("Writing style · Work").performScrollTo()
    }

    @Test
    fun onDeviceHearingIsChosenAndAnInstalledModelDeleted() {
        val am = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        shadowOf(am).setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 4_000_000_000L })
        // Moonshine marked installed: its files at their full size, sparse, and the done marker.
        val m = LocalModels.MOONSHINE
        val dir = app.local.store.folder(m).apply { mkdirs() }
        m.files.forEach { RandomAccessFile(File(dir, it.name), "rw").use { f -> f.setLength(it.bytes) } }
        File(dir, ".complete").writeText("ok")
        tab("Settings")
        click("On this phone")
        assertTrue(app.settings.hearOnDevice)
        click("Delete Moonshine (286 MB)")
        rule.onNodeWithText("Download (286 MB)").performScrollTo()
        assertFalse(dir.exists())
    }

    private companion object {
        const val StubKey = AiStub.KEY
        const val StubChatModel = "gpt-4.1-mini"
        const val StubSttModel = "whisper-1"
    }
}
