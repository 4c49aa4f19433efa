/*
 * Keeps a timeline item's model in step with drags on its view and turns each finished drag into
 * an undoable edit. The start callback snapshots the timeline frame and, for trimmable clips, the
 * media trim frame. The update callbacks write new frames into the model and seek the preview. The
 * finish callback refreshes the player and timeline for video clips, seeks to the final position,
 * and pushes an event holding the start and end snapshots. The activity's
 * isTimelineItemTransformInProgress flag stays true from start to finish.
 */
package com.zoho.quartz.editor.ui

import com.zoho.quartz.editor.model.MediaType
import com.zoho.quartz.editor.model.TimeFrame
import com.zoho.quartz.editor.model.TimelineMediaItem
import com.zoho.quartz.editor.model.TransformationData
import com.zoho.quartz.editor.model.Trimmable
import com.zoho.quartz.editor.model.TrimmableTimeFrame
import com.zoho.quartz.editor.model.VideoMediaClip
import com.zoho.quartz.editor.ui.events.EditEvent
import com.zoho.quartz.editor.ui.timeline.TimelineMediaItemView

class MediaItemTimelinePositionListener(
    private val activity: VideoEditorActivity,
    private val timelineMediaItem: TimelineMediaItem,
    private val mediaItemView: TimelineMediaItemView
) : TimelinePositionUpdateListener {
    /**
     * The trim frame captured at drag start; it stays null for clips that are not Trimmable.
     */
    var mediaPositionOnStart: TrimmableTimeFrame? = null
        private set
    private var startPosition: Long = 0
    var timelinePositionOnStart: TimeFrame? = null
        private set
    private var startDuration: Long = -1

    override fun onTimelinePositionChangeStarted() {
        activity.isTimelineItemTransformInProgress = true
        // A copy is needed because the update callbacks change timelinePositionMs in place through
        // set, so a plain reference would follow the new values.
        timelinePositionOnStart = timelineMediaItem.timelinePositionMs.copy()
        if (timelineMediaItem.mediaClip is Trimmable) {
            // The !! requires every Trimmable clip to have trim data by the time a drag begins.
            mediaPositionOnStart = timelineMediaItem.mediaClip.positionDataMs!!.copy()
        }
        startPosition = timelineMediaItem.timelinePositionMs.startTime
        startDuration = timelineMediaItem.timelinePositionMs.duration
    }

    override fun onTimelinePositionUpdated(newTimeFrame: TimeFrame, actionData: TransformationData) {
        // Writes into the existing frame object instead of replacing it.
        timelineMediaItem.timelinePositionMs.set(newTimeFrame)
        activity.seekPositionOnTransformation(actionData, newTimeFrame)
    }

    override fun onMediaItemPositionUpdated(newTimeFrame: TimeFrame, actionData: TransformationData) {
        // Only video clips have their source range moved here; for any other clip type the
        // callback does nothing.
        if (timelineMediaItem.mediaClip is VideoMediaClip) {
            timelineMediaItem.mediaClip.positionDataMs.startTime =
                newTimeFrame.startTime
            timelineMediaItem.mediaClip.positionDataMs.endTime = newTimeFrame.endTime
            activity.seekPositionOnTransformation(actionData, newTimeFrame)
        }
    }

    override fun onTimelinePositionChangeFinished(data: TransformationData?) {
        activity.isTimelineItemTransformInProgress = false
        var isSourcesUpdated = false
        // For video clips the player and timeline are rebuilt. isSourcesUpdated records this so
        // that undo and redo repeat the same refresh.
        if (timelineMediaItem.mediaClip.type == MediaType.VIDEO) {
            activity.mediaPlayer?.notifyTimelineMediaChanged()
            activity.timelineEditorView.uiController.requestTimelineUpdate()
            activity.timelineEditorView.requestTimelineLayout()
            activity.timelineEditorView.invalidate()
            activity.onMediaSourcesUpdated()
            isSourcesUpdated = true
        }
        // With no transformation data, no seek is made.
        if (data != null) {
            // Video clips seek using their trimmed source range, and other clips use their
            // timeline frame.
            if (timelineMediaItem.mediaClip.type == MediaType.VIDEO) {
                val videoMediaClip = timelineMediaItem.mediaClip as VideoMediaClip
                val videoMediaTimeFrame = videoMediaClip.positionDataMs
                activity.seekPositionOnTransformation(
                    data,
                    videoMediaTimeFrame.startTime,
                    videoMediaTimeFrame.endTime, true
                )
            } else {
                activity.seekPositionOnTransformation(data, timelineMediaItem.timelinePositionMs, true)
            }
        }
        // Local copies so this entry keeps its own start snapshots after the next change replaces
        // the properties.
        val timelinePositionOnStart = timelinePositionOnStart
        val mediaPositionOnStart = mediaPositionOnStart
        // The end positions are copied so that later drags, which change the model in place, leave
        // this event's redo target unchanged.
        val timelineTransformedPosition = timelineMediaItem.timelinePositionMs.copy()
        val mediaTransformedPosition = if (timelineMediaItem.mediaClip is Trimmable) timelineMediaItem.mediaClip.positionDataMs!!.copy() else null
        // Each finished drag adds one event, even when nothing moved.
        activity.editorEventTracker.addEvent(object : EditEvent {
            override fun undo() {
                // The view params and the model are restored separately, so each one needs its own
                // set call.
                if (timelinePositionOnStart != null) {
                    mediaItemView.params.timelinePosition.set(timelinePositionOnStart)
                    timelineMediaItem.timelinePositionMs.set(timelinePositionOnStart)
                }
                if ((timelineMediaItem.mediaClip is Trimmable) && mediaPositionOnStart != null) {
                    mediaItemView.params.trimmableMediaPosition?.set(
                        mediaPositionOnStart
                    )
                    timelineMediaItem.mediaClip.positionDataMs!!.set(mediaPositionOnStart)
                }
                // The player refresh is repeated only if the original finish performed it.
                if (isSourcesUpdated) {
                    activity.mediaPlayer?.notifyTimelineMediaChanged()
                    activity.timelineEditorView.uiController.requestTimelineUpdate()
                    activity.onMediaSourcesUpdated()
                }
                activity.timelineEditorView.requestTimelineLayout()
                activity.timelineEditorView.invalidate(mediaItemView)
                // After the restore, the UI is updated from the player's current positions. Video
                // clips go through onVideoPositionChanged, while other clips only recompute which
                // overlays are visible at the playhead.
                val mediaPlayer = activity.mediaPlayer
                if (mediaPlayer != null) {
                    if (timelineMediaItem.mediaClip.type == MediaType.VIDEO) {
                        activity.onVideoPositionChanged(
                            mediaPlayer.mediaPositionMs,
                            mediaPlayer.mediaDurationMs, mediaPlayer.timelinePositionMs,
                            mediaPlayer.timelineDurationMs, true
                        )
                    } else {
                        activity.updateOverlayWidgetsVisibility(mediaPlayer.timelinePositionMs)
                    }
                }
            }

            // Mirrors undo using the end snapshots; the model is set before the view params.
            override fun redo() {
                timelineMediaItem.timelinePositionMs.set(timelineTransformedPosition)
                mediaItemView.params.timelinePosition.set(timelineTransformedPosition)
                if ((timelineMediaItem.mediaClip is Trimmable) && mediaTransformedPosition != null) {
                    timelineMediaItem.mediaClip.positionDataMs!!.set(mediaTransformedPosition)
                    mediaItemView.params.trimmableMediaPosition?.set(
                        mediaTransformedPosition
                    )
                }
                if (isSourcesUpdated) {
                    activity.mediaPlayer?.notifyTimelineMediaChanged()
                    activity.timelineEditorView.uiController.requestTimelineUpdate()
                    activity.onMediaSourcesUpdated()
                }
                activity.timelineEditorView.requestTimelineLayout()
                activity.timelineEditorView.invalidate(mediaItemView)
                val mediaPlayer = activity.mediaPlayer
                if (mediaPlayer != null) {
                    if (timelineMediaItem.mediaClip.type == MediaType.VIDEO) {
                        activity.onVideoPositionChanged(
                            mediaPlayer.mediaPositionMs,
                            mediaPlayer.mediaDurationMs, mediaPlayer.timelinePositionMs,
                            mediaPlayer.timelineDurationMs, true
                        )
                    } else {
                        activity.updateOverlayWidgetsVisibility(mediaPlayer.timelinePositionMs)
                    }
                }
            }
        })
    }
}
