package com.dalteria.utter.overlay

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.HapticFeedbackConstants
import android.view.WindowInsets
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import android.view.inputmethod.EditorInfo
import android.widget.Toast
import com.dalteria.utter.UtterApp
import com.dalteria.utter.core.CorrectionLearner
import com.dalteria.utter.core.DictationHost
import com.dalteria.utter.core.DictationState
import com.dalteria.utter.core.EditTarget
import com.dalteria.utter.core.FieldContext
import com.dalteria.utter.core.LicenseGate
import com.dalteria.utter.core.OutputCleaner
import com.dalteria.utter.core.PrivateClipboard
import com.dalteria.utter.core.Prompt
import com.dalteria.utter.core.TextMerge
import com.dalteria.utter.core.countWords
import com.dalteria.utter.ui.MainActivity
import com.dalteria.utter.ui.Setup
import kotlin.concurrent.thread

/**
 * Utter's on-screen helper: the floating mic above the keyboard in other apps, plus the read-aloud,
 * fix, edit and auto-send actions built around a dictation.
 *
 * Screen reads run on a worker thread; view work is posted back to the main thread.
 */
class UtterAccessibilityService : AccessibilityService(), DictationHost, BubbleController.Callbacks {

    private val main = Handler(Looper.getMainLooper())
    private val workerThread = HandlerThread("utter-screen").apply { start() }
    private val worker = Handler(workerThread.looper)

    private lateinit var app: UtterApp
    private lateinit var bubble: BubbleController

    private var keyboardUp = false
    /** Package of the keyboard last seen; a change is remembered in Setup. */
    private var imePkg: String? = null
    /** Set when the user dismisses the mic; cleared once the keyboard closes. */
    private var dismissedForKeyboard = false
    @Volatile private var target: AccessibilityNodeInfo? = null
    @Volatile private var targetPkg: String? = null

    /** Top edge (px) of the keyboard at the last sighting. */
    private var keyboardTop = 0

    /**
     * Distance (px) between the keyboard top and where the mic was anchored, reused to keep the mic
     * in place while a dictation is in progress.
     */
    private var anchorOffset = 0

    private lateinit var notePill: ActionPill
    private lateinit var sendPill: ActionPill

    /** Debounced on the main thread, then computed on the worker. */
    private val evaluateRunnable = Runnable { worker.removeCallbacks(computeRunnable); worker.post(computeRunnable) }
    private val computeRunnable = Runnable { computeAndApply() }

    private val dismissErrorRunnable = Runnable { app.dictation.dismissError() }
    private val clearEditOffer = Runnable { bubble.editOffered = false }

    /**
     * Bumped at the start of every fresh dictation. Delayed work carries the number it was born with
     * and does nothing once a newer dictation has started.
     */
    @Volatile private var dictationSeq = 0

    /**
     * The editor key of the box the current dictation started in. Text is committed through the input
     * connection only while the focused editor still has this key.
     */
    @Volatile private var startEditorKey: String? = null

    /** The field last seen taking focus, used as a fallback when the focus read finds nothing. */
    @Volatile private var lastFocusedEditable: AccessibilityNodeInfo? = null

    /** True while a Fix request is running. */
    @Volatile private var fixing = false

    /**
     * The most recent insertion as (editor key, text), used to find the last dictation for edits.
     */
    @Volatile private var lastInsert: Pair<String?, String>? = null

    /**
     * Learns the user's corrections to the latest insertion.
     */
    private var tracker: CorrectionTracker? = null

    /**
     * The keyboard's states around the keyboard toggle (see [onKeyboardToggle]).
     */
    private enum class Tuck { NONE, HIDING, TUCKED }

    /** The field that was focused when the keyboard was tucked. */
    @Volatile private var tuckedField: AccessibilityNodeInfo? = null

    @Volatile private var tuck = Tuck.NONE

    /**
     * Works out, on the worker, whether a keyboard is up, where the mic should sit above it and
     * whether the focused field may be dictated into.
     */
    private fun compute(): Decision {
        val imeBounds = Rect()
        val minHeight = 48 * resources.displayMetrics.density
        // Reading windows can throw, so a failed read counts as no keyboard.
        val win = runCatching { windows.firstOrNull { it.type == AccessibilityWindowInfo.TYPE_INPUT_METHOD } }.getOrNull()
        val imeWin = win?.takeIf {
            it.getBoundsInScreen(imeBounds)
            // A keyboard window counts only if it is at least 48 dp tall and does not start at the
            // screen's top edge. With density 2.75, that is 132 px.
            imeBounds.height() >= minHeight && imeBounds.top > 0
        }

        if (imeWin == null) {
            // No keyboard window. While the keyboard is tucked, keep the mic for the tucked field.
            if (tuck == Tuck.NONE) return Decision(keyboardUp = false)
            val tucked = focusedField()?.takeIf { it.isEditable }
            val held = tuckedField
            // The field must still be the one held at tuck time. If none was held, any editable
            // focus is accepted.
            val tuckedHeld = tucked != null && (held == null || tucked == held)
            if (!tuckedHeld) return Decision(keyboardUp = false)
            val password =
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && DirectInput.isPassword(this)) ||
                (tucked?.let(::isSensitive) == true)
            // With the keyboard hidden, the mic anchors at the screen bottom above the navigation
            // bar.
            val keyboardTop = screenBottom()
            val anchor = if (isWorking()) keyboardTop - anchorOffset else anchorTop(keyboardTop, tucked)
            return Decision(keyboardUp = true, keyboardTop = keyboardTop, anchorTop = anchor,
                followOnly = isWorking(),
                sensitive = password,
                focus = tucked,
                pkg = tucked?.packageName?.toString(),
                imeShown = false,
            )
        }
        val keyboardPkg = runCatching { imeWin.root?.packageName?.toString() }.getOrNull()
        // During a dictation only the keyboard position is followed. Focus and password checks are
        // skipped so the mic stays with the dictation.
        if (isWorking()) {
            return Decision(
                keyboardUp = true,
                keyboardPkg = keyboardPkg,
                keyboardTop = imeBounds.top,
                anchorTop = imeBounds.top - anchorOffset,
                followOnly = true,
            )
        }

        val focused = focusedField()
        val password =
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && DirectInput.isPassword(this)) ||
            (focused?.let(::isSensitive) == true)

        val pkg = focused?.packageName?.toString()
            ?: runCatching { rootInActiveWindow?.packageName?.toString() }.getOrNull()
        val hasText = focused?.isEditable == true && snapshot(focused).text.isNotBlank()

        return Decision(
            keyboardUp = true,
            keyboardPkg = keyboardPkg,
            keyboardTop = imeBounds.top,
            anchorTop = anchorTop(imeBounds.top, focused),
            sensitive = password,
            focus = focused,
            pkg = pkg,
            hasText = hasText,
        )
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        app = UtterApp.from(this)
        bubble = BubbleController(this, app.settings, this)
        notePill = ActionPill(this)
        sendPill = ActionPill(this)
        app.settings.registerListener(prefsListener)
        app.settings.bubbleServiceWanted = true
        instance = this
        worker.post { Setup.removeAccessibilityButton(this) }
        scheduleEvaluate()
    }

    /** Reads the focused field aloud (its selection if there is one), or stops reading. */
    override fun onSpeakerTapped() {
        if (app.reader.speaking) {
            app.reader.stop()
            return
        }
        if (!LicenseGate.allow(this)) return
        worker.post {
            val text = runCatching {
                val field = focusedField()?.takeUnless(::isSensitive)
                if (field == null) {
                    ""
                } else {
                    val snap = snapshot(field)
                    // Ordered with min and max so a selection made backwards still reads.
                    val s = minOf(snap.selStart, snap.selEnd)
                    val e = maxOf(snap.selStart, snap.selEnd)
                    if (s >= 0 && e > s && e <= snap.text.length) snap.text.substring(s, e) else snap.text
                }
            }.getOrNull().orEmpty()
            main.post {
                if (text.isBlank()) {
                    toast("There's no text in this box to read.", long = false)
                } else {
                    bubble.reading = true
                    app.reader.speak(text, app.settings.readSpeed) { bubble.reading = false }
                }
            }
        }
    }

    /** Fix: the focused field's text goes to the AI with the Fix prompt and the result replaces it,
     *  with an Undo offered afterwards. */
    override fun onFixTapped() {
        // Guards against a second tap while a Fix is running. The flag is cleared only on the main
        // thread once the outcome is known.
        if (fixing) return
        if (!LicenseGate.allow(this)) return
        val settings = app.settings
        if (!settings.onlineAiReady) {
            toast(settings.onlineAiSetupMessage)
            return
        }
        fixing = true
        bubble.fixBusy = true
        worker.post {
            // useLast = false means Fix works on the selection or the whole box, never just the
            // last dictation.
            val edit = runCatching { findEditTarget(useLast = false) }.getOrNull()
            if (edit == null || edit.text.isBlank()) {
                main.post {
                    fixing = false
                    bubble.fixBusy = false
                    toast("There's no text in this box to fix.", long = false)
                }
                return@post
            }
            // The AI call gets its own thread so the worker stays free for screen reads. The edit
            // itself goes back to the worker.
            thread(name = "utter-fix") {
                val result = runCatching {
                    val setup = settings.setupFor(targetPkg)
                    val system = Prompt.fix(setup.style, setup.bullet, setup.language, app.dictionary.all(), setup.rules)
                    val reply = settings.aiClient().generate(system, Prompt.fixUser(edit.text))
                    val fixed = OutputCleaner.clean(reply.text, setup.bullet)
                    app.usage.record(countWords(fixed), 0.0, reply.cost(), reply.model, reply.usage)
                    fixed
                }
                worker.post {
                    val fixed = result.getOrNull()
                    // A blank reply, or one equal to the original, is never applied.
                    val applied = fixed != null && fixed.isNotBlank() && fixed != edit.text && applyEdit(edit, fixed)
                    main.post {
                        fixing = false
                        bubble.fixBusy = false
                        if (result.isFailure) {
                            toast(result.exceptionOrNull()?.message ?: "Couldn't fix that.")
                        } else if (fixed == null || fixed.isBlank() || fixed == edit.text) {
                            showNote("Already looks right.")
                        } else if (applied) {
                            haptic(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) HapticFeedbackConstants.CONFIRM else HapticFeedbackConstants.VIRTUAL_KEY)
                            // Spans the fixed text from the original start, so Undo puts edit.text
                            // back only while the fixed text is still in place.
                            val fixedTarget = EditTarget(edit.kind, fixed, edit.start, edit.start + fixed.length, edit.editorKey)
                            showNote("Fixed", "Undo") { worker.post { applyEdit(fixedTarget, edit.text) } }
                        }
                    }
                }
            }
        }
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        if (!::bubble.isInitialized) return // events can arrive before onServiceConnected
        when (event.eventType) {
            AccessibilityEvent.TYPE_VIEW_FOCUSED -> {
                val node = event.source
                if (node?.isEditable == true) lastFocusedEditable = node
                tracker?.onFocusMoved(event)
            }
            AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED -> {
                tracker?.onTextChanged(event)
                // Text changes re-evaluate only while the mic shows, then return so the shared
                // schedule below is skipped.
                if (bubble.isShowing()) scheduleEvaluate()
                return
            }
            AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED -> {
                if (tracker != null) {
                    worker.post {
                        val pkg = runCatching { rootInActiveWindow?.packageName?.toString() }.getOrNull()
                        // Windows belonging to the keyboard's own package do not end tracking.
                        main.post { if (pkg != null && pkg != imePkg) tracker?.onWindowChanged(pkg) }
                    }
                }
            }
        }
        scheduleEvaluate()
    }

    /** Re-evaluate on rotation and resize so the mic follows the new layout. */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (::bubble.isInitialized) scheduleEvaluate()
    }

    override fun onInterrupt() = Unit

    override fun onUnbind(intent: Intent?): Boolean {
        if (::app.isInitialized) app.settings.bubbleServiceWanted = false
        teardown()
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        teardown()
        // Quit after teardown has cleared the worker queue.
        workerThread.quitSafely()
        super.onDestroy()
    }

    private fun teardown() {
        // Cleared only when it still points at this service, so a newer instance is not unset.
        if (instance === this) instance = null
        main.removeCallbacksAndMessages(null)
        worker.removeCallbacksAndMessages(null)
        tracker?.finish()
        if (::app.isInitialized) {
            app.settings.unregisterListener(prefsListener)
            if (app.dictation.isActiveFor(this)) app.dictation.cancel()
        }
        if (::bubble.isInitialized) bubble.destroy()
        if (::notePill.isInitialized) notePill.hide()
        if (::sendPill.isInitialized) sendPill.hide()
        tuck = Tuck.NONE
        // Restores the show mode so the keyboard is not left hidden after the service stops.
        kotlin.runCatching { softKeyboardController.showMode = SHOW_MODE_AUTO }
    }

    /** Preference changes that affect the bubble: size rebuilds it, button toggles refresh it and the
     *  placement settings re-evaluate where it goes. */
    private val prefsListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key -> when (key) {
        "bubble_right",
        "hidden_pkgs",
        "bubble_gap",
        "bubble_enabled",
        "bubble_edge" -> scheduleEvaluate()
        "bubble_fix_button",
        "bubble_edit_button",
        "bubble_keyboard_button" -> bubble.refreshButtons()
        "read_aloud" -> {
            // Turning read-aloud off stops anything being read.
            if (!app.settings.readAloud) app.reader.stop()
            bubble.refreshButtons()
        }
        "bubble_size" -> bubble.recreate()
        else -> Unit
    } }

    // ---- where the mic sits -----------------------------------------------------------------

    /** Schedules [computeAndApply] with a brief debounce so a keystroke burst evaluates once. */
    private fun scheduleEvaluate() {
        main.removeCallbacks(evaluateRunnable)
        // A 90 ms debounce, so a burst of events evaluates once.
        main.postDelayed(evaluateRunnable, 90)
    }

    /**
     * True while this service's dictation is recording, processing or waiting for the user to say it again.
     */
    private fun isWorking(): Boolean {
        if (!app.dictation.isActiveFor(this)) return false
        return when (app.dictation.state) {
            is DictationState.Recording, is DictationState.Processing, DictationState.SayAgain -> true
            else -> false
        }
    }

    /** Runs on the worker: the decision walk belongs off the main thread, the view work does not. */
    private fun computeAndApply() {
        val next = compute()
        main.post { apply(next) }
    }

    /** Applies a [Decision] to the bubble on the main thread. */
    private fun apply(d: Decision) {
        keyboardUp = d.keyboardUp
        followTuck(d)

        if (!d.keyboardUp) {
            dismissedForKeyboard = false
            if (!isWorking()) bubble.hide()
            return
        }
        keyboardTop = d.keyboardTop
        if (d.keyboardPkg != null && d.keyboardPkg != imePkg) {
            imePkg = d.keyboardPkg
            Setup.rememberCurrentKeyboard(this, app.settings)
        }
        if (d.followOnly) {
            // The mic is not moved over Utter's own keyboard.
            if (bubble.isShowing() && d.keyboardPkg != packageName) bubble.showAbove(d.anchorTop, d.keyboardTop)
            return
        }
        val s = app.settings
        when {
            // Hidden when turned off or dismissed, over Utter's own keyboard, in password fields and
            // in apps the user hid it from.
            !s.bubbleEnabled || dismissedForKeyboard || d.keyboardPkg == packageName || d.sensitive || (d.pkg != null && d.pkg in s.hiddenPackages) -> {
                if (!isWorking()) bubble.hide()
            }
            else -> {
                // The target is not changed during a dictation, so the text goes to the box it
                // started in.
                if (!isWorking()) { target = d.focus; targetPkg = d.pkg }
                // For example, a keyboard top of 1800 and an anchor of 1720 give an offset of 80,
                // which is reused while working.
                anchorOffset = d.keyboardTop - d.anchorTop
                bubble.fixOffered = d.hasText
                bubble.showAbove(d.anchorTop, d.keyboardTop)
                if (d.pkg != null && d.pkg != packageName) s.noteRecentPackage(d.pkg)
            }
        }
    }

    /**
     * Moves the tuck state forward: a tuck ends when the keyboard comes back or the field goes away.
     * While tucked, a tap outside the bubble ends the tuck, except during a dictation or an auto-send
     * countdown.
     */
    private fun followTuck(d: Decision) {
        when (tuck) {
            Tuck.NONE -> Unit
            Tuck.HIDING -> when {
                !d.keyboardUp -> untuck(retake = false)
                // imeShown is false only from the tucked branch above. So HIDING becomes TUCKED
                // once the keyboard window is gone but the field is still held.
                !d.imeShown -> { main.removeCallbacks(tuckTimeout); tuck = Tuck.TUCKED }
            }
            Tuck.TUCKED -> when {
                // The tuck ends when the keyboard window reappears or the tucked field is lost.
                d.imeShown || !d.keyboardUp -> untuck(retake = false)
            }
        }
        // An outside tap must not end the tuck during a dictation or an auto-send countdown.
        bubble.watchOutside(if (tuck == Tuck.TUCKED && !isWorking() && !sendPill.counting) ({ untuck(retake = false) }) else null)
    }

    /** The one exit from a tuck: clear everything about it and tap the field again if asked. */
    private fun untuck(retake: Boolean) {
        main.removeCallbacks(tuckTimeout)
        tuck = Tuck.NONE
        tuckedField = null
        bubble.keyboardTucked = false
        bubble.watchOutside(null)
        kotlin.runCatching { softKeyboardController.showMode = SHOW_MODE_AUTO }
        // Tapping the field again is what brings the keyboard back after the show mode is reset.
        if (retake) worker.post { kotlin.runCatching { focusedField()?.takeIf { it.isEditable }?.performAction(AccessibilityNodeInfo.ACTION_CLICK) } }
        scheduleEvaluate()
    }

    /** The text box's top edge when the box sits just above the keyboard, so the mic doesn't cover
     *  it; otherwise [keyboard]. */
    private fun anchorTop(keyboard: Int, focused: AccessibilityNodeInfo?): Int {
        if (focused == null || !focused.isEditable) return keyboard
        val box = Rect(); focused.getBoundsInScreen(box)
        val d = resources.displayMetrics.density
        // The box is treated as sitting on the keyboard if its bottom is no more than 4 dp below
        // the keyboard top, it is less than 56 dp above, and it is under 240 dp tall. With density
        // 2, that is 8, 112 and 480 px.
        val inKeyboardWindow = !box.isEmpty && box.bottom <= keyboard + 4 * d && keyboard - box.bottom < 56 * d && box.height() < 240 * d
        return if (inKeyboardWindow) box.top else keyboard
    }

    /**
     * The bottom of the usable screen in pixels, above the navigation bar.
     */
    private fun screenBottom(): Int {
        val wm = getSystemService(WINDOW_SERVICE) as WindowManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val metrics = wm.currentWindowMetrics
            // On API 30 and up, the navigation bar inset is subtracted from the window height.
            // Older versions use heightPixels as is.
            return metrics.bounds.height() - metrics.windowInsets
                .getInsetsIgnoringVisibility(WindowInsets.Type.navigationBars()).bottom
        }
        return resources.displayMetrics.heightPixels
    }

    // ---- DictationHost ------------------------------------------------------------------------

    override fun onBubbleTap() {
        // A dictation owned by another host reads as Idle here, so a tap starts a new one.
        val state = if (app.dictation.isActiveFor(this)) app.dictation.state else DictationState.Idle
        when (state) {
            DictationState.Idle -> startDictation(pushToTalk = false)
            is DictationState.Recording -> app.dictation.stop()
            is DictationState.Processing -> app.dictation.sendNow(this)
            DictationState.SayAgain -> app.dictation.finishSayingAgain(this)
            is DictationState.Error -> if (state.canRetry) app.dictation.retry(this) else app.dictation.dismissError()
        }
    }

    override fun onBubbleHoldStart(): Boolean = startDictation(pushToTalk = true)

    override fun onBubbleHoldEnd() {
        if (app.dictation.isActiveFor(this) && app.dictation.state is DictationState.Recording) app.dictation.stop()
    }

    override fun onBubbleCancel() {
        armEdit = false
        bubble.editArmed = false
        if (app.dictation.state is DictationState.Error) app.dictation.dismissError() else app.dictation.cancel()
    }

    override fun onBubbleDismissed() {
        // Per keyboard: cleared in apply() once the keyboard goes away.
        dismissedForKeyboard = true
        bubble.hide()
        // The hint is shown for the first three dismissals only.
        if (app.settings.dismissHintsShown < 3) {
            app.settings.dismissHintsShown = app.settings.dismissHintsShown + 1
            Toast.makeText(this, "Mic hidden until you close the keyboard", Toast.LENGTH_SHORT).show()
        }
    }

    /** Hides the keyboard while keeping the mic (a tuck), or brings it back and taps the field. */
    override fun onKeyboardToggle() {
        if (tuck != Tuck.NONE) return untuck(retake = true)
        if (!keyboardUp) return
        worker.post {
            val field = focusedField()?.takeIf { it.isEditable }
            main.post {
                // A second toggle may have run while the field was read, so the state is checked
                // again on the main thread.
                if (tuck != Tuck.NONE) return@post
                tuckedField = field
                tuck = Tuck.HIDING
                bubble.keyboardTucked = true
                kotlin.runCatching { softKeyboardController.showMode = SHOW_MODE_HIDDEN }
                // 2000 ms before the tuck is abandoned.
                main.postDelayed(tuckTimeout, 2_000L) // in case the keyboard never actually hides
                scheduleEvaluate()
            }
        }
    }

    /** If the keyboard never hides after a tuck, give up on the tuck. */
    private val tuckTimeout = Runnable { if (tuck == Tuck.HIDING) untuck(retake = false) }

    /**
     * The Edit button. While recording it picks (or clears) the text the instruction applies to;
     * while the dictation is still being written it arms an edit for when it lands; otherwise, when
     * an edit is offered, it starts a new dictation that edits the last one.
     */
    override fun onEditTapped() {
        val active = app.dictation.isActiveFor(this)
        val state = app.dictation.state
        if (active && state is DictationState.Recording) {
            if (state.edit != null) app.dictation.setEditTarget(this, null) else armEditTarget()
        } else if (active && (state is DictationState.Processing || state == DictationState.SayAgain)) {
            armEdit = !armEdit
            bubble.editArmed = armEdit
            if (armEdit) toast("Once it's typed, say what to change.", long = false)
        } else if (bubble.editOffered) {
            sendPill.cancelCountdown()
            editLast()
        }
    }

    private fun editLast() {
        main.removeCallbacks(clearEditOffer)
        bubble.editOffered = false
        if (startDictation(pushToTalk = false)) armEditTarget()
    }

    /** Finds the text to edit on the worker and hands it to the current dictation. */
    private fun armEditTarget() {
        // The sequence is captured so a result arriving after a newer dictation has started is
        // dropped.
        val seq = dictationSeq
        worker.post {
            val edit = findEditTarget()
            main.post {
                if (seq != dictationSeq) return@post
                if (edit == null) {
                    toast("There's nothing in this box to edit yet.", long = false)
                    return@post
                }
                app.dictation.setEditTarget(this, edit)
                toast("Editing " + edit.kind.label + ". Say what to change.", long = false)
            }
        }
    }

    override fun onOpenSettings() {
        // Leaving for the settings screen cancels a recording in progress.
        if (app.dictation.isActiveFor(this) && app.dictation.state is DictationState.Recording) app.dictation.cancel()
        startActivity(
            Intent(this, MainActivity::class.java)
                .putExtra("tab", 4).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP),
        )
    }

    private fun startDictation(pushToTalk: Boolean): Boolean {
        // Nothing reads aloud over a recording.
        if (app.reader.speaking) app.reader.stop()
        tracker?.finish()
        // A running auto-send countdown must not carry over to the new dictation.
        sendPill.cancelCountdown()
        armEdit = false
        bubble.editArmed = false
        // The reader, tracker, countdown and armed edit are cleared before this check, so even a
        // refused start resets them.
        if (app.dictation.isBusyElsewhere(this)) {
            toast("Still writing your last dictation…", long = false)
            return false
        }
        // On API 33 and up a password box is refused at once. Older versions rely on the sensitive
        // check on the worker below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && DirectInput.isPassword(this)) {
            bubble.hide()
            return false
        }
        // Captured before the start so insert() commits only while the same editor is focused.
        startEditorKey = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) DirectInput.editorKey(this) else null
        if (!app.dictation.start(this, FieldContext(app.appLabel(targetPkg), targetPkg), pushToTalk)) {
            // A refusal that needs setup opens the app.
            val err = app.dictation.state as? DictationState.Error
            if (err?.needsSetup == true) startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            return false
        }
        // Bumped only after a successful start, so a refused start never makes pending work stale.
        dictationSeq += 1
        val seq = dictationSeq
        worker.post {
            val focus = focusedField()?.takeIf { it.isEditable }
                ?: target?.takeIf { runCatching { it.refresh() }.getOrDefault(false) && it.isEditable }
            // A sensitive box after all cancels before any context is built.
            if (focus != null && isSensitive(focus)) {
                main.post { if (seq == dictationSeq && app.dictation.isActiveFor(this)) { app.dictation.cancel(); bubble.hide() } }
                return@post
            }
            val ctx = contextFor(focus)
            main.post {
                if (seq != dictationSeq) return@post // a newer dictation owns this start
                target = focus
                // targetPkg is overwritten only when the context names a package.
                ctx.packageName?.let { targetPkg = it }
                app.dictation.updateContext(this, ctx)
            }
        }
        return true
    }

    /**
     * The writing context around the cursor: through the input connection when it is available,
     * otherwise from the focused node. Node reads can block, so this runs on the worker.
     */
    private fun contextFor(node: AccessibilityNodeInfo?): FieldContext {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val info = DirectInput.editorInfo(this)
            val around = DirectInput.surrounding(this)
            if (info != null && around != null && !DirectInput.isPassword(this)) {
                val pkg = info.packageName ?: targetPkg
                val hint = info.hintText?.toString() ?: node?.hintText?.toString()
                return FieldContext(app.appLabel(pkg), pkg, hint, around.first, around.second)
            }
        }
        val pkg = node?.packageName?.toString() ?: targetPkg
        val label = app.appLabel(pkg)
        if (node == null) return FieldContext(label, pkg)
        val snap = snapshot(node)
        // For example, "abc" with a selection of -1 gives a start of 3 and an end of 3, so "abc"
        // is the text before the cursor and "" is the text after.
        val start = snap.selStart.takeIf { it in 0..snap.text.length } ?: snap.text.length
        val end = snap.selEnd.takeIf { it in start..snap.text.length } ?: start
        return FieldContext(label, pkg, node.hintText?.toString(),
            snap.text.substring(0, start), snap.text.substring(end))
    }

    override fun onDictationState(state: DictationState) {
        if (state is DictationState.Error) { armEdit = false; bubble.editArmed = false }
        bubble.render(state)
        main.removeCallbacks(dismissErrorRunnable)
        when (state) {
            is DictationState.Recording -> haptic(HapticFeedbackConstants.VIRTUAL_KEY)
            is DictationState.Error -> {
                // Retryable errors stay 15 s, others 5 s.
                if (keyboardUp) {
                    // Recoverable errors stay up longer.
                    main.postDelayed(dismissErrorRunnable, if (state.canRetry) 15_000L else 5_000L)
                } else {
                    // No keyboard, so the bubble isn't showing: report by toast and clear the error.
                    if (state.canRetry) toast("Utter couldn't send that. It's saved in History to send again.")
                    else toast(state.message)
                    // Cleared right away because the toast has already reported it.
                    app.dictation.dismissError()
                }
            }
            DictationState.Idle -> if (keyboardUp) scheduleEvaluate() else bubble.hide()
            is DictationState.Processing -> Unit
            DictationState.SayAgain -> haptic(HapticFeedbackConstants.VIRTUAL_KEY)
        }
    }

    override fun onNote(message: String, action: String?, onAction: (() -> Unit)?) {
        showNote(message, action, onAction)
    }

    fun showNote(message: String, action: String? = null, onAction: (() -> Unit)? = null) {
        main.post {
            // Lifts the note 104 dp when the keyboard is up.
            val lift = if (keyboardUp) (104 * resources.displayMetrics.density).toInt() else 0
            notePill.show(message, action, noteBottom() + lift, 8_000L, { onAction?.invoke() })
        }
    }

    override fun onDictationLevel(level: Float) { bubble.pushLevel(level) }

    override fun onDictationResult(text: String) {
        haptic(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) HapticFeedbackConstants.CONFIRM else HapticFeedbackConstants.VIRTUAL_KEY)
        // The armed edit is taken on the main thread before posting, so an Edit tap made while
        // writing cannot change this result.
        val editNext = takeArmedEdit()
        // Through the worker: insert checks the box against the editor key captured at the start.
        worker.post { if (insert(text)) afterLanding(editNext) }
    }

    override fun onEditResult(target: EditTarget, revised: String) {
        haptic(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) HapticFeedbackConstants.CONFIRM else HapticFeedbackConstants.VIRTUAL_KEY)
        val editNext = takeArmedEdit()
        worker.post { if (applyEdit(target, revised)) afterLanding(editNext) }
    }

    /** Reads and clears the armed edit in one step. */
    private fun takeArmedEdit(): Boolean {
        val armed = armEdit
        armEdit = false
        bubble.editArmed = false
        return armed
    }

    /**
     * After the text landed: start the armed edit, or offer auto-send.
     */
    private fun afterLanding(editNext: Boolean) {
        // afterLanding runs on the worker, and editLast touches views, so it is posted to the main
        // thread.
        if (editNext) main.post { editLast() } else offerAutoSend()
    }

    override fun onBetterVersion(original: String, better: String) {
        offerBetterVersion(original, better)
    }

    /**
     * Offers to replace [original] in the focused field with [better]. The search runs on the
     * worker; the pill is shown on the main thread.
     */
    fun offerBetterVersion(original: String, better: String) {
        worker.post {
            // Nothing is offered when the original text can no longer be found.
            val at = findText(original) ?: return@post
            main.post {
                notePill.show("Better version ready", "Use it", noteBottom(), 12_000L, {
                    worker.post { applyEdit(at, better) }
                })
            }
        }
    }

    /**
     * Locates the last occurrence of [text] in the focused field, through the input connection when
     * possible, otherwise through the focused node.
     */
    private fun findText(text: String): EditTarget? {
        val t = text.trim()
        if (t.isEmpty()) return null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val raw = DirectInput.surroundingRaw(this, EDIT_WINDOW, EDIT_WINDOW)
            if (raw != null && !DirectInput.isPassword(this)) {
                val at = raw.text.lastIndexOf(t)
                // The editor key lets applyEdit replace it through the input connection.
                if (at >= 0) return EditTarget(EditTarget.Kind.LAST_DICTATION, t, raw.offset + at, raw.offset + at + t.length, DirectInput.editorKey(this))
            }
        }
        val node = focusedField()?.takeUnless { !it.isEditable || isSensitive(it) } ?: return null
        val snap = snapshot(node)
        val at = snap.text.lastIndexOf(t)
        return if (at >= 0) EditTarget(EditTarget.Kind.LAST_DICTATION, t, at, at + t.length, null) else null
    }

    /** Starts the auto-send countdown when the app's setup asks for it and the field has a send. */
    private fun offerAutoSend() {
        // Zero or fewer seconds turns auto-send off.
        val seconds = app.settings.setupFor(targetPkg).autoSendSeconds
        if (seconds <= 0) return
        if (chatSend() == null) return
        // Read at landing time on the worker. At send time the same editor key, or else the same
        // focused node, must still hold.
        val expectedKey = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) DirectInput.editorKey(this) else null
        val expectedBox = focusedField()
        main.post {
            main.removeCallbacks(clearEditOffer)
            bubble.editOffered = true
            sendPill.countdown(seconds, noteBottom(), {
                toast("Not sent", long = false)
                // The Edit offer stays for 1.5 s after a cancel so Edit can still be tapped.
                main.postDelayed(clearEditOffer, 1_500L)
                scheduleEvaluate()
            }, {
                bubble.editOffered = false
                scheduleEvaluate()
                worker.post {
                    // Send only if the user is still in the box the text went into.
                    val still = if (expectedKey != null) DirectInput.editorKey(this) == expectedKey
                                else expectedBox != null && focusedField() == expectedBox
                    if (still) pressChatSend()
                    else main.post { toast("Not sent: you'd left that box.") }
                }
            })
        }
    }

    /** Bottom offset for the pills: above the mic when the keyboard is up. */
    private fun noteBottom(): Int {
        val dm = resources.displayMetrics
        // The keyboard top minus the anchor offset is the mic's top edge.
        val micTop = keyboardTop - anchorOffset
        // For example, with heightPixels 2400, a mic top of 1720 and density 2.75, the bottom is
        // 680 + 44 = 724 px.
        return if (keyboardUp && micTop > 0) dm.heightPixels - micTop + (16 * dm.density).toInt() else (96 * dm.density).toInt()
    }

    // ---- sending ------------------------------------------------------------------------------

    /** How the current field takes a send. */
    private sealed interface ChatSend {
        class Button(val node: AccessibilityNodeInfo) : ChatSend
        object Key : ChatSend
    }

    /**
     * The field's way to send: the keyboard's send action, or a send button near the box, or null
     * when there is none.
     */
    private fun chatSend(): ChatSend? {
        // The keyboard's own send action is preferred over looking for a button.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && DirectInput.hasSendKey(this)) return ChatSend.Key

        val field = focusedField()?.takeIf { it.isEditable } ?: return null
        val box = Rect(); field.getBoundsInScreen(box)
        if (box.isEmpty) return null
        val d = resources.displayMetrics.density
        // A candidate's centre must fall between 16 dp above the box top and 72 dp below its
        // bottom.
        val around = (box.top - 16 * d).toInt()..(box.bottom + 72 * d).toInt()
        val r = Rect()
        val match: (AccessibilityNodeInfo) -> Boolean = {
            !it.isEditable && it.isVisibleToUser && looksLikeSend(it) && run {
                it.getBoundsInScreen(r)
                r.centerY() in around && r.width() < 200 * d && r.height() < 120 * d
            }
        }
        // Search the field's ancestors, nearest first, for a clickable send button.
        var parent = field.parent
        var depth = 0
        // Up to five ancestors are searched, with at most 150 nodes each.
        while (parent != null && depth < 5) {
            val found = findDescendant(parent, match, 150)
            if (found != null) {
                // The matched label may sit inside the clickable view, so the node itself and up
                // to three parents are tried.
                val clickable = generateSequence(found) { it.parent }.take(4).firstOrNull { it.isClickable && it.isEnabled }
                if (clickable != null) return ChatSend.Button(clickable)
            }
            parent = parent.parent
            depth++
        }
        return null
    }

    /**
     * Presses the field's send: the keyboard's send action or the send button found by [chatSend].
     */
    private fun pressChatSend(): Boolean {
        // The send is resolved again at press time, because the node found earlier may be stale.
        val ok = when (val send = chatSend()) {
            null -> false
            ChatSend.Key -> Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && DirectInput.sendAction(this)
            is ChatSend.Button -> runCatching { send.node.performAction(AccessibilityNodeInfo.ACTION_CLICK) }.getOrDefault(false)
        }
        if (!ok) main.post { toast("Couldn't press this app's Send button, so it wasn't sent.") }
        return ok
    }

    /**
     * Reports whether the focused field has a send. Screen reads run on the worker.
     */
    fun findChatSend(result: (Boolean) -> Unit) {
        worker.post { val ok = chatSend() != null; main.post { result(ok) } }
    }

    /** Re-resolves the send on the worker and presses it. */
    fun requestSend() {
        worker.post { pressChatSend() }
    }

    /** Whether a node looks like a send button, by its label or its view id. */
    private fun looksLikeSend(n: AccessibilityNodeInfo): Boolean {
        val cd = n.contentDescription?.toString()?.trim()?.lowercase()
        // An exact label match. The content description is preferred, and the text is used only
        // when there is none.
        if ((cd ?: n.text?.toString()?.trim()?.lowercase().orEmpty()) in SEND_LABELS) return true
        // "send ..." labels count unless they name another kind of send. For example, "send photo"
        // is rejected.
        if (cd?.startsWith("send ") == true && NOT_SEND.none { cd.contains(it) }) return true
        val id = n.viewIdResourceName?.substringAfter('/')?.lowercase().orEmpty()
        // Only the part after '/' is compared. For example, "pkg:id/btn_send" gives "btn_send",
        // which ends with "_send".
        return id == "send" || id.startsWith("send_") || id.endsWith("_send") || "send_button" in id
    }

    private fun haptic(type: Int) {
        if (!app.settings.haptics) return
        bubble.performHaptic(type)
    }

    // ---- writing ------------------------------------------------------------------------------

    /**
     * The focused field's text and its selection.
     */
    private data class Snapshot(val text: String, val selStart: Int, val selEnd: Int)

    /** Learns corrections the user makes to [inserted] once it shows up in the focused field. */
    private fun trackInserted(inserted: String) {
        if (!app.settings.learnCorrections || inserted.isBlank()) return
        /**
         * The delay gives the inserted text time to show in the node before it is searched.
         */
        worker.postDelayed({
            val node = focusedField()?.takeIf { it.isEditable } ?: return@postDelayed
            val final = snapshot(node)
            val start = final.text.lastIndexOf(inserted).takeIf { it >= 0 } ?: return@postDelayed
            main.post {
                // The previous tracker is finished first, so it still learns from its own edits
                // before being replaced.
                tracker?.finish()
                tracker = CorrectionTracker(node, node.packageName?.toString(), final.text, start, start + inserted.length)
            }
        }, 300L)
    }

    private inner class CorrectionTracker(
        private val node: AccessibilityNodeInfo,
        private val pkg: String?,
        private val original: String,
        private val start: Int,
        private val end: Int,
    ) {
        private val inserted = original.substring(start, end)
        private val createdAt = SystemClock.uptimeMillis()
        private var done = false
        private var latestEdit: String? = null

        fun onTextChanged(e: AccessibilityEvent) {
            if (done) return
            // Tracking stops after MAX_TRACK_MS (180 s).
            if (SystemClock.uptimeMillis() - createdAt > MAX_TRACK_MS) return finish()
            if (e.packageName?.toString() != pkg) return
            val source = e.source
            // When the event names a source it must be the tracked box.
            if (source != null && source != node) return

            val now = (source?.text ?: e.text.joinToString("")).toString()
            // A hint shown in place of text counts as empty.
            val text = if ((source == null || !source.isShowingHintText) && now != source?.hintText?.toString()) now else ""
            // finish() still learns from the last non-blank edit seen before the box was cleared.
            if (text.isBlank()) return finish() // cleared: nothing to learn
            val edited = CorrectionLearner.editedRegion(original, start, end, text)
            // Only the latest non-blank edited region is kept, and it is learned at finish.
            if (edited != null && edited.isNotBlank()) latestEdit = edited
        }

        fun onFocusMoved(e: AccessibilityEvent) {
            if (e.packageName?.toString() != pkg) return
            val next = e.source ?: return
            if (next.windowId != node.windowId) return
            if (next != node) finish() // focus moved to another box in the same window
        }

        /** A switch to another app ends tracking. */
        fun onWindowChanged(newPkg: String) {
            if (newPkg != pkg) finish()
        }

        /** Stops tracking without learning anything. */
        fun drop() {
            // Marks the tracker done without learning, unlike finish().
            done = true
            if (tracker === this) tracker = null
        }

        fun finish() {
            if (done) return
            done = true
            if (tracker === this) tracker = null
            val edited = latestEdit ?: return
            if (edited == inserted) return
            val learned = CorrectionLearner.findCorrections(inserted, edited)
            if (learned.isEmpty()) return
            worker.post {
                val undos = ArrayList<() -> Unit>()
                val labels = ArrayList<String>()
                for (correction in learned) {
                    // Entries that return no undo are skipped and not reported as learned.
                    val undo = app.dictionary.addUndoable(correction.corrected, correction.heard, true) ?: continue
                    undos += undo
                    labels += correction.corrected
                }
                if (labels.isEmpty()) return@post
                main.post {
                    notePill.show(
                        "Learned " + labels.joinToString(", ") { "“$it”" },
                        "Undo", noteBottom(),
                        onAction = { worker.post { undos.forEach { it() } } },
                    )
                }
            }
        }
    }

    /** The node's text (empty when it only shows its hint) and its selection. */
    private fun snapshot(node: AccessibilityNodeInfo): Snapshot {
        val text = node.text?.toString().orEmpty()
        val real = if (!node.isShowingHintText && text != node.hintText?.toString()) text else ""
        return Snapshot(real, node.textSelectionStart, node.textSelectionEnd)
    }

    /**
     * Writes a dictation into the box it started in: through the input connection when the editor
     * is unchanged, otherwise by setting the node's text. Falls back to the clipboard when neither works.
     */
    private fun insert(text: String): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && startEditorKey != null) {
            if (DirectInput.editorKey(this) == startEditorKey && !DirectInput.isPassword(this)) {
                val around = DirectInput.surrounding(this)
                val padded = TextMerge.padded(around?.first ?: "", around?.second ?: "", text)
                // Read before the commit so landed() can tell new text from text that was already
                // in the box.
                val boxBefore = readTarget()
                if (DirectInput.commit(this, padded)) {
                    val aroundBefore = around?.let { it.first + it.second }
                    // On NO the connection accepted the commit but nothing changed, so the code
                    // falls through to setting the node's text below.
                    when (landed(text, aroundBefore, boxBefore)) {
                        Landed.YES -> {
                            Log.d(TAG, "insert: committed through input connection")
                            // The padded form is stored, since that is what the editor now holds;
                            // pickTarget trims it before searching.
                            lastInsert = startEditorKey to padded
                            trackInserted(padded)
                            return true
                        }
                        // Not retyped through the node, because the words may already be in the
                        // box and would then appear twice.
                        Landed.UNSURE -> {
                            PrivateClipboard.copy(this, text)
                            main.post { toast("If your words didn't appear, they're copied. Long-press to paste.") }
                            return false
                        }
                        Landed.NO -> Log.d(TAG, "insert: the input connection took it but nothing changed; typing into the box instead")
                    }
                }
            }
        }
        // The node must still refresh, be editable, visible and focused. Otherwise the user has
        // moved on and the text goes to the clipboard instead.
        val node = target?.takeIf {
            runCatching { it.refresh() }.getOrDefault(false) && it.isEditable && it.isVisibleToUser &&
                it.isFocused && !isSensitive(it)
        }
        if (node == null) {
            PrivateClipboard.copy(this, text)
            main.post { toast("The app changed while Utter was writing, so your text is copied. Long-press a text box to paste.") }
            return false
        }
        val snap = snapshot(node)
        val merged = TextMerge.merge(snap.text, snap.selStart, snap.selEnd, text)
        val args = Bundle().apply {
            putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, merged.text)
        }
        // When ACTION_SET_TEXT is refused, the text is pasted instead and true is still returned.
        // pasteInto reports its own failure by toast.
        if (!runCatching { node.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args) }.getOrDefault(false)) {
            pasteInto(node, snap, text)
            return true
        }
        val selection = Bundle().apply {
            putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT, merged.cursor)
            putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_END_INT, merged.cursor)
        }
        runCatching { node.performAction(AccessibilityNodeInfo.ACTION_SET_SELECTION, selection) }
        // Check a moment later that the text really appeared; paste or copy it if not.
        worker.postDelayed({
            val now = runCatching { node.refresh(); snapshot(node).text }.getOrNull() ?: return@postDelayed
            val head = text.trim().take(40)
            if (now.contains(head)) {
                trackInserted(merged.text.substring(merged.insertStart, merged.insertEnd))
            } else if (now == snap.text) {
                pasteInto(node, snap, text)
            } else {
                PrivateClipboard.copy(this, text)
                main.post { toast("If your words didn't appear, they're copied. Long-press to paste.") }
            }
        }, 400L)
        // A null key matches any editor in pickTarget, so the last dictation can be found after a
        // node-path insert.
        lastInsert = null to merged.text.substring(merged.insertStart, merged.insertEnd)
        return true
    }

    /** The target node's current text, or null when it can't be read. */
    private fun readTarget(): String? {
        val node = target ?: return null
        return runCatching { node.refresh(); snapshot(node).text }.getOrNull()
    }

    /**
     * Whether a commit through the input connection showed up, polling the connection and the target
     * node for up to [LANDED_WAIT_MS].
     */
    private fun landed(text: String, aroundBefore: String?, boxBefore: String?): Landed {
        // Both sides collapse whitespace the same way, so "a  b" in the box still matches the
        // probe "a b".
        fun has(probe: String, haystack: String): Boolean = Regex("\\s+").replace(haystack, " ").contains(probe)

        // The first 24 characters of the trimmed text, with whitespace runs collapsed, so padding
        // or line breaks cannot defeat the match. For example, "Hi   there\nBob" becomes "Hi there
        // Bob".
        val probe = Regex("\\s+").replace(text.trim(), " ").take(24)
        // Blank dictation text leaves nothing to look for, so it counts as landed.
        if (probe.isEmpty()) return Landed.YES
        val deadline = SystemClock.uptimeMillis() + LANDED_WAIT_MS
        var readable = false
        var changed = false
        while (true) {
            val around = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                DirectInput.surrounding(this)?.let { it.first + it.second }
            } else {
                null
            }
            val box = readTarget()
            // Only a probe that is newly present counts. If the text already held the same words
            // before the commit, this test cannot prove anything.
            if (around != null && has(probe, around) && (aroundBefore == null || !has(probe, aroundBefore))) return Landed.YES
            if (box != null && has(probe, box) && (boxBefore == null || !has(probe, boxBefore))) return Landed.YES
            // A source counts as readable only when it was read both before the commit and now.
            readable = readable || (around != null && aroundBefore != null) || (box != null && boxBefore != null)
            changed = changed ||
                (around != null && aroundBefore != null && around != aroundBefore) ||
                (box != null && boxBefore != null && box != boxBefore)
            if (SystemClock.uptimeMillis() >= deadline) {
                val wasThere = (aroundBefore != null && has(probe, aroundBefore)) || (boxBefore != null && has(probe, boxBefore))
                // When nothing could be read both before and after, the commit is taken as landed,
                // since there is nothing to check. A change without the probe newly in place gives
                // UNSURE, unless the probe was already there before (then YES, because it cannot
                // be told apart). No change at all gives NO.
                return if (!readable) Landed.YES else if (changed) (if (wasThere) Landed.YES else Landed.UNSURE) else Landed.NO
            }
            // Polls every 100 ms until LANDED_WAIT_MS (600 ms), so about seven reads. This blocks
            // the worker, which is why insert runs there.
            SystemClock.sleep(100L)
        }
    }

    /** The text an edit applies to: the selection, else the last dictation, else the whole box. */
    private fun findEditTarget(useLast: Boolean = true): EditTarget? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val key = DirectInput.editorKey(this)
            val raw = DirectInput.surroundingRaw(this, EDIT_WINDOW, EDIT_WINDOW)
            if (raw != null && !DirectInput.isPassword(this)) {
                val (t, selStart, selEnd, offset) = raw
                // The whole box is offered only when the read starts at offset 0 and is shorter
                // than EDIT_WINDOW. A box that may be cut off is never replaced whole.
                pickTarget(t, selStart, selEnd, offset, key, offset == 0 && t.length < EDIT_WINDOW, useLast)?.let { return it }
            }
        }
        val node = focusedField()?.takeUnless { !it.isEditable || isSensitive(it) } ?: return null
        val snap = snapshot(node)
        // The node's text is the full box, so the offset is 0 and whole is known. A selection of
        // -1 (none) clamps to 0 and gives an empty selection.
        return pickTarget(snap.text, snap.selStart.coerceAtLeast(0), snap.selEnd.coerceAtLeast(0), 0, null, true, useLast)
    }

    private fun pickTarget(
        t: String,
        selStart: Int,
        selEnd: Int,
        offset: Int,
        key: String?,
        wholeKnown: Boolean,
        useLast: Boolean = true,
    ): EditTarget? {
        val s = selStart.coerceIn(0, t.length)
        // The end is clamped to at least the start, so a reversed selection reads as empty. For
        // example, with start 5, end 2 and length 10, s = e = 5 and no selection is used.
        val e = selEnd.coerceIn(s, t.length)
        if (e > s) return EditTarget(EditTarget.Kind.SELECTION, t.substring(s, e), offset + s, offset + e, key)
        if (useLast) {
            lastInsert?.let { (insertKey, inserted) ->
                val last = inserted.trim()
                // An insert stored with a null key matches any editor. An insert with a key
                // matches only the same editor.
                if (last.isNotEmpty() && (insertKey == null || insertKey == key)) {
                    // The last occurrence is chosen when the dictated text appears more than once.
                    val at = t.lastIndexOf(last)
                    if (at >= 0) return EditTarget(EditTarget.Kind.LAST_DICTATION, last, offset + at, offset + at + last.length, key)
                }
            }
        }
        if (wholeKnown && t.isNotBlank()) return EditTarget(EditTarget.Kind.WHOLE_BOX, t, 0, t.length, key)
        return null
    }

    /**
     * Replaces [target] with [revised], through the input connection when the editor is unchanged,
     * otherwise by setting the node's text if the target text is still in place. Copies it otherwise.
     */
    private fun applyEdit(target: EditTarget, revised: String): Boolean {
        // Node-path targets carry a null key, so they always skip the input connection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && target.editorKey != null) {
            if (DirectInput.editorKey(this) == target.editorKey &&
                DirectInput.replaceRange(this, target.start, target.end, target.text, revised)
            ) {
                // The revised text becomes the last insert, so a further edit finds it rather than
                // the old text.
                lastInsert = target.editorKey to revised
                retrack(revised)
                return true
            }
        }
        val node = focusedField()?.takeUnless { !it.isEditable || isSensitive(it) }
        if (node != null) {
            val current = snapshot(node).text
            // The target is replaced only if its exact text is still at [start, end) in the node,
            // which guards against edits made in the meantime.
            if (target.end <= current.length && current.substring(target.start, target.end) == target.text) {
                val updated = current.substring(0, target.start) + revised + current.substring(target.end)
                val args = Bundle().apply {
                    putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, updated)
                }
                if (runCatching { node.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args) }.getOrDefault(false)) {
                    lastInsert = null to revised
                    retrack(revised)
                    return true
                }
            }
        }
        PrivateClipboard.copy(this, revised)
        main.post { toast("The text changed before the edit came back, so the new version is copied. Long-press to paste.") }
        return false
    }

    /** Copies the merged text and asks the box to paste it. */
    private fun pasteInto(node: AccessibilityNodeInfo, snap: Snapshot, text: String) {
        // The same clamping as contextFor: an invalid selection means the end of the text.
        val start = snap.selStart.takeIf { it in 0..snap.text.length } ?: snap.text.length
        val end = snap.selEnd.takeIf { it in start..snap.text.length } ?: start
        val padded = TextMerge.padded(snap.text.substring(0, start), snap.text.substring(end), text)
        PrivateClipboard.copy(this, padded)
        if (!runCatching { node.performAction(AccessibilityNodeInfo.ACTION_PASTE) }.getOrDefault(false)) {
            main.post { toast("This box wouldn't accept text. It's copied, so long-press and paste.") }
        }
    }

    private fun toast(msg: String, long: Boolean = true) {
        Toast.makeText(this, msg, if (long) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
    }

    /**
     * The focused editable field: the input focus, else the last focused editable if still focused,
     * else a focused editable found below the focus or in the active window.
     */
    private fun focusedField(): AccessibilityNodeInfo? {
        // findFocus can throw, and the input focus may not be editable, so other sources are tried
        // next.
        val focused = runCatching { findFocus(AccessibilityNodeInfo.FOCUS_INPUT) }.getOrNull()
        if (focused != null && focused.isEditable) return focused
        val last = lastFocusedEditable
        // A failed refresh means the cached node is gone.
        if (last != null && runCatching { last.refresh() }.getOrDefault(false) && last.isFocused && last.isEditable) {
            return last
        }
        val match: (AccessibilityNodeInfo) -> Boolean = { it.isEditable && it.isFocused }
        val found = focused?.let { findDescendant(it, match) }
            ?: runCatching { rootInActiveWindow }.getOrNull()?.let { findDescendant(it, match) }
        if (found != null) lastFocusedEditable = found
        // May return a non-editable focus, so callers check isEditable themselves.
        return found ?: focused
    }

    /** Breadth-first search below [root], visiting at most [limit] nodes. */
    private fun findDescendant(
        root: AccessibilityNodeInfo,
        match: (AccessibilityNodeInfo) -> Boolean,
        limit: Int = 400,
    ): AccessibilityNodeInfo? {
        val queue = ArrayDeque<AccessibilityNodeInfo>()
        queue.add(root)
        var visited = 0
        while (queue.isNotEmpty() && visited < limit) {
            val node = queue.removeFirst()
            visited++
            if (node !== root && match(node)) return node
            for (i in 0 until node.childCount) {
                node.getChild(i)?.let { queue.add(it) }
            }
        }
        return null
    }

    private fun isSensitive(node: AccessibilityNodeInfo): Boolean {
        if (node.isPassword) return true
        return isPasswordType(node.inputType)
    }

    /**
     * The old tracker is dropped on the main thread before a new one is armed for the revised
     * text.
     */
    private fun retrack(inserted: String) {
        main.post { tracker?.drop() }
        trackInserted(inserted)
    }

    /** Text written through the keyboard's input connection is tracked like a dictation insert. */
    fun onKeyboardInserted(inserted: String) {
        trackInserted(inserted)
    }

    companion object {
        private const val TAG = "Utter"
        /** Characters read on each side of the cursor when looking for text to edit. */
        const val EDIT_WINDOW = 6000
        private const val LANDED_WAIT_MS = 600L
        private const val MAX_TRACK_MS = 180_000L

        @Volatile private var instance: UtterAccessibilityService? = null

        private val SEND_LABELS = setOf(
            "send", "send message", "send sms", "send mms", "senden", "enviar", "envoyer", "invia",
            "verzenden", "verstuur", "wy\u015blij", "\u53d1\u9001", "\u9001\u4fe1", "\ubcf4\ub0b4\uae30",
            "enviar mensagem",
        )

        /** Words that mark a "send ..." button as something other than sending the message. */
        private val NOT_SEND = listOf(
            "voice", "audio", "photo", "picture", "image", "video", "gif", "sticker", "file", "money",
            "payment", "gift", "location", "contact", "later", "schedule",
        )

        fun getInstance(): UtterAccessibilityService? = instance

        /**
         * Two boxes with the same package, id, name, type, options and hint share one key.
         */
        fun editorKey(info: EditorInfo?): String? = info?.let {
            "${it.packageName}:${it.fieldId}:${it.fieldName}:${it.inputType}:${it.imeOptions}:${it.hintText}"
        }

        fun isPasswordType(inputType: Int): Boolean {
            // For example, TYPE_CLASS_TEXT with TYPE_TEXT_VARIATION_PASSWORD counts, while a plain
            // text variation does not.
            val cls = inputType and EditorInfo.TYPE_MASK_CLASS
            val vari = inputType and EditorInfo.TYPE_MASK_VARIATION
            return (cls == EditorInfo.TYPE_CLASS_TEXT && (
                vari == EditorInfo.TYPE_TEXT_VARIATION_PASSWORD ||
                    vari == EditorInfo.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD ||
                    vari == EditorInfo.TYPE_TEXT_VARIATION_WEB_PASSWORD)) ||
                (cls == EditorInfo.TYPE_CLASS_NUMBER && vari == EditorInfo.TYPE_NUMBER_VARIATION_PASSWORD)
        }
    }

    /** How a commit through the input connection turned out. */
    private enum class Landed { YES, NO, UNSURE }

    /**
     * One evaluation's verdict, computed on the worker and applied on the main thread.
     */
    private class Decision(
        val keyboardUp: Boolean,
        val keyboardPkg: String? = null,
        val keyboardTop: Int = 0,
        val anchorTop: Int = 0,
        val followOnly: Boolean = false,
        val sensitive: Boolean = false,
        val focus: AccessibilityNodeInfo? = null,
        val pkg: String? = null,
        val imeShown: Boolean = keyboardUp,
        val hasText: Boolean = false,
    )

    /** Set when Edit is tapped while a dictation is still being written: the edit starts once it lands. */
    private var armEdit = false

}
