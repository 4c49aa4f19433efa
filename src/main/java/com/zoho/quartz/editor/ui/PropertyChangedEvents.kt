package com.zoho.quartz.editor.ui

import com.zoho.quartz.editor.model.MaskOverlay
import com.zoho.quartz.editor.model.ShapeOverlay
import com.zoho.quartz.editor.model.Stroke
import com.zoho.quartz.editor.model.TextOverlay
import com.zoho.quartz.editor.model.TextStyle
import com.zoho.quartz.editor.ui.events.EditEvent
import com.zoho.quartz.editor.ui.overlay.OverlayWidget

// Undoable overlay property edits. Each applies a copy of its snapshot, so later live edits of
// the overlay never change what undo and redo restore.

internal class MaskOverlayColorChangedEvent(
    private val overlay: MaskOverlay,
    private val oldColor: Int,
    private val widget: OverlayWidget,
    private val newColor: Int
) : EditEvent {
    override fun undo() {
        overlay.color = oldColor
        widget.invalidate()
    }

    override fun redo() {
        overlay.color = newColor
        widget.invalidate()
    }
}

internal class StrokePropertyChangedEvent(
    private val overlay: ShapeOverlay,
    private val oldStroke: Stroke,
    private val widget: OverlayWidget,
    private val newStroke: Stroke
) : EditEvent {
    override fun undo() {
        overlay.stroke = oldStroke.copy()
        widget.invalidate()
    }

    override fun redo() {
        overlay.stroke = newStroke.copy()
        widget.invalidate()
    }
}

/** Text changes also refresh the overlay's label on the timeline. */
internal class TextPropertyChangedEvent(
    private val overlay: TextOverlay,
    private val oldText: String,
    private val widget: OverlayWidget,
    private val manager: EditorToolbarManager,
    private val newText: String
) : EditEvent {
    override fun undo() = apply(oldText)

    override fun redo() = apply(newText)

    private fun apply(text: String) {
        overlay.text = text
        widget.invalidate()
        manager.helper.onTextOverlayLabelChanged(widget)
    }
}

internal class TextStylePropertyChangedEvent(
    private val overlay: TextOverlay,
    private val oldTextStyle: TextStyle,
    private val widget: OverlayWidget,
    private val newTextStyle: TextStyle
) : EditEvent {
    override fun undo() {
        overlay.textStyle = oldTextStyle.copy()
        widget.invalidate()
    }

    override fun redo() {
        overlay.textStyle = newTextStyle.copy()
        widget.invalidate()
    }
}
