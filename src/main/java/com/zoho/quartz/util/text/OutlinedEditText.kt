/*
 * An EditText that can paint a rounded highlight behind its text, or a white stroke around its
 * letters, depending on style. A TextHighlighter holds the highlight shape, and both text edits
 * and size changes mark that shape stale. onLayout records the padded content rectangle the shape
 * is drawn in. For FILL and TRANSPARENT_FILL, draw lets the highlighter paint first; for any other
 * style it can stroke the layout in white before the normal draw.
 */
package com.zoho.quartz.util.text

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText
import com.zoho.quartz.util.QuartzUtil

class OutlinedEditText(context: Context, attrs: AttributeSet?) : AppCompatEditText(context, attrs) {

    private val textHighlighter = TextHighlighter(context)
    private var isLetterOutlineEnabled: Boolean = false

    /**
     * Content area inside the padding, in view coordinates; it is refreshed on every layout and
     * given to the highlighter, which shifts its canvas by the left and top.
     */
    private val safeBounds = RectF()

    var style = TextHighlighter.Style.FILL
    /**
     * Passed to the highlighter on each fill draw, where it scales the fill colour's own alpha on
     * a 0–255 scale; for example, 128 turns an alpha of 0xc0 into 0x60.
     */
    var fillAlpha = 255

    init {
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
                // Any edit can change line widths, so the next draw rebuilds the highlight path.
                textHighlighter.invalidateOutline()
            }

            override fun afterTextChanged(editable: Editable?) {
            }
        })
    }

    fun setLetterOutlineEnabled(enabled: Boolean) {
        this.isLetterOutlineEnabled = enabled
    }

    override fun onLayout(
        changed: Boolean,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int
    ) {
        super.onLayout(changed, left, top, right, bottom)
        safeBounds.set(
            paddingLeft.toFloat(),
            paddingTop.toFloat(),
            width.toFloat() - paddingRight,
            height.toFloat() - paddingBottom
        )
        // A new size re-wraps the text, so the cached highlight shape is rebuilt too.
        if (changed) textHighlighter.invalidateOutline()
    }

    override fun draw(canvas: Canvas) {
        when(style) {
            TextHighlighter.Style.FILL, TextHighlighter.Style.TRANSPARENT_FILL -> {
                textHighlighter.apply {
                    setFillAlpha(this@OutlinedEditText.fillAlpha)
                    setStyle(this@OutlinedEditText.style)
                    // The fill follows both the style and the text colour, so it is recomputed on each draw.
                    invalidatePaint(this@OutlinedEditText.currentTextColor)
                    draw(
                        canvas = canvas,
                        layout = layout,
                        drawBounds = safeBounds,
                        textSize = textSize
                    )
                }
                // The highlight is painted before super.draw, so the text lands on top of it.
                super.draw(canvas)
            }
            else -> {
                // Letter outlining applies only to styles other than FILL and TRANSPARENT_FILL,
                // and it is off until setLetterOutlineEnabled(true).
                if (isLetterOutlineEnabled) {
                    canvas.save()

                    // Layout coordinates start at the content origin, so the canvas is shifted by
                    // the padding before the stroke pass.
                    canvas.translate(paddingLeft.toFloat(), paddingTop.toFloat())
                    val originalColor = currentTextColor

                    paint.style = Paint.Style.STROKE
                    paint.strokeWidth = QuartzUtil.dpToPx(1f, context).toFloat()
                    paint.strokeJoin = Paint.Join.ROUND
                    paint.color = Color.WHITE

                    // Draws the text once as a 1dp white stroke with round joins; super.draw then
                    // draws the normal text over it, leaving a white rim around each glyph.
                    layout.draw(canvas)
                    canvas.restore()

                    // Restore original paint properties
                    paint.style = Paint.Style.FILL
                    // The paint is shared with the view's own text drawing, so its style and
                    // colour go back to their earlier values before super.draw.
                    paint.color = originalColor

                    super.draw(canvas)
                } else {
                    super.draw(canvas)
                }
            }
        }
    }
}
