/*
 * Callbacks for dragging a timeline item: one start call, then repeated updates of its timeline
 * place or its trimmed source window, then a finish call whose data may be null.
 */
package com.zoho.quartz.editor.ui

import com.zoho.quartz.editor.model.TimeFrame
import com.zoho.quartz.editor.model.TransformationData

/**
 * Detailed position callbacks of a timeline item: its place on the timeline and, for trimmable
 * clips, the trimmed window of its source.
 */
interface TimelinePositionUpdateListener {
    fun onTimelinePositionChangeStarted()

    fun onTimelinePositionUpdated(newTimeFrame: TimeFrame, actionData: TransformationData)

    fun onMediaItemPositionUpdated(newTimeFrame: TimeFrame, actionData: TransformationData)

    fun onTimelinePositionChangeFinished(data: TransformationData?)
}
