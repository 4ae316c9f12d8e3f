/*
 * Launches MainActivity under Robolectric with an empty Compose rule, so the rule finds whatever
 * Compose content the scenario or controller starts. A local stub server, started for each test
 * instance, is given to the app as a Gemini-style base through endpointOverride. The tests cover
 * the launcher start on the setup tab, the "tab" extra at creation and on new intents, saving and
 * testing a key, and dictation on the try-it card filling app.inApp.field.
 */
package com.dalteria.utter.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dalteria.utter.UtterApp
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSystemClock
import stubs.AiStub
import stubs.StubServer

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * The cast fails if the application is not UtterApp.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Context>() as UtterApp
    private val server = StubServer.start()
    /**
     * The base path the app is given through endpointOverride.
     */
    private val gemini = "http://127.0.0.1:${server.address.port}/v1beta"

    @After
    fun stop() = server.stop(0)

    /** Also the README's start command: it leaves a picture of the first screen in target/. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w411dp-h891dp")
    fun theLauncherStartsUtterOnTheSetupTab() {
        // Uses the launcher intent from the package manager, so the manifest's launcher entry is
        // what is exercised; `!!` fails if there is none.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        ActivityScenario.launch<MainActivity>(launch).use { scenario ->
            rule.onNodeWithText("Set up").assertExists()
            rule.onNodeWithText("Allow the microphone").assertExists()
            // NATIVE graphics mode lets draw produce real pixels; the bitmap takes the decor
            // view's size under the 411 x 891 dp qualifiers.
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(picture))
                File("target").mkdirs()
                // The path is relative to the working directory; PNG is lossless, so the quality
                // value has no effect.
                File("target/first-screen.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }
    }

    @Test
    fun theTabExtraOpensSettingsAtStartAndWhileOpen() {
        // Tab 4 opens on the screen showing "Gemini model"; tab 0 on "Set up". newIntent delivers
        // each extra to the running activity.
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("tab", 4)).setup()
        rule.onNodeWithText("Gemini model").assertExists()
        controller.newIntent(Intent().putExtra("tab", 0))
        rule.onNodeWithText("Set up").assertExists()
        controller.newIntent(Intent().putExtra("tab", 4))
        rule.onNodeWithText("Gemini model").assertExists()
        // The controller was built by hand, so its lifecycle is ended by hand.
        controller.pause().stop().destroy()
    }

    @Test
    fun savingAGeminiKeyStoresItAndChecksIt() {
        app.settings.endpointOverride = gemini
        ActivityScenario.launch(MainActivity::class.java).use {
            // The key goes in with surrounding spaces; the assertion below shows it is stored
            // without them.
            rule.onNode(hasSetTextAction() and hasText("Gemini API key")).performScrollTo().performTextInput(" ${AiStub.KEY} ")
            rule.onNodeWithText("Save & test").performScrollTo().performClick()
            // Waits up to 10 s for the confirmation text to appear.
            rule.waitUntil(10_000) { rule.onAllNodesWithText("Key works. You're set.").fetchSemanticsNodes().isNotEmpty() }
            assertEquals(AiStub.KEY, app.settings.apiKey)
            // After a good save, a button appears for testing the saved key.
            rule.onNodeWithText("Test saved key").assertExists()
        }
    }

    @Test
    fun dictatingOnTheTryItCardPutsTheTextInItsField() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        app.settings.apiKey = AiStub.KEY
        app.settings.endpointOverride = gemini
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithContentDescription("Dictate").performScrollTo().performClick()
            // Robolectric's recorder writes no file: put the recording where it would be.
            File(app.cacheDir, "dictation.ogg").writeBytes(ByteArray(26))
            ShadowSystemClock.advanceBy(Duration.ofMillis(800))
            rule.onNodeWithContentDescription("Stop").performClick()
            // The main looper is idled on each poll so results posted back to it are applied.
            rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); app.inApp.field.text.isNotEmpty() }
            // The stand-in describes audio it can't hear by its size.
            assertEquals("A recording of 26 bytes.", app.inApp.field.text)
        }
    }

}
