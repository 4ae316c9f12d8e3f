/*
 * Checks that sharing selected text to ReadAloudActivity makes it speak that text and close. The
 * activity is built with an ACTION_PROCESS_TEXT intent. The test then signals that text-to-speech
 * setup succeeded and runs the main looper before checking what was spoken.
 */
package com.dalteria.utter.ui

import android.content.Intent
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(AndroidJUnit4::class)
class ReadAloudActivityTest {
    @Test
    fun theSelectedTextIsReadAloudAndTheActivityGoes() {
        val intent = Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain")
            .putExtra(Intent.EXTRA_PROCESS_TEXT, "Read this out, please.")
        val activity = Robolectric.buildActivity(ReadAloudActivity::class.java, intent).setup().get()
        // The activity is already finishing once setup ends, before any speech is checked.
        assertTrue(activity.isFinishing)
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Text-to-speech setup success is signalled by the test, and the looper is run, so that
        // the spoken text is only checked after both.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Read this out, please.", tts.lastSpokenText)
    }
}
