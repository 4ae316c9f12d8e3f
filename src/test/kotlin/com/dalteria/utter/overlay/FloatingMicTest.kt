/*
 * Tests the accessibility-service overlays (floating mic, Fix button, dismiss target and note
 * windows) on a fake screen. keyboardAt sets one input-method window at a given top; field()
 * builds a focused editable node under a root and makes that root the active window; event() hands
 * accessibility events from the chat app to the service. Overlays are found by their layout-param
 * title in the shadow window manager. waitFor steps the main looper in 50 ms of emulated time and
 * briefly sleeps so worker threads can progress, failing after 20 s. The dictation tests aim the
 * custom AI provider at a local stub server.
 */
package com.dalteria.utter.overlay

import android.Manifest
import android.accessibilityservice.InputMethod
import android.graphics.Rect
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.SurroundingText
import android.view.inputmethod.TextAttribute
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dalteria.utter.UtterApp
import com.dalteria.utter.core.AiProvider
import com.dalteria.utter.core.DictationState
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import kotlin.math.PI
import kotlin.math.sin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAccessibilityInputConnection
import org.robolectric.shadows.ShadowAccessibilityRecord
import org.robolectric.shadows.ShadowRemoteAccessibilityInputConnection
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.util.ReflectionHelpers
import stubs.AiStub
import stubs.StubServer

/** The floating mic in another app: a 360 x 800 px screen with the keyboard's top at y 500. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h800dp-mdpi", shadows = [FloatingMicTest.NullAttributeConnection::class])
class FloatingMicTest {
    private val app = UtterApp.from(ApplicationProvider.getApplicationContext())
    private lateinit var service: UtterAccessibilityService
    private lateinit var wm: WindowManager
    private var server: HttpServer? = null

    @Before
    fun connect() {
        // Creates the service and runs its onCreate; onServiceConnected is protected, hence the
        // reflection.
        service = Robolectric.setupService(UtterAccessibilityService::class.java)
        // Robolectric does not connect the service; the system would.
        UtterAccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(service)
        // The service's own WindowManager, so the overlays it adds show up in the shadow that
        // window() searches.
        wm = service.getSystemService(WindowManager::class.java)!!
        // Each test starts with the keyboard's top at y 500 of the 800 px screen.
        keyboardAt(KEYBOARD_TOP)
    }

    @After
    fun stop() = server?.stop(0) ?: Unit

    // ---- the scene ----

    private fun keyboardAt(top: Int) {
        val ime = AccessibilityWindowInfo.obtain()
        shadowOf(ime).setType(AccessibilityWindowInfo.TYPE_INPUT_METHOD)
        // The keyboard spans from `top` to the bottom of the 360 x 800 screen.
        shadowOf(ime).setBoundsInScreen(Rect(0, top, 360, 800))
        // Replaces the service's window list with just this keyboard window.
        shadowOf(service).setWindows(listOf(ime))
    }

    private fun node(bounds: Rect, text: String? = null, desc: String? = null, id: String? = null) =
        AccessibilityNodeInfo.obtain().apply {
            packageName = APP; setBoundsInScreen(bounds); isVisibleToUser = true; isEnabled = true
            // Nodes without text (button-like nodes found by description or id) are clickable;
            // nodes with text are not, unless the caller changes it as field() does.
            this.text = text; contentDescription = desc; viewIdResourceName = id; isClickable = text == null
        }

    /**
     * The app's window: a focused text box at [box] holding [text] (it takes ACTION_SET_TEXT like
     * a real one), beside [others].
     */
    private fun field(box: Rect = Rect(10, 100, 350, 160), text: String = "", inputType: Int = InputType.TYPE_CLASS_TEXT, vararg others: AccessibilityNodeInfo): AccessibilityNodeInfo {
        val f = node(box, text).apply { isEditable = true; isFocused = true; isClickable = true; this.inputType = inputType }
        // Acts like a real box: ACTION_SET_TEXT writes its argument into the node's text, so later
        // reads see the replacement. Every action reports success.
        shadowOf(f).setOnPerformActionListener { action, args ->
            if (action == AccessibilityNodeInfo.ACTION_SET_TEXT) f.text = args.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE)
            true
        }
        // The root covers the screen above the keyboard, 0 to 500.
        val root = node(Rect(0, 0, 360, 500))
        shadowOf(root).addChild(f)
        others.forEach { shadowOf(root).addChild(it) }
        // Each call replaces the previous tree, so only the latest field and its neighbours are
        // visible to the service.
        shadowOf(service).setRootInActiveWindow(root)
        return f
    }

    private fun event(type: Int, source: AccessibilityNodeInfo? = null) {
        // Every event appears to come from the chat app.
        val e = AccessibilityEvent(type).apply { packageName = APP }
        // The source node is attached through the shadow record.
        if (source != null) Shadow.extract<ShadowAccessibilityRecord>(e).setSourceNode(source)
        service.onAccessibilityEvent(e)
    }

    /** The overlay window titled [title], if it is up. */
    private fun window(title: String): View? = Shadow.extract<ShadowWindowManagerImpl>(wm).views
        .firstOrNull { (it.layoutParams as? WindowManager.LayoutParams)?.title == title }

    /**
     * The first BubbleView in the mic window, or null when that window is not up.
     */
    private fun mic(): BubbleView? = window("Utter mic")?.let { find(it) { v -> v is BubbleView } as BubbleView? }

    private fun find(v: View, match: (View) -> Boolean): View? {
        if (match(v)) return v
        // Depth-first in child order; the first match wins.
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), match)?.let { return it }
        return null
    }

    /** Runs the main looper, and lets the service's worker run, until [done]. */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            // On timeout the message shows the dictation state, each history entry's text and
            // error, and the latest toast.
            check(System.currentTimeMillis() < end) { "timed out; dictation: ${app.dictation.state}; ${app.history.all().map { it.text + it.error }}; toast: ${org.robolectric.shadows.ShadowToast.getTextOfLatestToast()}" }
            // idleFor advances emulated time, so delayed posts such as fades run; the sleep lets
            // real threads move on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
    }

    private fun showMic(f: AccessibilityNodeInfo = field()): BubbleView {
        event(AccessibilityEvent.TYPE_VIEW_FOCUSED, f)
        // Waits until the mic is fully opaque, not just added.
        waitFor { mic()?.alpha == 1f }
        return mic()!!
    }

    private fun touch(v: View, action: Int, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        // Down time and event time are equal and the meta state is 0; x and y are in the view's
        // coordinates.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0))
    }

    private fun tap(v: View) {
        // Down then up at the same point, with no move in between, is a tap.
        touch(v, MotionEvent.ACTION_DOWN, 1f, 1f)
        touch(v, MotionEvent.ACTION_UP, 1f, 1f)
    }

    /**
     * With the mdpi qualifier the density is 1, so dp and px are equal here.
     */
    private fun px(dp: Int) = dp * service.resources.displayMetrics.density

    /** The mic's window top for a given anchor: its height (48 dp + 4) and the 8 dp gap above it. */
    private fun micTopFor(anchor: Int) = (anchor - px(52) - px(app.settings.bubbleGapDp)).toInt()

    /**
     * The mic window's top is the y of its layout params.
     */
    private fun micTop() = (window("Utter mic")!!.layoutParams as WindowManager.LayoutParams).y

    private fun aiAtStandIn() {
        // Stored so the @After step stops it; only the tests that call this start a server.
        val port = StubServer.start().also { server = it }.address.port
        app.settings.run {
            aiProvider = AiProvider.CUSTOM
            customBase = "http://127.0.0.1:$port/v1"
            customKey = AiStub.KEY
            customChatModel = "gpt-4.1-mini"
            customSttModel = "gpt-4o-mini-transcribe"
        }
    }

    /** Starts the service's own input channel on the box, as the system does with the input method flag. */
    private fun startInput(imeOptions: Int = 0): ShadowAccessibilityInputConnection {
        // Gives the service a fresh InputMethod by reflection, which the shadow's startInput then
        // uses.
        ReflectionHelpers.setField(service, "mInputMethod", InputMethod(service))
        // imeOptions carries the box's enter action, e.g. SEND for the send-button check.
        shadowOf(service).startInput(EditorInfo().also { it.packageName = APP; it.fieldId = 7; it.inputType = InputType.TYPE_CLASS_TEXT; it.imeOptions = imeOptions })
        // The shadow records each commitText call, which the tests read back.
        return Shadow.extract(service.inputMethod!!.currentInputConnection)
    }

    // ---- the jobs ----

    @Test
    fun aFocusedTextFieldShowsTheMicAboveTheKeyboard() {
        assertNull(mic())
        showMic()
        // With the default 8 dp gap and density 1: 500 - 52 - 8 = 440.
        assertEquals(micTopFor(KEYBOARD_TOP), micTop())
    }

    @Test
    fun aDictationThroughTheAiStandInLandsInTheFieldThroughDirectInput() {
        aiAtStandIn()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val conn = startInput()
        // The box's editor: what was there, then whatever was committed.
        conn.setSurroundingTextCallback { _, _, _ ->
            val t = "Note:" + conn.commitTextArguments.joinToString("") { it.text() }
            // The cursor sits at the end with no selection and offset 0, so the service sees
            // "Note:" followed by every piece committed so far.
            SurroundingText(t, t.length, t.length, 0)
        }
        val mic = showMic()
        // The first tap starts recording.
        tap(mic.mainButton)
        assertTrue(app.dictation.state is DictationState.Recording)
        // Written after recording starts, at the path the dictation reads, so the stop picks it
        // up.
        File(app.cacheDir, "dictation.ogg").writeBytes(wav())
        ShadowSystemClock.advanceBy(Duration.ofMillis(600))
        // The second tap stops recording and sends the audio.
        tap(mic.mainButton)
        waitFor { conn.commitTextArguments.isNotEmpty() }
        val heard = app.history.all().single().text
        assertTrue(heard.isNotBlank())
        // History holds exactly one entry, and the single commit equals it once the spacing around
        // it is trimmed.
        assertEquals(heard, conn.commitTextArguments.single().text().toString().trim())
    }

    @Test
    fun aCorrectionTypedOverTheInsertedWordsIsLearnedAndCanBeUndone() {
        val f = field(text = "Meet me at the Latvia office")
        showMic(f)
        // Reports text as inserted by the keyboard; the wait that follows reads the private
        // `tracker` until the service has set it.
        service.onKeyboardInserted("Meet me at the Latvia office")
        waitFor { ReflectionHelpers.getField<Any?>(service, "tracker") != null }
        // Changes one word of the inserted text, as a user typing over it would, and reports it
        // with a text-changed event.
        f.text = "Meet me at the Dalteria office"
        event(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED, f)
        // Moving on to another box ends the correction.
        event(AccessibilityEvent.TYPE_VIEW_FOCUSED, node(Rect(0, 300, 360, 340), "Subject").apply { isEditable = true })
        // Focusing another box ends the correction, and the note window appears.
        waitFor { window("Utter note") != null }
        // The learned entry holds the new word as the term and the word it replaced as soundsLike.
        val term = app.dictionary.all().single { it.term == "Dalteria" }
        assertEquals("Latvia", term.soundsLike)
        assertTrue(term.learned)
        // Clicking Undo in the note removes the learned entry again.
        find(window("Utter note")!!) { it is android.widget.TextView && it.text == "Undo" }!!.performClick()
        waitFor { app.dictionary.all().none { it.term == "Dalteria" } }
    }

    @Test
    fun fixReplacesTheFieldsText() {
        aiAtStandIn()
        // The double space is left in the input.
        val f = field(text = "i think  so")
        showMic(f)
        // The Fix button has its own window, which appears after the mic.
        waitFor { window("Utter Fix my text") != null }
        val fix = find(window("Utter Fix my text")!!) { it.contentDescription == "Fix my text" }!!
        // The round button fills its 40 dp window.
        assertEquals(px(40).toInt(), fix.width)
        fix.performClick()
        waitFor { window("Utter note") != null }
        // The field's text was replaced through the ACTION_SET_TEXT listener.
        assertEquals("I think so.", f.text.toString())
    }

    @Test
    fun draggingTheMicOntoTheDismissTargetHidesIt() {
        val mic = showMic(field(text = "Hi"))
        waitFor { window("Utter Fix my text") != null }
        fun fixTop() = (window("Utter Fix my text")!!.layoutParams as WindowManager.LayoutParams).y
        // A drag to a new place: the Fix button steps aside while the finger moves, then sits above the mic again.
        touch(mic.mainButton, MotionEvent.ACTION_DOWN, 300f, 420f)
        touch(mic.mainButton, MotionEvent.ACTION_MOVE, 300f, 300f)
        assertNull(window("Utter Fix my text"))
        touch(mic.mainButton, MotionEvent.ACTION_UP, 300f, 300f)
        waitFor { window("Utter Fix my text") != null }
        // After the drop the Fix window sits 48 px (48 dp at density 1) above the mic.
        assertEquals(micTop() - px(48).toInt(), fixTop())
        // The edge setting and the mic's top are captured before the drag to the dismiss target,
        // to compare against later.
        val edge = app.settings.bubbleEdgeDp
        val top = micTop()
        touch(mic.mainButton, MotionEvent.ACTION_DOWN, 300f, 300f)
        // The first move of this drag brings up the dismiss target window.
        touch(mic.mainButton, MotionEvent.ACTION_MOVE, 250f, 330f)
        val target = window("Utter dismiss target")!!.layoutParams as WindowManager.LayoutParams
        // Aims at the centre of the target from its layout params.
        val x = target.x + target.width / 2f
        val y = target.y + target.height / 2f
        touch(mic.mainButton, MotionEvent.ACTION_MOVE, x, y)
        touch(mic.mainButton, MotionEvent.ACTION_UP, x, y)
        // It goes back to where it was before it fades away.
        assertEquals(top, micTop())
        waitFor { mic() == null }
        // The target window goes away with the mic.
        assertNull(window("Utter dismiss target"))
        // The place from before the drag is kept, and the mic stays away while this keyboard is up.
        assertEquals(edge, app.settings.bubbleEdgeDp)
        event(AccessibilityEvent.TYPE_VIEW_FOCUSED, field())
        // One second of emulated time lets any delayed show run before checking that the mic stays
        // hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertNull(mic())
    }

    @Test
    fun aPasswordFieldShowsNoMic() {
        showMic()
        // A password variation on a text input: focusing it takes the mic away.
        val password = field(Rect(10, 200, 350, 260), inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        event(AccessibilityEvent.TYPE_VIEW_FOCUSED, password)
        waitFor { mic() == null }
    }

    // ---- the rules they rest on ----

    @Test
    fun theMicSitsAboveTheKeyboardOrAboveABoxThatSitsOnIt() {
        // A one-line box resting on the keyboard: the mic goes above the box, not over it.
        showMic(field(Rect(10, 440, 350, 498)))
        // The box's top (440) is used: 440 - 52 - 8 = 380.
        assertEquals(micTopFor(440), micTop())
        // A tall box reaching the keyboard is not covered that way: the keyboard's top counts.
        event(AccessibilityEvent.TYPE_VIEW_FOCUSED, field(Rect(10, 100, 350, 498)))
        // For this tall box the keyboard's top is used again, 440; waitFor because the move
        // happens after the event is handled.
        waitFor { micTop() == micTopFor(KEYBOARD_TOP) }
        // The keyboard moves, and the mic follows.
        keyboardAt(450)
        // A window-state event makes the service read the windows again; with the keyboard at 450
        // the mic goes to 450 - 60 = 390.
        event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
        waitFor { micTop() == micTopFor(450) }
    }

    @Test
    fun aSendButtonIsFoundByItsLabelOrIdNearTheBox() {
        // Focuses a box at (10, 400)-(300, 450) beside the given nodes, then waits for
        // findChatSend to report through its callback. Each call replaces the previous tree.
        fun hasSend(vararg others: AccessibilityNodeInfo): Boolean {
            event(AccessibilityEvent.TYPE_VIEW_FOCUSED, field(Rect(10, 400, 300, 450), "Hi", others = others))
            var found: Boolean? = null
            service.findChatSend { found = it }
            waitFor { found != null }
            return found!!
        }
        // Just right of the box, in the same vertical band.
        val beside = Rect(305, 400, 355, 450)
        // Accepted: a "Send" description, a description starting with "Send message", and a
        // resource id ending in btn_send. Rejected: "Send photo" and "Attach".
        assertTrue(hasSend(node(beside, desc = "Send")))
        assertTrue(hasSend(node(beside, desc = "Send message to Ana")))
        assertTrue(hasSend(node(beside, id = "com.example.chat:id/btn_send")))
        assertFalse(hasSend(node(beside, desc = "Send photo")))
        assertFalse(hasSend(node(beside, desc = "Attach")))
        // Too far below the box to belong to it.
        assertFalse(hasSend(node(Rect(305, 10, 355, 60), desc = "Send")))
        // A box whose own enter key sends needs no button.
        startInput(EditorInfo.IME_ACTION_SEND)
        // With the input channel reporting IME_ACTION_SEND, no button node is needed.
        assertTrue(hasSend())
    }

    /** A 16 kHz WAV of one second of tone: the stand-in hears one word. */
    private fun wav(): ByteArray {
        val pcm = ByteArrayOutputStream()
        // 16000 samples of 440 Hz is one second; the header that follows has the same layout as in
        // the keyboard test.
        repeat(16000) { i ->
            val v = (sin(2 * PI * 440 * i / 16000) * 16000).toInt()
            pcm.write(v and 0xFF); pcm.write(v shr 8 and 0xFF)
        }
        val body = pcm.toByteArray()
        return ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + body.size).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(16000).putInt(32000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(body.size).array() + body
    }

    /** Robolectric's input connection refuses the null text attribute that the platform takes. */
    @Implements(className = "com.android.internal.inputmethod.RemoteAccessibilityInputConnection", isInAndroidSdk = false)
    class NullAttributeConnection : ShadowRemoteAccessibilityInputConnection() {
        /**
         * Replaces a null attribute with an empty built one before calling the shadow's own
         * commitText.
         */
        @Implementation(minSdk = 33)
        public override fun commitText(text: CharSequence, newCursorPosition: Int, attribute: TextAttribute?) =
            super.commitText(text, newCursorPosition, attribute ?: TextAttribute.Builder().build())
    }

    private companion object {
        /**
         * The package used for every node, event and EditorInfo in these tests.
         */
        const val APP = "com.example.chat"
        const val KEYBOARD_TOP = 500
    }
}
