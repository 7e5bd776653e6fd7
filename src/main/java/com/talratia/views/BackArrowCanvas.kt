package com.talratia.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

/**
 * Draws a left-pointing back arrow, centred in the view's padded area, in [lineColor].
 */
class BackArrowCanvas @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        strokeWidth = 2 * resources.displayMetrics.density
    }
    private val path = Path()

    var lineColor: Int = Color.BLUE
        set(value) {
            field = value
            invalidate()
        }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val w = (width - paddingLeft - paddingRight).toFloat()
        val h = (height - paddingTop - paddingBottom).toFloat()
        // Inset by the full stroke width so the round caps stay inside the padded area. For
        // example, 48 by 60 px at density 2 gives a 4 px stroke and half = 24 - 4 = 20.
        val half = Math.min(w, h) / 2 - paint.strokeWidth
        if (half <= 0) {
            return
        }
        val cx = paddingLeft + w / 2
        val cy = paddingTop + h / 2
        // The path is reused across draws; without the reset, each frame would add to the segments
        // already in it.
        path.reset()
        // The head: from the top, to the tip on the left, to the bottom.
        path.moveTo(cx, cy - half)
        path.lineTo(cx - half, cy)
        path.lineTo(cx, cy + half)
        // The shaft, from the tip to the right.
        path.moveTo(cx - half, cy)
        path.lineTo(cx + half, cy)
        paint.color = lineColor
        canvas.drawPath(path, paint)
    }
}
