package com.dalteria.utter.overlay

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import kotlin.math.roundToInt

/**
 * One overlay window holding [view], placed by WindowManager params. Its "glass" is the platform's
 * background blur behind the window, only where the compositor blurs (API 31+); [tint] gives a
 * fill that reads well with or without it.
 *
 * The window is a dialog's, because only a Window carries a background blur. Like [QuickPanel],
 * it is added through the accessibility service's context.
 */
class GlassWindow(context: Context, private val wm: WindowManager, private val view: View) {
    private val blurPx = (24 * context.resources.displayMetrics.density).roundToInt()

    private val dialog = object : Dialog(context, android.R.style.Theme_Translucent_NoTitleBar) {
        // Touches the window's views leave unhandled, such as ACTION_OUTSIDE, go to the view's own
        // listener, as if it were the window's root.
        override fun onTouchEvent(event: MotionEvent): Boolean = view.dispatchTouchEvent(event)
    }.apply {
        setContentView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // Clear, with fully round ends, so the blur behind takes the pill's shape.
        window?.setBackgroundDrawable(GradientDrawable().apply { cornerRadius = 10_000f; setColor(0) })
    }

    private var glass = false

    /** Adds the window with [lp], or moves it to [lp] when it is already up. */
    fun show(lp: WindowManager.LayoutParams) {
        val w = dialog.window ?: error("no window")
        w.attributes = lp
        // The view fills a window of a given size; a WRAP_CONTENT window wraps it.
        view.layoutParams = view.layoutParams.apply { width = lp.width; height = lp.height }
        // The blur is drawn by the GPU renderer only.
        if (canBlur(wm)) w.addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED)
        if (!dialog.isShowing) dialog.show()
        applyGlass()
    }

    fun hide() {
        if (dialog.isShowing) runCatching { dialog.dismiss() }
    }

    fun isShowing(): Boolean = dialog.isShowing

    /** Turns the background blur on or off. */
    fun setGlass(on: Boolean) {
        glass = on
        applyGlass()
    }

    private fun applyGlass() {
        if (canBlur(wm)) dialog.window?.setBackgroundBlurRadius(if (glass) blurPx else 0)
    }

    companion object {
        private fun canBlur(wm: WindowManager) =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && wm.isCrossWindowBlurEnabled

        /** A translucent fill over the blur, or a nearly opaque one where nothing blurs. */
        fun tint(wm: WindowManager): Int = if (canBlur(wm)) 0xC22C2D33.toInt() else 0xF0202124.toInt()
    }
}
