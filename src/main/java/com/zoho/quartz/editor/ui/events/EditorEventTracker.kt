/*
 * Keeps two stacks. Undoing an edit moves it from the undo stack to the redo stack, redoing moves
 * it back, and every move tells the listener.
 */
package com.zoho.quartz.editor.ui.events

import com.zoho.quartz.util.MutableStack

/**
 * Undo/redo history of the editor. A new edit clears the redo history; the listener hears of
 * every change so the undo, redo and save buttons can follow.
 */
class EditorEventTracker(private val listener: EventExecutionListener) : EventTracker {
    private val undoStack = MutableStack<EditEvent>()
    private val redoStack = MutableStack<EditEvent>()

    override fun addEvent(event: EditEvent) {
        undoStack.push(event)
        redoStack.clear()
        listener.onEventExecuted()
    }

    fun isEventsAvailableToUndo() = !undoStack.isEmpty

    fun isEventsAvailableToRedo() = !redoStack.isEmpty

    fun undoEvent() {
        // On an empty stack nothing happens and the listener is not told.
        if (undoStack.isEmpty) return
        val event = undoStack.pop()
        event.undo()
        // Pushed only after undo() has run, so redo replays it from the restored state.
        redoStack.push(event)
        listener.onEventExecuted()
    }

    /** Takes back the last edit and forgets it, for an edit that did not complete. */
    fun discardLastEvent() {
        if (undoStack.isEmpty) return
        // Unlike undoEvent, this does not push the event onto the redo stack, so it cannot be
        // redone.
        undoStack.pop().undo()
        listener.onEventExecuted()
    }

    fun redoEvent() {
        if (redoStack.isEmpty) return
        val event = redoStack.pop()
        event.redo()
        // Goes back on the undo stack, so it can be taken back again.
        undoStack.push(event)
        listener.onEventExecuted()
    }

    interface EventExecutionListener {
        fun onEventExecuted()
    }
}
