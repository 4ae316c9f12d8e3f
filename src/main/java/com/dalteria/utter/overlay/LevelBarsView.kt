package com.dalteria.utter.overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

/**
 * A rolling mic-level meter: the latest levels as vertical bars, newest on the right.
 */
class LevelBarsView(context: Context) : View(context) {
    private val levels = FloatArray(BARS)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFFFFF.toInt() }

    /** Adds a level (0..1; others are clamped) and scrolls the older ones left. */
    fun push(level: Float) {
        System.arraycopy(levels, 1, levels, 0, BARS - 1)
        levels[BARS - 1] = level.coerceIn(0f, 1f)
        invalidate()
    }

    fun clear() {
        levels.fill(0f)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val slot = width / BARS.toFloat()
        val bar = slot * 0.6f
        val mid = height / 2f
        // Silence still shows a short stub, so the meter reads as a meter.
        val min = bar
        for (i in 0 until BARS) {
            val h = (levels[i] * height).coerceAtLeast(min)
            val left = i * slot + (slot - bar) / 2
            canvas.drawRoundRect(left, mid - h / 2, left + bar, mid + h / 2, bar / 2, bar / 2, paint)
        }
    }

    private companion object {
        const val BARS = 16
    }
}
