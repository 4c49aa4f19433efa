/*
 * Records an undoable edit for each overlay transformation. The overlay's shape is cloned when the
 * transformation starts and compared with the current shape when it finishes. If the shape
 * changed, both snapshots go into an event whose undo and redo reassign the widget bounds. Start
 * must run before finish, because startBounds is lateinit.
 */
package com.zoho.quartz.editor.ui

import com.zoho.quartz.editor.model.Shape
import com.zoho.quartz.editor.ui.events.EditEvent
import com.zoho.quartz.editor.ui.overlay.OverlayWidget

class MediaItemOverlayListener(
    private val overlayWidget: OverlayWidget,
    private val activity: VideoEditorActivity
) : OverlayWidget.OverlayTransformationStateListener {
    lateinit var startBounds: Shape

    override fun onOverlayTransformationStarted() {
        startBounds = overlayWidget.overlay.shape.clone()
    }

    override fun onOverlayTransformationFinished() {
        if (startBounds == overlayWidget.overlay.shape) {
            return
        }
        val startBounds = startBounds
        val endBounds = overlayWidget.overlay.shape.clone()
        val event = object : EditEvent {
            override fun undo() {
                overlayWidget.bounds = startBounds
            }

            override fun redo() {
                overlayWidget.bounds = endBounds
            }
        }
        activity.editorEventTracker.addEvent(event)
    }
}
