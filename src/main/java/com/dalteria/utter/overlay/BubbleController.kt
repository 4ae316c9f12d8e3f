package com.dalteria.utter.overlay

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import com.dalteria.utter.R
import com.dalteria.utter.core.DictationState
import com.dalteria.utter.core.Settings
import kotlin.math.hypot
import kotlin.math.roundToInt

/**
 * A floating microphone bubble in its own overlay window, placed above the
 * keyboard, with a row of small buttons beside it (quick settings, keyboard
 * toggle, edit, fix my text, read aloud).
 *
 * A tap goes to [Callbacks.onBubbleTap]; a press held for [HOLD_MS] while idle
 * starts a hold. Dragging from idle moves the bubble; releasing it on the
 * dismiss target restores the position from before the drag and reports the
 * dismissal.
 *
 * The position is remembered as the side (bubbleOnRight), the distance from
 * that screen edge (bubbleEdgeDp) and the gap above the anchor (bubbleGapDp).
 */
class BubbleController(
    private val context: Context,
    private val settings: Settings,
    private val callbacks: Callbacks,
) {

    interface Callbacks {
        /** The bubble was held for [HOLD_MS] while idle; returns whether a hold began. */
        fun onBubbleHoldStart(): Boolean
        /** The press that began a hold ended. */
        fun onBubbleHoldEnd()
        /** A plain tap on the bubble. */
        fun onBubbleTap()
        /** Tap on the cancel button. */
        fun onBubbleCancel()
        /** The edit button was tapped. */
        fun onEditTapped()
        /** The read-aloud / stop button was tapped. */
        fun onSpeakerTapped()
        /** The fix-my-text button was tapped. */
        fun onFixTapped()
        /** The keyboard hide/show button was tapped. */
        fun onKeyboardToggle()
        /** The bubble was dropped on the dismiss target. */
        fun onBubbleDismissed()
        /** Settings should be opened. */
        fun onOpenSettings()
    }

    private val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    /**
     * The hold runnable is posted here, so onBubbleHoldStart runs on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val density = context.resources.displayMetrics.density

    private var view: BubbleView? = null
    private var window: GlassWindow? = null
    private var params: WindowManager.LayoutParams? = null
    private var anchorTop = 0
    private var keyboardTop = 0
    private var wanted = false
    private var added = false
    private var state: DictationState = DictationState.Idle

    private val dismissTarget = DismissTarget(context, wm)
    private var dragging = false

    private val panel = QuickPanel(context, wm, settings) { callbacks.onOpenSettings() }

    private val gearButton = SmallButton(R.drawable.ic_settings, "Quick settings") {
        // Opens and closes the panel; a tap that has just closed it is ignored.
        val wantsPanel = settings.quickCardLanguages || settings.quickCardAutoSend
            || settings.profiles.all().size >= 2
        when {
            !wantsPanel -> callbacks.onOpenSettings() // nothing to pop up
            panel.isShowing -> panel.hide()
            panel.justClosed() -> { /* this tap already closed the panel */ }
            else -> openPanel()
        }
    }
    private val editButton = SmallButton(R.drawable.ic_edit, "Edit by voice") { callbacks.onEditTapped() }
    private val keyboardButton = SmallButton(R.drawable.ic_keyboard_hide, "Hide the keyboard") { callbacks.onKeyboardToggle() }
    private val speakerButton = SmallButton(R.drawable.ic_volume, "Read aloud") { callbacks.onSpeakerTapped() }
    private val fixButton = SmallButton(R.drawable.ic_fix, "Fix my text") { callbacks.onFixTapped() }

    fun isShowing(): Boolean = wanted

    /** Shows the bubble, or moves it, above the given top edge. */
    fun showAbove(top: Int, keyboardTop: Int = top) {
        anchorTop = top
        this.keyboardTop = keyboardTop
        // No reanchoring while the finger moves it: it would fight the drag.
        if (dragging) return
        val v = view ?: createView()
        val p = params!!
        val before = Triple(p.x, p.y, p.gravity)
        applyPosition(p, v)
        // Only a bubble that was not already wanted fades in. Repeated showAbove calls while it is
        // up just move it.
        val reappearing = wanted
        wanted = true
        if (!added) {
            // Added invisible, then faded in.
            v.alpha = 0f
            try {
                window!!.show(p)
                added = window!!.isShowing()
                // A window that did not come up counts as a failure. The catch resets wanted, so
                // isShowing stays false.
                check(added) { "not shown" }
            } catch (e: Exception) {
                wanted = false; return
            }
        } else if (Triple(p.x, p.y, p.gravity) != before) {
            safeUpdate(v, p)
        }
        if (!reappearing) {
            v.animate().cancel()
            v.animate().alpha(1f).setDuration(140).start()
        }
        updateButtons()
    }

    fun hide() {
        val v = view ?: return
        if (!wanted) return
        wanted = false
        updateButtons()
        v.animate().cancel()
        v.animate().alpha(0f).setDuration(120).withEndAction {
            // This runs only if nothing asked for the bubble again during the fade. A showAbove
            // during the 120 ms fade sets wanted, so the window stays up.
            if (!wanted && added) { window?.hide(); added = false }
        }.start()
    }

    /** Updates the visual state only; never shows the bubble by itself. */
    fun render(s: DictationState) {
        state = s
        view?.render(s)
        window?.setGlass(s != DictationState.Idle)
        // Refreshes the window after the glass change, but only while it is added.
        view?.let { v -> params?.let { if (added) safeUpdate(v, it) } }
        updateButtons()
    }

    fun pushLevel(level: Float) = view?.pushLevel(level)

    /** Called on touches outside the bubble while set. */
    private var outsideListener: (() -> Unit)? = null

    fun watchOutside(listener: (() -> Unit)?) {
        val wasSet = outsideListener != null
        outsideListener = listener
        // Only a change between set and unset touches the window flags. Swapping one listener for
        // another needs no window update.
        if (wasSet == (listener != null)) return
        val v = view ?: return
        val p = params ?: return
        applyWatchFlag(p)
        if (added) safeUpdate(v, p)
    }

    private fun applyWatchFlag(p: WindowManager.LayoutParams) {
        if (outsideListener != null) p.flags = p.flags or WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
        else p.flags = p.flags and WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH.inv()
    }

    /** Haptic feedback on the bubble, only while it is on screen. */
    fun performHaptic(kind: Int) {
        val v = view ?: return
        if (added) v.performHapticFeedback(kind)
    }

    /** Rebuilds the bubble from scratch, showing it again if it was up. */
    fun recreate() {
        val wasWanted = wanted
        if (added) window?.hide()
        added = false; wanted = false
        view = null; window = null; params = null
        updateButtons()
        // The new view takes its size and side from the current settings, which is why a size
        // change needs a rebuild.
        if (wasWanted) showAbove(anchorTop, keyboardTop)
    }

    fun destroy() {
        // Drops a pending hold, so onBubbleHoldStart cannot fire after teardown.
        handler.removeCallbacksAndMessages(null)
        if (added) window?.hide()
        added = false; wanted = false
        view = null; window = null
        panel.hide()
        dismissTarget.hide()
        gearButton.remove(); editButton.remove(); keyboardButton.remove()
        speakerButton.remove(); fixButton.remove()
    }

    // --- geometry -------------------------------------------------------------

    /** The bubble's size in px for the size setting. */
    private fun sizePx(): Int {
        // Sizes outside 0..2 are clamped to the nearest entry. For example, size 1 at density 2
        // gives 48 dp = 96 px.
        val dp = listOf(40, 48, 58)[settings.bubbleSize.coerceIn(0, 2)]
        return dpToPx(dp)
    }

    private fun createView(): BubbleView {
        val size = sizePx()
        val v = BubbleView(context, size, settings.bubbleOnRight)
        v.glassTint = GlassWindow.tint(wm)
        v.render(state)
        wireTouches(v)
        view = v
        val gw = GlassWindow(context, wm, v)
        gw.setGlass(state != DictationState.Idle)
        window = gw
        params = overlayParams("Utter mic")
        // The bubble may be placed over the display cutout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            params!!.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
        }
        applyWatchFlag(params!!)
        return v
    }

    private fun overlayParams(title: String) = WindowManager.LayoutParams(
        WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
        PixelFormat.TRANSLUCENT,
    ).apply { this.title = title }

    private fun applyPosition(p: WindowManager.LayoutParams, v: BubbleView) {
        val right = settings.bubbleOnRight
        v.setOnRight(right)
        p.gravity = (if (right) Gravity.RIGHT else Gravity.LEFT) or Gravity.TOP
        // Distance from the chosen side's edge, and the gap above the anchor.
        p.x = dpToPx(settings.bubbleEdgeDp)
        val size = bubbleHeight()
        // Example at density 2 with size 58 dp and a 16 dp gap: anchorTop 1200 gives y = 1200 -
        // (116 + 8) - 32 = 1044. The result never goes above the screen top.
        p.y = (anchorTop - size - dpToPx(settings.bubbleGapDp)).coerceAtLeast(0)
    }

    /**
     * The window is 4 dp taller than the bubble size, and every vertical calculation uses this
     * height.
     */
    private fun bubbleHeight(): Int = sizePx() + dpToPx(4)

    // --- the small buttons ------------------------------------------------------

    var reading = false
        set(active) {
            // Repeated sets with the same value skip the icon swap and the button relayout.
            if (field == active) return
            field = active
            speakerButton.setIcon(
                if (active) R.drawable.ic_stop else R.drawable.ic_volume,
                if (active) "Stop reading" else "Read aloud")
            speakerButton.highlighted = active
            updateButtons()
        }

    var editOffered = false
        set(offered) {
            if (field == offered) return
            field = offered
            updateButtons()
        }

    var fixOffered = false
        set(offered) {
            if (field == offered) return
            field = offered
            updateButtons()
        }

    /** A fix in flight: the fix button stays up and highlighted. */
    var fixBusy = false
        set(active) {
            if (field == active) return
            field = active
            fixButton.highlighted = active
            updateButtons()
        }

    fun refreshButtons() {
        updateButtons()
    }

    /** Places or removes the small buttons in the row above the bubble for
     *  the current state. */
    private fun updateButtons() {
        val p = params
        val shown = wanted && p != null && !dragging
        val st = state
        val recording = st as? DictationState.Recording
        val active = shown && st != DictationState.Idle
        // The quick panel belongs to the gear button, so it goes away whenever the gear is not
        // shown.
        if (!active) panel.hide()
        // Without params there is no position to place against, so every button is taken down.
        if (p == null) { gearButton.remove(); editButton.remove(); keyboardButton.remove(); speakerButton.remove(); fixButton.remove(); return }
        val right = settings.bubbleOnRight
        val btn = dpToPx(40)
        val col = (if (right) Gravity.RIGHT else Gravity.LEFT) or Gravity.TOP
        // Centres the 40 dp buttons on the bubble's column. For size 48 dp, bubbleHeight is 52 dp,
        // so the offset is (52 - 40) / 2 = 6 dp.
        var x = p.x + (bubbleHeight() - btn) / 2
        // The row sits 8 dp above the bubble's top and is clamped to the screen top. The buttons
        // are 40 dp plus an 8 dp gap apart.
        val clampedY = (p.y - btn - dpToPx(8)).coerceAtLeast(0)
        val step = btn + dpToPx(8)
        var rowX: Int
        if (active) {
            gearButton.place(col, x, clampedY)
            rowX = x + step
        } else {
            gearButton.remove()
            rowX = x
        }
        if (shown && recording != null && settings.showKeyboardButton) {
            keyboardButton.place(col, rowX, clampedY)
            rowX += step
        } else keyboardButton.remove()
        if (shown && settings.showEditButton
            && (recording != null || st is DictationState.Processing || editOffered)) {
            editButton.highlighted = recording?.edit != null || editArmed
            editButton.place(col, rowX, clampedY)
        } else editButton.remove()
        // Fix and read-aloud start again from the bubble's column.
        if (shown && st == DictationState.Idle && (fixOffered && settings.showFixButton || fixBusy)) {
            fixButton.place(col, x, clampedY)
            x += step
        } else fixButton.remove()
        if (shown && (st == DictationState.Idle || reading) && settings.readAloud) speakerButton.place(col, x, clampedY)
        else speakerButton.remove()
    }

    var editArmed = false
        set(armed) { if (field == armed) return; field = armed; updateButtons() }

    /** Switches the keyboard button between hide and show. */
    var keyboardTucked = false
        set(tucked) {
            if (field == tucked) return
            field = tucked
            keyboardButton.setIcon(
                if (tucked) R.drawable.ic_keyboard else R.drawable.ic_keyboard_hide,
                if (tucked) "Show the keyboard" else "Hide the keyboard")
        }

    private fun openPanel() {
        val p = params ?: return
        panel.show(settings.bubbleOnRight, p.x, gearButton.y - dpToPx(8))
    }

    /** A small round button in its own overlay window. */
    private inner class SmallButton(
        icon: Int,
        label: String,
        onClick: () -> Unit,
    ) {
        var highlighted = false
            set(value) {
                field = value
                // Highlighted buttons turn amber; otherwise they go back to the glass tint.
                bg.setColor(if (value) 0xFFFFA000.toInt() else GlassWindow.tint(wm))
            }

        private val size = dpToPx(40)
        private val bg = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(GlassWindow.tint(wm))
            setStroke(dpToPx(1), 0x55FFFFFF)
        }
        private val image = ImageView(context).apply {
            setImageResource(icon)
            imageTintList = ColorStateList.valueOf(0xFFFFFFFF.toInt())
        }
        private val view = FrameLayout(context).apply {
            background = bg
            contentDescription = label
            addView(image, FrameLayout.LayoutParams(size / 2, size / 2, Gravity.CENTER))
            setOnClickListener { onClick() }
        }
        private val window = GlassWindow(context, wm, view)
        private val lp = overlayParams("Utter $label").apply { width = size; height = size }
        val y: Int get() = lp.y

        init { window.setGlass(true) }

        fun setIcon(res: Int, desc: String) {
            image.setImageResource(res)
            view.contentDescription = desc
        }

        fun place(gravity: Int, x: Int, y: Int) {
            val changed = lp.gravity != gravity || lp.x != x || lp.y != y
            lp.gravity = gravity; lp.x = x; lp.y = y
            // A button that is already up is left alone unless its place changed. Show failures
            // are ignored.
            if (!window.isShowing() || changed) runCatching { window.show(lp) }
        }
        fun remove() { if (window.isShowing()) window.hide() }
    }

    // --- gesture: tap, hold and drag --------------------------------------------

    companion object {
        /** How long a press must last to count as a hold. */
        private const val HOLD_MS = 380L
    }

    private fun wireTouches(v: BubbleView) {
        var downRawX = 0f
        var downRawY = 0f
        var startLeft = 0
        var startTop = 0
        var holding = false
        // Overwritten when a drag starts, so it is only read after a drag.
        var savedEdge = Triple(true, 0, 0) // side, edge distance, gap
        val slop = ViewConfiguration.get(context).scaledTouchSlop

        val holdRunnable = Runnable {
            holding = callbacks.onBubbleHoldStart()
        }

        // Tap, hold and drag are all handled on the mic button.
        v.mainButton.setOnTouchListener { _, e ->
            val p = params ?: return@setOnTouchListener false
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downRawX = e.rawX; downRawY = e.rawY
                    // The drag works in left-based coordinates, so a right-gravity x is converted
                    // first. For example, a screen 1080 px wide with p.x 32 and a view 120 px wide
                    // gives startLeft 1080 - 32 - 120 = 928.
                    startLeft = if (settings.bubbleOnRight) screenWidth() - p.x - v.width else p.x
                    startTop = p.y
                    dragging = false; holding = false
                    // A hold can only start from idle.
                    if (state == DictationState.Idle) handler.postDelayed(holdRunnable, HOLD_MS)
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = e.rawX - downRawX
                    val dy = e.rawY - downRawY
                    // A drag begins only from idle, once past the touch slop, and never after a
                    // hold has started. Starting a drag cancels the pending hold.
                    if (!dragging && !holding && hypot(dx, dy) > slop && state == DictationState.Idle) {
                        dragging = true
                        handler.removeCallbacks(holdRunnable)
                        savedEdge = Triple(settings.bubbleOnRight, settings.bubbleEdgeDp, settings.bubbleGapDp)
                        showDismissTarget()
                        // The small buttons step aside while the bubble moves.
                        updateButtons()
                    }
                    if (dragging) {
                        moveTo(v, p, startLeft + dx.roundToInt(), startTop + dy.roundToInt())
                        val near = dismissTarget.isNear(e.rawX, e.rawY)
                        // The haptic fires only when the bubble enters the target, not on every
                        // move inside it.
                        if (near != dismissTarget.armed) {
                            dismissTarget.armed = near
                            if (near) v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                        }
                    }
                }
                MotionEvent.ACTION_UP -> {
                    handler.removeCallbacks(holdRunnable)
                    if (dragging && dismissTarget.armed) {
                        // Dropped on the dismiss target: restore the position
                        // from before the drag.
                        settings.bubbleOnRight = savedEdge.first
                        settings.bubbleEdgeDp = savedEdge.second
                        settings.bubbleGapDp = savedEdge.third
                        // The settings now hold the pre-drag values, so this puts the window back
                        // where it was before the drag.
                        applyPosition(p, v)
                        safeUpdate(v, p)
                        dismissTarget.hide()
                        dragging = false
                        callbacks.onBubbleDismissed()
                    } else if (dragging) {
                        dismissTarget.hide()
                    } else if (holding) {
                        callbacks.onBubbleHoldEnd()
                    } else {
                        callbacks.onBubbleTap()
                    }
                    // Resets the gesture for the next press, whichever branch ran, and puts the
                    // small buttons back above the bubble's place.
                    dragging = false; holding = false
                    updateButtons()
                }
                MotionEvent.ACTION_CANCEL -> {
                    handler.removeCallbacks(holdRunnable)
                    // A cancelled press still ends a hold that had begun, so the receiver of
                    // onBubbleHoldStart always gets its end.
                    if (holding) callbacks.onBubbleHoldEnd()
                    dismissTarget.hide()
                    dragging = false; holding = false
                    updateButtons()
                }
            }
            // Every event is consumed, so the mic button's own click never fires. The tap is
            // reported from ACTION_UP instead.
            true
        }

        // Touches outside the bubble go to the outside listener, if any.
        v.setOnTouchListener { _, e ->
            if (e.actionMasked == MotionEvent.ACTION_OUTSIDE) outsideListener?.invoke()
            // Returns false so outside touches are only observed, not consumed.
            false
        }
        v.cancelButton.setOnClickListener { callbacks.onBubbleCancel() }
        v.setOnClickListener { callbacks.onBubbleTap() }
    }

    private fun showDismissTarget() {
        val sh = screenHeight()
        // Outside 1..screenHeight, keyboardTop is treated as unknown and the keyboard is assumed
        // 260 dp tall. The target sits 96 dp below its top, but never closer than 72 dp to the
        // bottom.
        val kb = if (keyboardTop in 1 until sh) keyboardTop else sh - dpToPx(260)
        dismissTarget.show(screenWidth() / 2, (kb + dpToPx(96)).coerceAtMost(sh - dpToPx(72)))
    }

    /** The window follows the finger; the remembered side, edge distance and
     *  gap follow the window. */
    private fun moveTo(v: BubbleView, p: WindowManager.LayoutParams, left: Int, top: Int) {
        val vw = v.width
        val maxX = (screenWidth() - vw).coerceAtLeast(0)
        val x = left.coerceIn(0, maxX)
        // The side is chosen by the bubble's centre. On a 1080 px screen with a 120 px view, x 500
        // puts the centre at 560 > 540, so the bubble goes right with fromEdge 1080 - 500 - 120 =
        // 460.
        val onRight = (x + vw / 2) > screenWidth() / 2
        val fromEdge = if (onRight) screenWidth() - x - vw else x
        val y = top.coerceIn(0, (screenHeight() - bubbleHeight()).coerceAtLeast(0))

        settings.bubbleOnRight = onRight
        // Stored in dp so the position survives density changes. It is converted back with dpToPx.
        settings.bubbleEdgeDp = (fromEdge / density).roundToInt()
        // Inverse of applyPosition: there y = anchorTop - height - gap, so here gap = anchorTop -
        // height - y. Dragging below that point clamps the gap to 0, so the next applyPosition
        // puts the bubble back at its lowest spot above the anchor.
        settings.bubbleGapDp = (((anchorTop - bubbleHeight()) - y) / density).roundToInt().coerceAtLeast(0)
        v.setOnRight(onRight)
        p.gravity = (if (onRight) Gravity.RIGHT else Gravity.LEFT) or Gravity.TOP
        p.x = fromEdge
        p.y = y
        safeUpdate(v, p)
    }

    private fun screenWidth(): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            wm.currentWindowMetrics.bounds.width()
        } else context.resources.displayMetrics.widthPixels

    private fun screenHeight(): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            wm.currentWindowMetrics.bounds.height()
        } else context.resources.displayMetrics.heightPixels

    private fun safeUpdate(v: View, p: WindowManager.LayoutParams) {
        runCatching { window?.show(p) } // window errors are ignored here
    }

    private fun dpToPx(dp: Int) = (dp * density).roundToInt()
}
