/*
 * Declares an undoable edit and the sink that records one.
 */
package com.zoho.quartz.editor.ui.events

/**
 * One recorded edit that can be taken back and done again.
 */
interface EditEvent {
    fun undo()
    fun redo()
}

interface EventTracker {
    fun addEvent(event: EditEvent)
}
