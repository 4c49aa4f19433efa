/*
 * Paints a track's background as a filled rounded rect over the track view's live bounds, with
 * colour and radius from TimelineTrackUiProperties. It never reports a transformation action, so a
 * touch on the track itself starts no drag or trim.
 */
package com.zoho.quartz.editor.ui.timeline

import android.graphics.Canvas
import android.graphics.Paint
import com.zoho.quartz.editor.model.Shape
import com.zoho.quartz.editor.model.TransformationData

/** Fills a track's background; a track itself is never transformed. */
internal class DefaultTimelineTrackItemRenderer(
    private val trackView: TimelineTrackView,
    private val properties: TimelineTrackUiProperties
) : TimelineMediaItemRenderer {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }

    override fun draw(canvas: Canvas) {
        paint.color = properties.backgroundColor
        canvas.drawRoundRect(trackView.bounds, properties.cornerRadiusPx, properties.cornerRadiusPx, paint)
    }

    override fun findTransformationAction(shape: Shape, x: Float, y: Float, scaleRatio: Float): TransformationData? = null
}
