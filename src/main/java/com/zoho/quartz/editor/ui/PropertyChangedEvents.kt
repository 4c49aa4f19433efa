/*
 * Records overlay property edits as undo and redo entries. Each event keeps the value before and
 * after an edit and a setter lambda that writes a value into the overlay. The tracker calls undo
 * or redo; either one runs the setter and then invalidates the widget, so the widget re-reads the
 * overlay and its parent redraws.
 */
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

/** Sets [oldValue] on undo and [newValue] on redo, then redraws the widget. */
internal open class PropertyChangedEvent<T>(
    private val oldValue: T,
    private val widget: OverlayWidget,
    private val newValue: T,
    private val set: (T) -> Unit
) : EditEvent {
    override fun undo() = apply(oldValue)

    override fun redo() = apply(newValue)

    private fun apply(value: T) {
        set(value)
        // Runs after the setter, so the widget rebuilds its drawing state from the value just
        // written.
        widget.invalidate()
    }
}

/**
 * The colour is an Int, so no copy is needed.
 */
internal class MaskOverlayColorChangedEvent(overlay: MaskOverlay, oldColor: Int, widget: OverlayWidget, newColor: Int) :
    PropertyChangedEvent<Int>(oldColor, widget, newColor, { overlay.color = it })

internal class StrokePropertyChangedEvent(overlay: ShapeOverlay, oldStroke: Stroke, widget: OverlayWidget, newStroke: Stroke) :
    PropertyChangedEvent<Stroke>(oldStroke, widget, newStroke, { overlay.stroke = it.copy() })

/** Text changes also refresh the overlay's label on the timeline. */
internal class TextPropertyChangedEvent(
    overlay: TextOverlay,
    oldText: String,
    widget: OverlayWidget,
    manager: EditorToolbarManager,
    newText: String
) : PropertyChangedEvent<String>(oldText, widget, newText, {
    overlay.text = it
    // Runs on both undo and redo, each time after the text has been assigned.
    manager.helper.onTextOverlayLabelChanged(widget)
})

internal class TextStylePropertyChangedEvent(overlay: TextOverlay, oldTextStyle: TextStyle, widget: OverlayWidget, newTextStyle: TextStyle) :
    PropertyChangedEvent<TextStyle>(oldTextStyle, widget, newTextStyle, { overlay.textStyle = it.copy() })
