/*
 * Splits the item's full width into equal thumbnail slots, sized from the provider's frame aspect
 * at the item's height, and draws only the slots inside the canvas clip. A missing frame is
 * painted as a placeholder; when the frame arrives later, the callback invalidates the view so
 * draw runs again. The dim overlay follows trimmableBounds, and the selection chrome comes from
 * the base class.
 */
package com.zoho.quartz.editor.ui.timeline

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/**
 * Draws the video item as a strip of thumbnails over the whole source, dims the parts trimmed
 * out, and shows trim handles around the kept window while selected.
 */
internal class TimelineVideoTrackRenderer(
    private val view: TimelineMediaItemView,
    private val timelineDurationMs: Long,
    private val frameProvider: VideoFrameProvider,
    private val properties: TimelineVideoItemUiProperties
) : SelectableTimelineMediaItemRenderer(view, properties.selectionUiProperties) {
    private val clip = Rect()
    private val frameRect = RectF()
    private val bitmapPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val frameReceivedCallback = VideoFrameReceivedCallback { _, _ -> view.invalidate() }

    override fun draw(canvas: Canvas) {
        val bounds = view.bounds
        // An item with no width draws nothing, which also keeps the slot and time arithmetic free
        // of a division by zero.
        if (bounds.width() <= 0f) return
        canvas.save()
        canvas.clipRect(bounds)
        // The clip, now intersected with bounds, picks the slots: with 80 px slots and a clip from
        // 200 to 500 px past bounds.left, slots 2 to 6 are drawn.
        canvas.getClipBounds(clip)
        val frameSize = frameProvider.getDestinationFrameSize()
        // Thumbnails keep their aspect at the item's height.
        val frameWidth = if (frameSize.width > 0 && frameSize.height > 0) {
            frameSize.width * bounds.height() / frameSize.height
        } else {
            bounds.height()
        }
        val count = ceil(bounds.width() / frameWidth).toInt()
        val first = max(0, ((clip.left - bounds.left) / frameWidth).toInt())
        val last = min(count - 1, ((clip.right - bounds.left) / frameWidth).toInt())
        for (i in first..last) {
            frameRect.set(bounds.left + i * frameWidth, bounds.top, bounds.left + (i + 1) * frameWidth, bounds.bottom)
            // The frame at the middle of the thumbnail's stretch of the source.
            val timeUs = ((i + 0.5f) * frameWidth / bounds.width() * timelineDurationMs).toLong() * 1000L
            val frame = frameProvider.getFrameAtTime(timeUs, frameReceivedCallback)
            if (frame != null) {
                canvas.drawBitmap(frame, null, frameRect, bitmapPaint)
            } else {
                paint.style = Paint.Style.FILL
                paint.color = properties.placeholderColor
                canvas.drawRect(frameRect, paint)
            }
        }
        paint.style = Paint.Style.FILL
        paint.color = properties.trimOverlayColor
        val kept = view.trimmableBounds
        if (kept.left > bounds.left) canvas.drawRect(bounds.left, bounds.top, kept.left, bounds.bottom, paint)
        if (kept.right < bounds.right) canvas.drawRect(kept.right, bounds.top, bounds.right, bounds.bottom, paint)
        canvas.restore()
        if (view.touchActionMode != null) {
            drawSelection(canvas)
        }
    }
}
