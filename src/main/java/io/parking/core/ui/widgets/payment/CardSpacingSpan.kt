/*
 * Widens a run of characters by a fixed number of pixels while leaving the text unchanged. getSize
 * reports the run's measured width plus offset, and draw paints the characters at their usual
 * position, so the extra room falls after them.
 */
package io.parking.core.ui.widgets.payment

import android.graphics.Canvas
import android.graphics.Paint
import android.text.style.ReplacementSpan

class CardSpacingSpan(private val offset: Int) : ReplacementSpan() {

    override fun draw(
        canvas: Canvas,
        text: CharSequence?,
        start: Int,
        end: Int,
        x: Float,
        top: Int,
        y: Int,
        bottom: Int,
        paint: Paint
    ) {
        text?.apply { canvas.drawText(this, start, end, x, y.toFloat(), paint) }
    }

    override fun getSize(
        paint: Paint,
        text: CharSequence?,
        start: Int,
        end: Int,
        fontMetricsInt: Paint.FontMetricsInt?
    ): Int {
        val textWidths = FloatArray(end - start)
        paint.getTextWidths(text, start, end, textWidths)
        // For one digit 9.6 px wide and an offset of 7, the summed width 9.6 truncates to 9,
        // giving 16.
        return offset + (textWidths.reduce { total, width -> total + width }).toInt()
    }
}
