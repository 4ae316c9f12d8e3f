/*
 * Builds a quick-settings card as a translucent Dialog window of accessibility-overlay type and
 * places it beside an anchor edge. show() closes any earlier card and builds the view tree with
 * build(). It then measures that tree at the fixed width to learn its height, sets the window's
 * background, flags and position, and fades the content in. Chip picks write straight into
 * Settings and close the card 180 ms later, while the slider's callbacks update the readout and
 * store the auto-send setting. The dismiss listener stamps hiddenAt, so justClosed() stays true
 * for 350 ms after any close.
 */
package com.dalteria.utter.overlay

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.SystemClock
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import com.dalteria.utter.core.AUTO_SEND_CHOICES
import com.dalteria.utter.core.Settings
import com.dalteria.utter.core.shortLanguageName

/**
 * The quick-settings card shown beside the bubble: a translucent "glass" sheet with just the fast
 * controls (profile · write-in language · auto-send) plus a shortcut to full settings.
 *
 * The window is never focusable and not touch-modal; it closes on an outside touch, on picking
 * something, or when [hide] is called.
 */
class QuickPanel(
    private val context: Context,
    private val wm: WindowManager,
    private val settings: Settings,
    private val onOpenSettings: () -> Unit,
) {
    /**
     * Used only by dp(), which truncates: at density 2.75, 272 dp gives 748 px.
     */
    private val density = context.resources.displayMetrics.density
    /**
     * The same width drives both measure() and the window layout, so the measured height matches
     * what is shown.
     */
    private val widthPx = dp(272)

    /**
     * The card currently shown. It is set only after show() succeeds, and cleared by hide() or by
     * this dialog's own dismiss listener.
     */
    private var dialog: Dialog? = null
    /**
     * Uptime in ms of the last dismiss. It starts at 0, so justClosed() is false unless uptime
     * itself is under 350 ms.
     */
    private var hiddenAt = 0L

    val isShowing: Boolean get() = dialog?.isShowing == true

    /** True for a short moment after the card closed. */
    fun justClosed(): Boolean = SystemClock.uptimeMillis() - hiddenAt < 350L

    /**
     * Show beside the bubble, anchored to the right screen edge when [onRight] (otherwise the left),
     * offset by [edgePx], with its bottom edge at [bottomY] where there is room above.
     */
    fun show(onRight: Boolean, edgePx: Int, bottomY: Int) {
        // Closes any card already open, so repeated calls replace it rather than stacking windows.
        hide()
        val content = build()
        // An exact width with an unspecified height yields the natural height, which is used below
        // to put the card's bottom at bottomY.
        content.measure(
            View.MeasureSpec.makeMeasureSpec(widthPx, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
        )
        // Native blur only where the compositor does it; elsewhere an opaque-ish fill is used.
        val canBlur = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && wm.isCrossWindowBlurEnabled

        val d = Dialog(context, android.R.style.Theme_Translucent_NoTitleBar)
        d.setContentView(content, ViewGroup.LayoutParams(widthPx, ViewGroup.LayoutParams.WRAP_CONTENT))
        // With no window the method returns without showing, and dialog stays null.
        val win = d.window ?: return
        // The platform allows this window type only from an accessibility service's context.
        win.setType(WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY)
        win.setBackgroundDrawable(
            GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                if (canBlur) intArrayOf(0xD22C2D33.toInt(), 0xC21A1B1F.toInt())
                else intArrayOf(0xF0202124.toInt(), 0xF0202124.toInt()),
            ).apply {
                cornerRadius = dp(18).toFloat()
                setStroke(dp(1), 0x40FFFFFF)
            },
        )
        // Blur is paired with the more translucent gradient above; without it the near-opaque fill
        // stands alone.
        if (canBlur) win.setBackgroundBlurRadius(dp(28))
        // Never focusable; touches outside the card pass through and are reported as ACTION_OUTSIDE.
        win.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        win.addFlags(
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                or WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
        )
        win.setLayout(widthPx, ViewGroup.LayoutParams.WRAP_CONTENT)
        win.attributes = win.attributes.apply {
            // With TOP plus a side gravity, x counts in from that side's edge and y down from the
            // top.
            gravity = Gravity.TOP or (if (onRight) Gravity.RIGHT else Gravity.LEFT)
            x = edgePx
            // For example, bottomY 900 and height 400 give y 500. With bottomY 300 the result is
            // -100, which is raised to dp(24), so the card hangs below bottomY rather than off the
            // top.
            y = (bottomY - content.measuredHeight).coerceAtLeast(dp(24))
            title = "Utter quick settings"
            // The window animation is disabled because the fade is done on the content view
            // instead.
            windowAnimations = 0
        }
        d.setCanceledOnTouchOutside(true)
        // This runs for both hide() and an outside cancel. The identity check stops an older
        // dialog's late dismiss from clearing a newer card.
        d.setOnDismissListener {
            hiddenAt = SystemClock.uptimeMillis()
            if (dialog === d) dialog = null
        }
        content.alpha = 0f
        // dialog is recorded only when show() does not throw; a failure is swallowed.
        runCatching { d.show() }.onSuccess { dialog = d }
        content.animate().alpha(1f).setDuration(120).start()
    }

    fun hide() {
        // dialog is cleared at once rather than waiting for the listener, so isShowing is false
        // immediately.
        dialog?.let { d -> runCatching { d.dismiss() } }
        dialog = null
    }

    // ---- build ------------------------------------------------------------------------------

    private fun build(): View {
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(12), dp(12), dp(12), dp(8))
            // A touch outside the card closes it. Returning false keeps children clickable.
            setOnTouchListener { _, ev ->
                if (ev.actionMasked == MotionEvent.ACTION_OUTSIDE) hide()
                false
            }
        }
        // The profile list is read once, and its size decides both the profile section and the
        // padding of the next label.
        val profiles = settings.profiles.all()

        // ---- Profile ----
        if (profiles.size > 1) {
            root.addView(label("Profile"))
            val activeId = settings.profiles.activeId
            // Rows of three: five profiles give a row of 3 and a row of 2, and the second row gets
            // one filler.
            profiles.chunked(3).forEach { row ->
                val line = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
                for (p in row) {
                    val v = chip(p.name, p.id == activeId)
                    v.setOnClickListener {
                        settings.profiles.activeId = p.id
                        // Mark this one, then close after a breath.
                        styleChip(v, true)
                        // The attach check keeps a stale delayed close from hiding a newer card
                        // after this one is gone.
                        root.postDelayed({ if (root.isAttachedToWindow) hide() }, 180)
                    }
                    // Zero width with weight 1 splits the row equally among the cells.
                    line.addView(v, LinearLayout.LayoutParams(0, dp(38), 1f).apply { setMargins(dp(3), dp(3), dp(3), dp(3)) })
                }
                // Empty cells keep a short last row's chips as wide as the others.
                repeat(3 - row.size) { line.addView(View(context), LinearLayout.LayoutParams(0, dp(38), 1f)) }
                root.addView(line)
            }
        }

        // ---- Write-in language ----
        if (settings.quickCardLanguages) {
            // Extra top spacing is added only when a profile section sits above.
            root.addView(label("Write in").also { if (profiles.size > 1) it.setPadding(dp(4), dp(10), 0, dp(6)) })
            val current = settings.outputLanguage
            val langs = settings.quickLanguageChoices()
            // Four languages make a 2×2 grid instead of 3 plus 1; five give rows of 3 and 2.
            val perRow = if (langs.size == 4) 2 else 3
            langs.chunked(perRow).forEach { row ->
                val line = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
                for (lang in row) {
                    val v = chip(shortLanguageName(lang), lang == current)
                    v.setOnClickListener {
                        settings.outputLanguage = lang
                        // Re-style the row in place, then close after a breath.
                        rebuildSelection(root, lang)
                        root.postDelayed({ if (root.isAttachedToWindow) hide() }, 180)
                    }
                    // The language tag is what rebuildSelection() matches on; profile chips carry
                    // no tag, so it leaves them alone.
                    v.tag = lang
                    line.addView(v, LinearLayout.LayoutParams(0, dp(38), 1f).apply { setMargins(dp(3), dp(3), dp(3), dp(3)) })
                }
                repeat(perRow - row.size) { line.addView(View(context), LinearLayout.LayoutParams(0, dp(38), 1f)) }
                root.addView(line)
            }
        }

        // ---- Auto-send ----
        if (settings.quickCardAutoSend) {
            // The 10 dp top gap depends only on whether the language section is enabled, not on
            // the profile section.
            root.addView(label("Auto-send in chats").also { it.setPadding(dp(4), if (settings.quickCardLanguages) dp(10) else 0, 0, dp(6)) })
            // The first element of each choice is treated as seconds. A stored value outside 0 to
            // ceiling is clamped; for example, 999 with ceiling 60 shows 60.
            val presets = AUTO_SEND_CHOICES.map { it.first }
            val ceiling = presets.max()
            val value = settings.autoSendSeconds.coerceIn(0, ceiling)
            val row = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
            val readout = TextView(context).apply {
                textSize = 14f; gravity = Gravity.CENTER; maxLines = 1
                showSecs(this, value)
            }
            // The first callback refreshes the readout and the second stores the value in
            // settings.
            val slider = GlassSlider(context, ceiling, value,
                { showSecs(readout, it) },
                { settings.autoSendSeconds = it },
            )
            // The readout has a fixed 64 dp, and the slider takes the rest of the row by weight.
            row.addView(readout, LinearLayout.LayoutParams(dp(64), dp(34)).apply { setMargins(dp(3), dp(3), dp(8), dp(3)) })
            row.addView(slider, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = dp(3) })
            root.addView(row)
        }

        // ---- Escape hatch ----
        root.addView(TextView(context).apply {
            text = "⚙  All Utter settings"
            setTextColor(0xFFFFFFFF.toInt()); textSize = 14f; gravity = Gravity.CENTER
            background = glassPill()
            // The card closes before the settings callback runs.
            setOnClickListener { hide(); onOpenSettings() }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(40)).apply { setMargins(dp(3), dp(12), dp(3), dp(4)) })
        return root
    }

    private fun showSecs(t: TextView, secs: Int) {
        // A value equal to a preset shows that preset's label; any other value shows plain
        // seconds, so 7 shows "7 s".
        t.text = AUTO_SEND_CHOICES.firstOrNull { it.first == secs }?.second ?: "${secs} s"
        // Zero is styled unselected and any positive value selected.
        styleChip(t, secs > 0)
    }

    // ---- builders ---------------------------------------------------------------------------

    private fun label(text: String): TextView = TextView(context).apply {
        this.text = text; setTextColor(0xB3FFFFFF.toInt()); textSize = 13f; setPadding(dp(4), 0, 0, dp(6))
    }

    private fun chip(text: String, selected: Boolean): TextView = TextView(context).apply {
        this.text = text; textSize = 14f; gravity = Gravity.CENTER; maxLines = 1
        styleChip(this, selected)
    }

    private fun styleChip(v: TextView, selected: Boolean) {
        v.setTextColor(0xFFFFFFFF.toInt())
        v.background = GradientDrawable().apply {
            cornerRadius = dp(19).toFloat()
            // Solid accent when selected, faint white fill otherwise; the text stays white either
            // way.
            setColor(if (selected) 0xFF7C4DFF.toInt() else 0x26FFFFFF)
        }
    }

    /**
     * The walk descends only into LinearLayouts, which are the only containers build() creates.
     * Labels have a null tag, so they are skipped.
     */
    private fun rebuildSelection(root: View, selected: String) {
        // Re-styles every tagged chip under [root] so only the one tagged [selected] is highlighted.
        fun walk(v: View) {
            if (v is TextView && v.tag is String) styleChip(v, v.tag == selected)
            if (v is LinearLayout) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
    }

    /**
     * Two-stop translucent white fill with a faint outline, used by the full-settings button.
     */
    private fun glassPill(): GradientDrawable = GradientDrawable(
        GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(0x40FFFFFF, 0x1AFFFFFF),
    ).apply { cornerRadius = dp(20).toFloat(); setStroke(dp(1), 0x4DFFFFFF) }

    /**
     * The result is truncated toward zero, not rounded.
     */
    private fun dp(v: Int): Int = (v * density).toInt()
}
