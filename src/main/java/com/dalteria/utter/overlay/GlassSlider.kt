package com.dalteria.utter.overlay

import android.content.Context
import android.content.res.ColorStateList
import android.widget.SeekBar

/**
 * A slider over 0..[max] for the glass card: [onChange] follows the finger, [onCommit] gets the
 * value once it is let go.
 */
class GlassSlider(
    context: Context,
    max: Int,
    value: Int,
    onChange: (Int) -> Unit,
    onCommit: (Int) -> Unit,
) : SeekBar(context) {
    init {
        this.max = max
        progress = value
        progressTintList = ColorStateList.valueOf(0xFF7C4DFF.toInt())
        progressBackgroundTintList = ColorStateList.valueOf(0x40FFFFFF)
        thumbTintList = ColorStateList.valueOf(0xFFFFFFFF.toInt())
        setOnSeekBarChangeListener(object : OnSeekBarChangeListener {
            override fun onProgressChanged(s: SeekBar, p: Int, fromUser: Boolean) { if (fromUser) onChange(p) }
            override fun onStartTrackingTouch(s: SeekBar) = Unit
            override fun onStopTrackingTouch(s: SeekBar) = onCommit(s.progress)
        })
    }
}
