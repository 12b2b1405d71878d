package com.garretia.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * 录音时的频谱条：每次 setRms 推入一个音量值，从右向左滚动显示。
 */
class SpectrumView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    private val levels = DoubleArray(24)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF3D7BFF.toInt() }

    /** 最近一次的 RMS 值 */
    var rms = 0.0
        private set

    fun setRms(rms: Double) {
        this.rms = rms
        System.arraycopy(levels, 1, levels, 0, levels.size - 1)
        // 16 位 PCM 的 RMS 约 0..32767，取 3000 为满格
        levels[levels.size - 1] = (rms / 3000.0).coerceIn(0.0, 1.0)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val barWidth = width.toFloat() / levels.size
        val centerY = height / 2f
        levels.forEachIndexed { i, level ->
            val half = (height / 2f) * level.toFloat().coerceAtLeast(0.05f)
            canvas.drawRect(i * barWidth + barWidth * 0.2f, centerY - half, (i + 1) * barWidth - barWidth * 0.2f, centerY + half, paint)
        }
    }
}
