package com.dalteria.utter.overlay

import android.annotation.SuppressLint
import android.animation.ValueAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.dalteria.utter.R
import com.dalteria.utter.core.DictationState

/**
 * The floating control shown over other apps: a mic button with no pill
 * behind it when idle, and — while listening or writing — a pill with a
 * cancel button, a level meter or spinner, a timer and a status label.
 */
@SuppressLint("ViewConstructor")
class BubbleView(context: Context, private val sizePx: Int, onRight: Boolean) : LinearLayout(context) {

    /** Left or right-aligned layout, depending on which edge the dock is snapped to. */
    fun setOnRight(onRight: Boolean) {
        // With LTR the main button, added last, ends up at the right end of the row. RTL mirrors
        // the row so the main button sits at the left edge instead.
        layoutDirection = if (onRight) View.LAYOUT_DIRECTION_LTR else View.LAYOUT_DIRECTION_RTL
    }

    /** Fill colour of the pill background. */
    var glassTint: Int = PILL
        set(v) {
            field = v
            pillBackground.setColor(v)
        }

    private val pillBackground = GradientDrawable().apply {
        // A radius larger than any half-height makes both ends fully round, whatever the pill's
        // size.
        cornerRadius = 10_000f
        setColor(PILL)
        // 0x55FFFFFF is below 0x7FFFFFFF, so the literal is already an Int. The 0x99… and 0xCC…
        // colours need toInt() because they are Long literals.
        setStroke(dp(1), 0x55FFFFFF)
    }

    val cancelButton = ImageView(context).apply {
        setImageResource(R.drawable.ic_close)
        setImageTintList(ColorStateList.valueOf(Color.WHITE))
        val pad = sizePx / 4
        setPadding(pad, pad, pad, pad)
        setContentDescription("Cancel dictation")
        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(0x33FFFFFF)
        }
    }

    private val levels = LevelBarsView(context)
    private val spinner = ProgressBar(context).apply {
        isIndeterminate = true
        indeterminateTintList = ColorStateList.valueOf(Color.WHITE)
    }
    private val status = TextView(context).apply {
        setTextColor(Color.WHITE)
        textSize = 13f
        maxLines = 3
        ellipsize = TextUtils.TruncateAt.END
        // Small pill: don't let status text grow to the full pill width.
        maxWidth = dp(230)
        // Status text is always laid out left-to-right.
        textDirection = View.TEXT_DIRECTION_LTR
        textAlignment = View.TEXT_ALIGNMENT_VIEW_START
    }
    private val timer = TextView(context).apply {
        setTextColor(0xCCFFFFFF.toInt())
        textSize = 13f
        // Tabular digits so the clock doesn't jitter width every second.
        fontFeatureSettings = "tnum"
    }

    /** Always an explicit LTR container, so the level bar comes first. */
    private val middle = LinearLayout(context).apply {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        // Forced LTR so that when the outer row is mirrored, the bars, timer, spinner and status
        // keep their order.
        layoutDirection = View.LAYOUT_DIRECTION_LTR
        // The bar's region is fixed so the timer's position never shifts
        // as the level rises.
        addView(levels, LayoutParams(dp(96), sizePx / 2))
        addView(timer, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            marginStart = dp(6)
            marginEnd = dp(4)
        })
        // Spinner sits inside the pill, just before the status label.
        addView(spinner, LayoutParams(sizePx / 2, sizePx / 2).apply { marginEnd = dp(8) })
        addView(status, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    private val mainBackground = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(ACCENT)
        setStroke(dp(2), 0x99FFFFFF.toInt())
    }

    val mainButton = ImageView(context).apply {
        setImageResource(R.drawable.ic_mic)
        setImageTintList(ColorStateList.valueOf(Color.WHITE))
        val pad = sizePx / 4
        setPadding(pad, pad, pad, pad)
        background = mainBackground
        setContentDescription("Dictate")
    }

    private var pulse: ValueAnimator? = null
    private var since = 0L
    private var shown: DictationState = DictationState.Idle

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setOnRight(onRight)

        // With 4dp margins on both sides, the cancel slot is exactly sizePx wide: (sizePx - 8dp) +
        // 4dp + 4dp.
        addView(cancelButton, LayoutParams(sizePx - dp(8), sizePx - dp(8)).apply {
            marginStart = dp(4)
            marginEnd = dp(4)
        })
        addView(middle, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            marginStart = dp(6)
            marginEnd = dp(6)
        })
        // Fixed-size container so the main button never jumps when it pulses —
        // the pulse scales the ImageView inside, not the pill that surrounds it.
        val mainContainer = FrameLayout(context).apply {
            addView(mainButton, FrameLayout.LayoutParams(sizePx, sizePx, Gravity.CENTER))
        }
        // The container size never changes. The pulse scales the button about its own centre, so
        // the row is never re-laid out.
        addView(mainContainer, LayoutParams(sizePx + dp(4), sizePx + dp(4)))

        // Sets the idle visibilities. shown is already Idle, so since stays 0, and Idle never
        // reads it.
        render(DictationState.Idle)
    }

    fun pushLevel(level: Float) = levels.push(level)

    fun render(state: DictationState) {
        // Every render starts from the same base: no pulse, full alpha, timer hidden. Each branch
        // then only sets what differs.
        stopPulse()
        mainButton.alpha = 1f
        // Compares classes, not values. A new Recording that replaces a Recording keeps the clock
        // running, while Recording to Processing restarts it.
        if (state.javaClass != shown.javaClass) since = SystemClock.uptimeMillis()
        shown = state
        // Clears any posted tick before the end of render may start one again, so repeated renders
        // never stack several tick loops.
        removeCallbacks(tick)
        timer.visibility = GONE

        when (state) {
            DictationState.Idle -> {
                background = null // blend into the wallpaper until used
                cancelButton.visibility = GONE
                middle.visibility = GONE
                mainBackground.setColor(ACCENT)
                mainButton.setImageResource(R.drawable.ic_mic)
                mainButton.contentDescription = "Start dictating"
                levels.clear()
            }
            is DictationState.Recording -> {
                // In an edit pass the button turns amber and the label asks
                // for the change.
                setBackground(pillBackground)
                cancelButton.visibility = VISIBLE
                middle.visibility = VISIBLE
                levels.visibility = VISIBLE
                spinner.visibility = GONE
                val edit = state.edit != null
                // The status label appears only in an edit pass. A plain recording shows just the
                // bars and the timer.
                status.visibility = if (edit) VISIBLE else GONE
                if (edit) status.text = "Say the change"
                mainBackground.setColor(
                    if (edit) EDITING else RECORDING,
                )
                mainButton.setImageResource(
                    if (state.pushToTalk) R.drawable.ic_mic else R.drawable.ic_check,
                )
                mainButton.contentDescription =
                    if (edit) "Stop and apply the change" else "Stop and insert"
                startPulse()
            }
            DictationState.SayAgain -> {
                setBackground(pillBackground)
                cancelButton.visibility = VISIBLE
                middle.visibility = VISIBLE
                levels.visibility = VISIBLE
                spinner.visibility = GONE
                status.visibility = VISIBLE
                status.text = "Say it again"
                mainBackground.setColor(RECORDING)
                mainButton.setImageResource(R.drawable.ic_check)
                mainButton.contentDescription = "Done saying it"
                // Clears the bars so levels from the previous attempt don't show.
                levels.clear()
                startPulse()
            }
            is DictationState.Processing -> {
                setBackground(pillBackground)
                cancelButton.visibility = VISIBLE
                middle.visibility = VISIBLE
                levels.visibility = GONE
                spinner.visibility = VISIBLE
                status.visibility = VISIBLE
                status.text = "Writing…"
                mainBackground.setColor(ACCENT)
                mainButton.setImageResource(
                    if (state.canSend) R.drawable.ic_send else R.drawable.ic_mic,
                )
                mainButton.contentDescription =
                    if (state.canSend) "Send now with the phone's voice typing"
                    else "Writing"
                // Dimmed while there is nothing to tap.
                mainButton.alpha = if (state.canSend) 1f else 0.5f
            }
            is DictationState.Error -> {
                setBackground(pillBackground)
                cancelButton.visibility = VISIBLE
                middle.visibility = VISIBLE
                levels.visibility = GONE
                spinner.visibility = GONE
                status.visibility = VISIBLE
                status.text = state.message
                mainBackground.setColor(if (state.canRetry) ACCENT else ERROR)
                mainButton.setImageResource(if (state.canRetry) R.drawable.ic_refresh else R.drawable.ic_close)
                mainButton.contentDescription = if (state.canRetry) "Try again" else "Dismiss"
            }
        }
        // Runs the first tick immediately, so the timer or label is filled in without waiting 500
        // ms.
        if (state is DictationState.Recording || state is DictationState.Processing) tick.run()
    }

    private fun startPulse() {
        // Scales 1 → 1.08 over 650 ms and back again, forever, so one full breath takes 1.3 s.
        pulse = ValueAnimator.ofFloat(1f, 1.08f).apply {
            duration = 650
            repeatMode = ValueAnimator.REVERSE
            repeatCount = ValueAnimator.INFINITE
            interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener {
                val s = it.animatedValue as Float
                mainButton.scaleX = s
                mainButton.scaleY = s
            }
            start()
        }
    }

    private fun stopPulse() {
        pulse?.cancel()
        pulse = null
        // cancel() leaves the last animated scale in place, so the scale is reset here explicitly.
        mainButton.scaleX = 1f
        mainButton.scaleY = 1f
    }

    /**
     * Stops the endless animator and the self-reposting tick once the view leaves the window.
     */
    override fun onDetachedFromWindow() {
        stopPulse()
        removeCallbacks(tick)
        super.onDetachedFromWindow()
    }

    /** Ticks every half-second while recording or processing. */
    private val tick = object : Runnable {
        override fun run() {
            // Integer seconds since the last state change, e.g. 125 400 ms → 125 → "2:05".
            val sec = ((SystemClock.uptimeMillis() - since) / 1000).toInt()
            when (val s = shown) {
                is DictationState.Recording -> {
                    // The clock is hidden during an edit pass, where the status label takes its
                    // place.
                    timer.visibility = if (s.edit == null) VISIBLE else GONE
                    timer.text = "%d:%02d".format(sec / 60, sec % 60)
                }
                is DictationState.Processing -> {
                    // After SLOW_WRITE_S seconds the label shows the elapsed time.
                    status.text =
                        if (sec >= SLOW_WRITE_S) "Writing… $sec s" else "Writing…"
                }
                else -> return
            }
            // Reposts every 500 ms, so the shown seconds lag the real ones by at most half a
            // second. The loop ends through the else branch once the state no longer ticks.
            postDelayed(this, 500)
        }
    }

    /**
     * Truncates toward zero, e.g. dp(1) at density 1.5 → 1 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    companion object {
        const val ACCENT = 0xFF7C4DFF.toInt()
        const val EDITING = 0xFFFFA000.toInt()
        const val ERROR = 0xFF616161.toInt()
        const val PILL = 0xF0202124.toInt()
        const val RECORDING = 0xFFE53935.toInt()
        /** Seconds of writing after which the label shows the elapsed time. */
        const val SLOW_WRITE_S = 3
    }
}
