/*
 * Declares the contracts that tie timeline items, their containers and the surrounding editor
 * together. A child asks its parent for the time-to-pixel mapping, for layout and for redraws, and
 * it sends touch transformations up through the parent, which can intercept and observe them.
 * Listener interfaces report scrolling, selection and position edits. VideoFrameProvider supplies
 * thumbnails either at once or later through a callback.
 */
package com.zoho.quartz.editor.ui.timeline

import android.graphics.Bitmap
import android.graphics.PointF
import android.graphics.RectF
import android.util.Size
import com.zoho.quartz.editor.model.NormalizedTimeFrame
import com.zoho.quartz.editor.model.TimeFrame
import com.zoho.quartz.editor.model.TransformationData

/** Container of timeline items (the editor view, or a track holding items). */
interface TimelineMediaItemParent {
    fun getTimelinePositionModifier(): TimelinePositionModifier

    fun requestChildLayout(affectedChild: TimelineMediaItemView)

    fun invalidate(origin: TimelineMediaItemView)

    /**
     * Lets the parent snap or limit a child's transformation; may change offset in place.
     */
    fun requestParentToInterceptTransformation(
        timeLineMediaItemView: TimelineMediaItemView,
        actionData: TransformationData,
        childBounds: RectF,
        offset: PointF
    ): Boolean

    fun onChildTransformation(child: TimelineMediaItemView, actionData: TransformationData, progress: Float)
}

/** Maps timeline time to pixels and back. */
interface TimelinePositionModifier {
    /**
     * Returns nothing; the converted frame is written into result.
     */
    fun getNormalizedTimelinePosition(src: TimeFrame, result: NormalizedTimeFrame)

    fun getAbsoluteTimelinePosition(src: NormalizedTimeFrame, result: TimeFrame)

    /**
     * TimelineMediaItemView passes absolute times here to get x offsets from the timeline origin,
     * and passes 1000 ms to derive pixels per millisecond.
     */
    fun getWidthPixelsForDuration(durationMs: Long): Float
}

/** Drives the timeline's scroll position from outside (e.g. while recording audio). */
interface TimelineScroller {
    /**
     * Defaults to true, so an implementation that doesn't override it counts as always running.
     */
    val isRunning: Boolean
        get() = true

    /** The position to show, as a fraction of the timeline. */
    fun computeNormalizedTimeToScroll(): Float
}

interface TimelineScrollListener {
    fun onTimeLineScrolled(newTimelinePositionPercent: Float)
}

interface TimelineMediaItemSelectListener {
    fun onTimelineMediaItemSelectionChangedByTouch(timelineMediaItemView: TimelineMediaItemView, selected: Boolean)
}

/** Position callbacks of a timeline item moved or trimmed by touch. */
interface TimelinePositionUpdateListener {
    fun onTimelineMediaItemTransformStart()

    fun onTimelinePositionUpdated(timelinePosition: TimeFrame)

    fun onTimelineItemTransformationCompleted()
}

interface VideoFrameProvider {
    fun getDestinationFrameSize(): Size

    /** Returns the frame at once when it is ready; otherwise null, and the callback gets it later. */
    fun getFrameAtTime(timeUs: Long, callback: VideoFrameReceivedCallback): Bitmap?
}

fun interface VideoFrameReceivedCallback {
    fun onVideoFrameReceived(timeUs: Long, frame: Bitmap)
}
