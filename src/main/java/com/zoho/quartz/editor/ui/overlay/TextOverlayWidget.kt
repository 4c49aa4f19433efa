/*
 * Lays out and draws a text overlay inside its parent's bounds, and supplies the rectangle
 * selector that resolves its move and scale gestures. invalidateState copies the style into the
 * text paint, rebuilds the StaticLayout only when text, width, size or font changed, sizes the box
 * around its current center and keeps it inside the parent. It then sets up either the highlighter
 * or the selector frame. onDraw and drawSelection use the layout and bounds it leaves behind, so
 * invalidateState must run before the first draw. FILL and TRANSPARENT_FILL use the highlighter
 * for background and selection; other styles use the selector frame.
 */
package com.zoho.quartz.editor.ui.overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Build
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import com.zoho.quartz.R
import com.zoho.quartz.editor.model.RectShape
import com.zoho.quartz.editor.model.TextOverlay
import com.zoho.quartz.editor.model.TextStyle
import com.zoho.quartz.editor.ui.TransformationDataProvider
import com.zoho.quartz.util.QuartzUtil
import com.zoho.quartz.util.text.TextHighlighter
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Draw text overlay on the canvas
 */
class TextOverlayWidget(context: Context, private val textOverlay: TextOverlay) : OverlayWidget(context, textOverlay) {
    /**
     * Created on first use; invalidateState sets its outline color and visibility.
     */
    private val selector: RectangleShapeSelector by lazy { RectangleShapeSelector(context) }
    private val defaultPadding = context.resources.getDimension(R.dimen.editor_text_widget_padding)
    private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    private val textHighlighter by lazy { TextHighlighter(context) }
    /**
     * Text, width, size and font style together key the layout cache in
     * computeBoundsWithStaticLayout.
     */
    private var lastText = ""
    private var lastTextSize = 0
    private var lastFontStyle: TextStyle.FontStyle? = null
    private var lastLayoutWidth = 0f
    /**
     * Area handed to the highlighter, relative to the box's top-left corner, since both draw paths
     * translate the canvas there first.
     */
    private var safeBounds = RectF()
    /**
     * Reused buffer filled from the parent on each layout pass; with no parent, it keeps what it
     * last held.
     */
    private val parentBounds = RectF()
    /**
     * Read as the current box for drawing and hit testing; drawSelection widens it in place and
     * then restores it.
     */
    private val textBounds = textOverlay.shape.areaBounds
    private val rectShape = RectShape(RectF())
    /**
     * Reading it before computeBoundsWithStaticLayout first runs throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var textLayout: StaticLayout

    override fun invalidateState() {
        super.invalidateState()
        // The paint is set before the layout is computed because StaticLayout measures with
        // textPaint; the size is stored in dp and converted to pixels here.
        textPaint.textSize = QuartzUtil.dpToPx(textOverlay.textStyle.textSizeDp, context).toFloat()
        textPaint.color = textOverlay.textStyle.textColor
        textPaint.typeface = Typeface.defaultFromStyle(getTypefaceInt(textOverlay.textStyle.fontStyle))
        selector.shapeOutlineColor = QuartzUtil.setAlphaToColor(textOverlay.textStyle.textColor, 0.85f)
        computeBoundsWithStaticLayout()
        // With FILL or TRANSPARENT_FILL, the highlighter draws the background and selection, so
        // the frame is turned off; NONE and OUTLINE keep the frame.
        if (textOverlay.textStyle.fillStyle != TextStyle.FillStyle.FILL && textOverlay.textStyle.fillStyle != TextStyle.FillStyle.TRANSPARENT_FILL) {
            selector.isOutlineEnabled = true
        } else {
            applyTextOutlineConfiguration()
            selector.isOutlineEnabled = false
        }
        onBoundsChanged()
    }

    private fun applyTextOutlineConfiguration() {
        safeBounds.set(
            defaultPadding,
            defaultPadding,
            textBounds.width() - (defaultPadding * 2),
            textBounds.height() - (defaultPadding * 2)
        )
        textHighlighter.setFillAlpha(textOverlay.textStyle.fillAlpha)
        textHighlighter.setStrokeColor(QuartzUtil.setAlphaToColor(textOverlay.textStyle.textColor, 0.85f))
        textHighlighter.setStyle(when (textOverlay.textStyle.fillStyle) {
            TextStyle.FillStyle.FILL -> TextHighlighter.Style.FILL
            TextStyle.FillStyle.OUTLINE -> TextHighlighter.Style.STROKE
            TextStyle.FillStyle.NONE -> TextHighlighter.Style.NONE
            TextStyle.FillStyle.TRANSPARENT_FILL -> TextHighlighter.Style.TRANSPARENT_FILL
        })
        textHighlighter.invalidatePaint(textPaint.color)
        textHighlighter.invalidateOutline()
    }

    private fun computeBoundsWithStaticLayout() {
        parent?.getOverlayParentBounds(parentBounds)
        val maxWidth = parentBounds.width() - (2 * defaultPadding)
        // The layout is rebuilt only when the text, available width, text size or font style changes.
        if (lastText == textOverlay.text && maxWidth == lastLayoutWidth && lastTextSize == textOverlay.textStyle.textSizeDp &&
            lastFontStyle == textOverlay.textStyle.fontStyle) {
            return
        }
        lastLayoutWidth = maxWidth
        lastTextSize = textOverlay.textStyle.textSizeDp
        lastFontStyle = textOverlay.textStyle.fontStyle
        lastText = textOverlay.text
        textLayout = obtainStaticLayout(maxWidth.roundToInt())
        // Box width is the widest laid-out line plus padding on each side, not maxWidth, so short
        // text gets a tight box: a widest line of 120 px with padding 8 gives 136.
        val width = (0..<textLayout.lineCount).fold(0f) { acc, lineIndex ->
            maxOf(acc, textLayout.getLineWidth(lineIndex))
        } + (2 * defaultPadding)
        val height = textLayout.height + 2 * defaultPadding
        // Centering on the old box's center makes edits grow or shrink around the middle: with
        // center x 200 and width 136, x becomes 132.
        val x = textBounds.centerX() - (width / 2)
        val y = textBounds.centerY() - (height / 2)
        rectShape.areaBounds.set(x, y, x + width, y + height)
        transformRectToAvoidClip(parentBounds, rectShape.areaBounds)
        setBoundsInternal(rectShape, false)
    }

    /**
     * Shifts rect left or up only when it sticks out past the container's right or bottom edge,
     * then clamps each side to the container. Example: container 0..100 and rect 50..250 shift by
     * -150 to -100..100; left becomes 0 and right becomes min(100, 200) = 100, so an oversized
     * rect is cut to the container.
     */
    private fun transformRectToAvoidClip(container: RectF, rect: RectF) {
        val rectWidth = rect.width()
        val rectHeight = rect.height()
        val dx = min(container.right - rect.right, 0f)
        val dy = min(container.bottom - rect.bottom, 0f)
        rect.offset(dx, dy)
        rect.top = max(container.top, rect.top)
        rect.bottom = min(container.bottom, rect.top + rectHeight)
        rect.left = max(container.left, rect.left)
        rect.right = min(container.right, rect.left + rectWidth)
    }

    /**
     * The builder is used on API 23 and above; older releases fall back to the deprecated
     * constructor with normal alignment, single line spacing and font padding included.
     */
    private fun obtainStaticLayout(width: Int) = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        StaticLayout.Builder
            .obtain(textOverlay.text, 0, textOverlay.text.length, textPaint, width)
            .build()
    } else {
        @Suppress("DEPRECATION")
        StaticLayout(textOverlay.text, textPaint, width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, true)
    }

    private fun getTypefaceInt(style: TextStyle.FontStyle) = when (style) {
        TextStyle.FontStyle.REGULAR -> Typeface.NORMAL
        TextStyle.FontStyle.BOLD -> Typeface.BOLD
        TextStyle.FontStyle.ITALIC -> Typeface.ITALIC
        TextStyle.FontStyle.BOLD_ITALIC -> Typeface.BOLD_ITALIC
    }

    /**
     * Only the axis-aligned box is tested; checkAngle is ignored.
     */
    override fun isContainsPoint(x: Float, y: Float, checkAngle: Boolean) = textBounds.contains(x, y)

    override fun onDraw(canvas: Canvas) {
        if (textOverlay.textStyle.fillStyle == TextStyle.FillStyle.FILL || textOverlay.textStyle.fillStyle == TextStyle.FillStyle.TRANSPARENT_FILL) {
            canvas.save()
            canvas.translate(textBounds.left, textBounds.top)
            // The style is set again on every draw because drawSelection switches the same
            // highlighter to STROKE; the highlight is drawn before the text so the text sits on
            // top.
            if (textOverlay.textStyle.fillStyle == TextStyle.FillStyle.FILL) {
                textHighlighter.setStyle(TextHighlighter.Style.FILL)
            } else if (textOverlay.textStyle.fillStyle == TextStyle.FillStyle.TRANSPARENT_FILL) {
                textHighlighter.setStyle(TextHighlighter.Style.TRANSPARENT_FILL)
            }
            textHighlighter.draw(canvas, textLayout, safeBounds, textPaint.textSize)
            canvas.restore()
        }
        canvas.save()
        // Text is clipped to the box and inset by the padding, matching the width the layout was
        // built for.
        canvas.clipRect(textBounds)
        canvas.translate(textBounds.left + defaultPadding, textBounds.top + defaultPadding)
        if (textOverlay.textStyle.fillStyle == TextStyle.FillStyle.OUTLINE) {
            // For OUTLINE, a 1 dp white stroke pass goes under the colored fill pass, giving the
            // text a white edge.
            textLayout.paint.style = Paint.Style.STROKE
            textLayout.paint.strokeWidth = QuartzUtil.dpToPx(1f, context).toFloat()
            textLayout.paint.color = Color.WHITE
            textLayout.draw(canvas)
        }
        // The layout's paint keeps the last style and color set on it, so fill and the text color
        // are restored before the main pass on every draw.
        textLayout.paint.style = Paint.Style.FILL
        textLayout.paint.color = textOverlay.textStyle.textColor
        textLayout.draw(canvas)
        canvas.restore()
    }

    override fun drawSelection(canvas: Canvas) {
        if (textOverlay.textStyle.fillStyle != TextStyle.FillStyle.FILL && textOverlay.textStyle.fillStyle != TextStyle.FillStyle.TRANSPARENT_FILL) {
            // The frame surrounds the box grown by the padding; the box is shrunk back right after
            // because other code reads it.
            textBounds.inset(-defaultPadding, -defaultPadding)
            selector.draw(textBounds, canvas, scaleRatio)
            textBounds.inset(defaultPadding, defaultPadding)
        } else {
            canvas.save()
            canvas.translate(textBounds.left, textBounds.top)
            textHighlighter.setStyle(TextHighlighter.Style.STROKE)
            textHighlighter.draw(canvas, textLayout, safeBounds, textPaint.textSize)
            canvas.restore()
        }
    }

    /**
     * Touches are resolved by the same selector that draws the frame, whatever the fill style.
     */
    override fun getTransformationDataProvider(): TransformationDataProvider = selector
}
