// Stand-in for com.github.lzyzsd.circleprogress.ArcProgress of the circleprogress library, which no
// registry serves: a small working View with just the members this app calls. It draws a 270° arc
// track filled to the progress (0 to 100), the number in the middle and bottomText below it.
package com.github.lzyzsd.circleprogress

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

class ArcProgress @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs) {

    private var progress = 0

    var bottomText: String? = null
        set(value) {
            field = value
            invalidate()
        }

    private val arcPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        textAlign = Paint.Align.CENTER
    }

    fun setProgress(progress: Int) {
        this.progress = progress
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val size = minOf(width, height).toFloat()
        val stroke = size / 12
        arcPaint.strokeWidth = stroke
        val bounds = RectF(stroke, stroke, size - stroke, size - stroke)
        arcPaint.color = Color.LTGRAY
        canvas.drawArc(bounds, 135f, 270f, false, arcPaint)
        arcPaint.color = Color.rgb(0x1B, 0x5E, 0x20)
        canvas.drawArc(bounds, 135f, 270f * progress / 100, false, arcPaint)
        textPaint.textSize = size / 4
        canvas.drawText(progress.toString(), size / 2, size / 2 + textPaint.textSize / 3, textPaint)
        textPaint.textSize = size / 10
        bottomText?.let { canvas.drawText(it, size / 2, size - stroke, textPaint) }
    }
}
