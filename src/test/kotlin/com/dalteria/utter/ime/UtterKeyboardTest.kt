/*
 * Drives the input method service under Robolectric against a local stub AI server that setUp
 * configures as the custom provider. open() builds the service, installs a privileged-operations
 * object that records every keyboard switch into switchedTo, gives the window a token, starts
 * input on a Field holding the given text, and shows the window. press() clicks the one view whose
 * content description matches a label. The dictation test writes a generated WAV into the cache,
 * advances the clock, stops through the Dictate button, and polls until dictation is Idle.
 */
package com.dalteria.utter.ime

import android.Manifest
import android.inputmethodservice.InputMethodService
import android.os.IBinder
import android.os.Looper
import android.view.View
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethod
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.android.internal.infra.AndroidFuture
import com.android.internal.inputmethod.IInputMethodPrivilegedOperations
import com.android.internal.inputmethod.InputMethodPrivilegedOperations
import com.dalteria.utter.UtterApp
import com.dalteria.utter.core.AiProvider
import com.dalteria.utter.core.DictationState
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import stubs.AiStub
import stubs.StubServer

@RunWith(AndroidJUnit4::class)
class UtterKeyboardTest {
    private val app = UtterApp.from(ApplicationProvider.getApplicationContext())
    private var server: HttpServer? = null

    /** The keyboards the system was asked to switch to. */
    private val switchedTo = ArrayList<String>()

    /** A field whose editor actions are recorded. */
    private class Field(view: View) : BaseInputConnection(view, true) {
        // Editor action codes, in the order the keyboard sent them.
        val actions = ArrayList<Int>()
        // Records the code and returns the result of add, which is true.
        override fun performEditorAction(actionCode: Int): Boolean = actions.add(actionCode)
    }

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        server = StubServer.start()
        app.settings.run {
            aiProvider = AiProvider.CUSTOM
            customBase = "http://127.0.0.1:${server!!.address.port}/v1"
            customKey = AiStub.KEY
            customChatModel = "gpt-4.1-mini"
            customSttModel = "whisper-1"
        }
    }

    @After
    fun stopServer() = server?.stop(0) ?: Unit

    /** Opens the keyboard on a field holding [text], with the given [imeOptions]. */
    private fun open(text: String = "", imeOptions: Int = EditorInfo.IME_ACTION_NONE): Pair<UtterKeyboard, Field> {
        // Creates the service and runs its onCreate.
        val ime = Robolectric.setupService(UtterKeyboard::class.java)
        // The system's side of switchInputMethod, which Robolectric leaves unset.
        (InputMethodService::class.java.getDeclaredField("mPrivOps").apply { isAccessible = true }.get(ime)
            as InputMethodPrivilegedOperations).set(object : IInputMethodPrivilegedOperations.Default() {
            // Each switch request lands here: the id is recorded, and the future is completed with
            // null so the request is answered.
            override fun setInputMethod(id: String, future: AndroidFuture<*>) {
                switchedTo += id
                @Suppress("UNCHECKED_CAST") (future as AndroidFuture<Any?>).complete(null)
            }
        })
        val window = ime.window
        // setToken is not public, so it is called by reflection, with a fresh Binder as the token.
        window.javaClass.getDeclaredMethod("setToken", IBinder::class.java).apply { isAccessible = true }
            .invoke(window, android.os.Binder())
        // commitText with 1 leaves the cursor after the text, so "Hello" puts the cursor at 5 and
        // dictation lands at the end.
        val field = Field(View(ime)).apply { commitText(text, 1) }
        // The package name makes the field look as if it belongs to another app.
        val info = EditorInfo().apply { packageName = "com.example.notes"; this.imeOptions = imeOptions }
        (ime.onCreateInputMethodInterface() as InputMethod).startInput(field, info)
        ime.showWindow(true)
        return ime to field
    }

    private fun press(ime: UtterKeyboard, label: String) {
        val found = ArrayList<View>()
        // Matches content descriptions, not shown text; single() fails if no view matches or if
        // more than one does.
        ime.window.window!!.decorView.findViewsWithText(found, label, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        found.single().performClick()
    }

    /** 0.3 s of a tone, a pause, 0.5 s of another, as a 16 kHz WAV: the stand-in hears "three five". */
    private fun speech(): ByteArray {
        val pcm = java.io.ByteArrayOutputStream()
        // 0.3 s at 16000 samples/s gives 4800 samples, the 0 Hz pause gives 3200 zero samples, and
        // 0.5 s gives 8000. An amplitude of 16000 fits in a signed 16-bit sample.
        for ((hz, sec) in listOf(440.0 to 0.3, 0.0 to 0.2, 660.0 to 0.5)) repeat((sec * 16000).toInt()) { i ->
            val v = (Math.sin(2 * Math.PI * hz * i / 16000) * 16000).toInt()
            // Low byte first, then high byte (little-endian). The masks keep the two's-complement
            // bytes of negative samples.
            pcm.write(v and 0xFF); pcm.write(v shr 8 and 0xFF)
        }
        val data = pcm.toByteArray()
        // A 44-byte little-endian header: RIFF size 36 plus the data length, a 16-byte fmt chunk,
        // format 1 (PCM), one channel, 16000 Hz, byte rate 32000 (16000 × 2 bytes), block align 2,
        // 16 bits, then the data length. The samples follow it.
        return java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + data.size).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(16000).putInt(32000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(data.size).array() + data
    }

    @Test
    fun opensListeningAndTypesTheDictationWithSpacingThenGoesBack() {
        // Gives the keyboard a previous keyboard to go back to; the test checks at the end that it
        // asked to switch to exactly this one.
        app.settings.lastOtherKeyboard = "com.example.keys/.Keys"
        val (ime, field) = open("Hello")
        // imeAutoListen is on by default: the keyboard is already listening for this field.
        assertTrue(app.dictation.state is DictationState.Recording)
        // Puts the generated audio at the path the dictation reads.
        File(app.cacheDir, "dictation.ogg").writeBytes(speech())
        // Moves the emulated clock 600 ms on between the start of recording and the stop.
        ShadowSystemClock.advanceBy(Duration.ofMillis(600))
        press(ime, "Dictate")
        val end = System.currentTimeMillis() + 20_000
        // Waits up to 20 s of wall time, idling the main looper and sleeping 10 ms so background
        // work can post its result back.
        while (app.dictation.state != DictationState.Idle && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10)
        }
        // A space goes between the existing "Hello" and the dictated words.
        assertEquals("Hello Three five.", field.editable.toString())
        assertEquals(listOf("com.example.keys/.Keys"), switchedTo)
    }

    @Test
    fun returnWithNoSendButtonSendsTheEditorAction() {
        // Turned off so the keyboard opens without starting to record.
        app.settings.imeAutoListen = false
        val (ime, field) = open("hi", EditorInfo.IME_ACTION_SEND)
        // The field's imeOptions ask for SEND, so Return sends that action once rather than
        // anything else.
        press(ime, "Return")
        assertEquals(listOf(EditorInfo.IME_ACTION_SEND), field.actions)
    }
}
