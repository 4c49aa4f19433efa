/*
 * Draws a mask overlay as a rectangle filled with its colour and edits it through a rectangle
 * selector. It can also hold the player's FilterRenderer and asks it to render again whenever the
 * shape is assigned through bounds. Drag steps do not trigger that request, because they update
 * bounds without notification.
 */
package com.zoho.quartz.editor.ui.overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import com.zoho.quartz.editor.effect.FilterRenderer
import com.zoho.quartz.editor.model.MaskOverlay
import com.zoho.quartz.editor.ui.TransformationDataProvider

/**
 * Covers its rectangle with the mask colour: opaque for a block, the translucent blur colour for
 * a blur (the blur itself is applied when the video is rendered on the server).
 */
internal class MaskOverlayWidget(context: Context, private val maskOverlay: MaskOverlay) :
    OverlayWidget(context, maskOverlay) {
    private val selector by lazy { RectangleShapeSelector(context) }
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    /**
     * Null until setShaderRenderer runs; until then a bounds change only updates the touch
     * handler.
     */
    private var shaderRenderer: FilterRenderer? = null

    /** The player's renderer, asked to redraw the video frame when the mask moves. */
    fun setShaderRenderer(renderer: FilterRenderer) {
        shaderRenderer = renderer
    }

    override fun onBoundsChanged() {
        // The touch handler gets the new shape before the render request goes out.
        super.onBoundsChanged()
        shaderRenderer?.requestRender()
    }

    override fun isContainsPoint(x: Float, y: Float, checkAngle: Boolean) =
        maskOverlay.shape.areaBounds.contains(x, y)

    override fun onDraw(canvas: Canvas) {
        paint.color = maskOverlay.color
        canvas.drawRect(maskOverlay.shape.areaBounds, paint)
    }

    override fun drawSelection(canvas: Canvas) {
        selector.draw(maskOverlay.shape.areaBounds, canvas, scaleRatio)
    }

    override fun getTransformationDataProvider(): TransformationDataProvider = selector
}
