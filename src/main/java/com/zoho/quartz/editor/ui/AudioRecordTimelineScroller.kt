/*
 * Drives the timeline scroll while audio is being recorded. Each time a scroll target is
 * requested, the elapsed recording duration is added to the recording's start position and divided
 * by the video duration. The same duration stretches the recording item's timeline frame and trim
 * data, and then its view is laid out again. The Ref holders are shared with the creator, so every
 * call reads their current values.
 */
package com.zoho.quartz.editor.ui

import com.zoho.quartz.editor.model.TimelineMediaItem
import com.zoho.quartz.editor.model.Trimmable
import com.zoho.quartz.editor.ui.timeline.TimelineMediaItemView
import com.zoho.quartz.editor.ui.timeline.TimelineScroller
import kotlin.jvm.internal.Ref

class AudioRecordTimelineScroller(
    private val activity: VideoEditorActivity, private val audioRecordStartPosition: Ref.LongRef,
    private val videoDuration: Ref.LongRef, private val timelineAudioItem:
    Ref.ObjectRef<TimelineMediaItem?>,
    private val recordingAudioItemView: Ref.ObjectRef<TimelineMediaItemView?>
) : TimelineScroller {
    override fun computeNormalizedTimeToScroll(): Float {
        val duration = activity.audioRecordLayoutHelper?.getRecordingDuration() ?: 0L
        // Example: a recording that starts at 2000 ms and has run for 3000 ms in a 10000 ms video
        // gives 0.5.
        val normalizedTime = (audioRecordStartPosition.element + duration).toFloat() / videoDuration.element
        val item = timelineAudioItem.element
        if (item != null) {
            item.timelinePositionMs.endTime = item.timelinePositionMs.startTime + duration
            val mediaClip = item.mediaClip
            if (mediaClip is Trimmable) {
                if (mediaClip.positionDataMs != null) {
                    mediaClip.positionDataMs!!.expandDuration(duration)
                }
            }
            recordingAudioItemView.element?.requestLayout()
        }
        return normalizedTime
    }

    override val isRunning: Boolean
        get() = true
}
