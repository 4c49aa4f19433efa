/*
 * Converts between millisecond time frames and fractions of the main track's total duration, and
 * turns durations into pixel widths. setMainTimelineTrack stores the track and recomputes duration
 * and scroll bounds at once. requestTimelineUpdate has to be called again whenever the track's
 * items or trims change. When the track holds exactly one item, duration and scroll range come
 * from that item's Trimmable position data; otherwise each item's timeline duration is summed.
 */
package com.zoho.quartz.editor.ui.timeline

import android.content.Context
import com.zoho.quartz.editor.model.NormalizedTimeFrame
import com.zoho.quartz.editor.model.TimeFrame
import com.zoho.quartz.editor.model.TimelineTrack
import com.zoho.quartz.editor.model.Trimmable
import com.zoho.quartz.util.QuartzUtil

class TimelineUiController(
    context: Context
) : TimelinePositionModifier {
    private var mainTrack: TimelineTrack? = null
    /**
     * Pixel width of one millisecond: QuartzUtil's pixel value for 40 dp, spread over 1000 ms.
     */
    val pixelsPerMs = QuartzUtil.dpToPx(40, context) / 1000f

    var timelineDurationMs: Long = 0L
        private set
    var minScrollX: Int = 0
        private set
    var maxScrollX: Int = 0
        private set

    fun setMainTimelineTrack(mainTrack: TimelineTrack) {
        this.mainTrack = mainTrack
        requestTimelineUpdate()
    }

    fun requestTimelineUpdate() {
        // Reset first so values from an earlier track never carry over and the sum below starts
        // from zero.
        timelineDurationMs = 0L
        minScrollX = 0
        maxScrollX = 0

        mainTrack?.let { track ->
            track.mediaItems.forEach { item ->
                if (track.mediaItems.size == 1) {
                    (item.mediaClip as? Trimmable)?.positionDataMs?.let { mediaClipMs ->
                        timelineDurationMs = mediaClipMs.rawDuration
                        // Scroll bounds are the trimmed start and end in pixels, e.g. a start of
                        // 2000 ms at 0.1 px/ms gives 200.
                        minScrollX = (mediaClipMs.startTime * pixelsPerMs).toInt()
                        maxScrollX = (mediaClipMs.endTime * pixelsPerMs).toInt()
                    }
                } else {
                    // With several items the scroll bounds stay 0 and only the duration is
                    // accumulated.
                    timelineDurationMs += item.timelinePositionMs.duration
                }
            }
        }
    }

    override fun getNormalizedTimelinePosition(src: TimeFrame, result: NormalizedTimeFrame) {
        // Fraction of the whole timeline, e.g. 1500 ms of 6000 ms gives 0.25.
        result.startTime = src.startTime.toFloat() / timelineDurationMs
        result.endTime = src.endTime.toFloat() / timelineDurationMs
    }

    override fun getAbsoluteTimelinePosition(src: NormalizedTimeFrame, result: TimeFrame) {
        // Inverse of the normalization, truncated toward zero by toLong.
        result.startTime = (src.startTime * timelineDurationMs).toLong()
        result.endTime = (src.endTime * timelineDurationMs).toLong()
    }

    override fun getWidthPixelsForDuration(durationMs: Long): Float {
        return (durationMs * pixelsPerMs)
    }


}
