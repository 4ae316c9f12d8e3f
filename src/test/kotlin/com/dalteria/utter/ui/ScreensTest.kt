package com.dalteria.utter.ui

import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dalteria.utter.UtterApp
import com.dalteria.utter.core.AiProvider
import com.dalteria.utter.core.HistoryEntry
import com.dalteria.utter.core.Prompt
import com.dalteria.utter.core.Snippet
import com.dalteria.utter.core.Style
import com.dalteria.utter.core.Term
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.AiStub
import stubs.StubServer

@RunWith(AndroidJUnit4::class)
class ScreensTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val app get() = UtterApp.from(rule.activity)

    private fun tab(name: String) = rule.onNode(
        hasText(name) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()

    /** Scrolls the tab's list to the node matching [matcher], lazy rows included, and returns it. */
    private fun find(matcher: SemanticsMatcher) = rule.onNode(hasScrollToNodeAction()).performScrollToNode(matcher)
        .let { rule.onNode(matcher) }

    private fun field(label: String) = find(hasSetTextAction() and hasText(label))
    private fun click(text: String) = find(hasText(text)).performClick()

    private fun clipboard() = (rule.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
        .primaryClip?.getItemAt(0)?.text?.toString()

    private fun entry(text: String, unsentAudio: String = "", error: String = "") =
        HistoryEntry(System.currentTimeMillis(), text, "Notes", 3.0, 0.0, "m", unsentAudio = unsentAudio, error = error)

    /** Waits for a toast whose text passes [ok], running the main looper that the send resumes on. */
    private fun waitForToast(ok: (String?) -> Boolean) = rule.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        ok(ShadowToast.getTextOfLatestToast())
    }

    /** Reopens History so it reloads, as MainActivity does when it resumes. */
    private fun reopenHistory() { tab("Words"); tab("History") }

    @Test
    fun aWordAddedInWordsWithItsSoundsLikeIsInThePromptsVocabulary() {
        tab("Words")
        field("Word").performTextInput("Dalteria")
        field("Sounds like (optional)").performTextInput("doll tearia")
        click("Add word")
        rule.onNodeWithText("Sounds like doll tearia").assertExists()
        val prompt = Prompt.system(Style.CLEAN, "•", "", app.dictionary.all())
        assertTrue(prompt.contains("- Dalteria (can sound like: doll tearia)"))
    }

    @Test
    fun aSnippetIsAddedAndRemoved() {
        tab("Words")
        field("When I say").performTextInput("my address")
        field("Write this").performTextInput("1 Main Street")
        click("Add snippet")
        assertEquals(listOf(Snippet("my address", "1 Main Street")), app.snippets.all())
        find(hasContentDescription("Remove my address")).performClick()
        assertTrue(app.snippets.all().isEmpty())
        rule.onNodeWithText("1 Main Street").assertDoesNotExist()
    }

    @Test
    fun historyListsADictationAndCopiesIt() {
        app.history.add(entry("Meet at noon"))
        tab("History")
        click("Copy")
        assertEquals("Meet at noon", clipboard())
        // "Keep history for" reaches only as far as the setting keeps.
        find(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(90f) }
        rule.onNodeWithText("Keep history for: 30 days").assertExists()
    }

    @Test
    fun appsGivesAnAppAProfile() {
        val work = app.settings.profiles.add("Work")!!
        app.settings.recentPackages = listOf(app.packageName)
        tab("Apps")
        rule.onNodeWithText("Utter").performClick()
        rule.onNodeWithText("Always Work").performClick()
        rule.onNodeWithText("Save").performClick()
        assertEquals(work.id, app.settings.profiles.apps[app.packageName])
        assertEquals("Work", app.settings.profiles.forApp(app.packageName).name)
        rule.onNodeWithText("Work").assertExists()
    }

    /** Unsent is the recording's rule, not the error's; a resend's words are copied, a failed one keeps the recording. */
    @Test
    fun historyResendsByTheEntrysOwnRuleAndReportsWhatItGot() {
        val server = StubServer.start()
        try {
            app.history.add(entry("Failed but sent", error = "Timed out"))
            val time = System.currentTimeMillis() + 1
            val audio = app.history.unsentFileFor(time, "ogg")
            app.history.add(entry("").copy(time = time, unsentAudio = audio.path, error = "No connection"))
            audio.writeBytes(ByteArray(3000) { (it % 7).toByte() })
            tab("History")
            find(hasText("Failed but sent")).assertExists()
            find(hasText("Not sent yet")).assertExists()
            app.settings.run {
                aiProvider = AiProvider.CUSTOM
                customBase = "http://127.0.0.1:${server.address.port}/v1"
                customKey = "wrong-key"
                customChatModel = "gpt-4.1-mini"
                customSttModel = "gpt-4o-mini-transcribe"
            }
            // Refused: the send says so and keeps the recording.
            click("Send again")
            waitForToast { it != null }
            assertTrue(app.history.all().single { it.time == time }.isUnsent)
            assertTrue(audio.exists())
            app.settings.customKey = AiStub.KEY
            click("Send again")
            waitForToast { it == "Sent and copied" }
            val sent = app.history.all().single { it.time == time }
            assertFalse(sent.isUnsent)
            assertEquals(sent.text, clipboard())
            assertFalse(audio.exists())
            reopenHistory()
            rule.onNodeWithText("Not sent yet").assertDoesNotExist()
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun anAppsLanguageKeepsAsSpokenApartFromTheProfilesOwn() {
        val pkg = app.packageName
        app.settings.recentPackages = listOf(pkg)
        tab("Apps")
        rule.onNodeWithText("Utter").performClick()
        rule.onNodeWithText("The profile's language").performScrollTo().performClick()
        rule.onNodeWithText("Same language I speak").performClick()
        rule.onNodeWithText("Save").performClick()
        // "" is an override of its own, so the style is kept and reads "as spoken".
        assertEquals("", app.settings.appStyles[pkg]?.language)
        rule.onNodeWithText("as spoken", substring = true).assertExists()
        rule.onNodeWithText("Utter").performClick()
        rule.onNodeWithText("Same language I speak").performScrollTo().performClick()
        rule.onNodeWithText("The profile's language").performClick()
        rule.onNodeWithText("Save").performClick()
        assertNull(app.settings.appStyles[pkg])
        rule.onNodeWithText("Default style").assertExists()
    }

    @Test
    fun wordsListLearnedOnesApartRemoveThemAndNeedAWordToAdd() {
        app.dictionary.replaceAll(listOf(Term("Kotlin", "cot lin"), Term("Zed", "", learned = true)))
        tab("Words")
        find(hasText("Add word")).assertIsNotEnabled()
        find(hasText("Learned from your corrections")).assertExists()
        find(hasContentDescription("Remove Zed")).performClick()
        assertEquals(listOf("Kotlin"), app.dictionary.all().map { it.term })
        rule.onNodeWithText("Learned from your corrections").assertDoesNotExist()
        find(hasContentDescription("Remove Kotlin")).performClick()
        assertTrue(app.dictionary.all().isEmpty())
    }
}
