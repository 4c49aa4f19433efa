/*
 * Acts both as an item and as a parent of items. It keeps its children in insertion order and lays
 * each one across its own bounds whenever those bounds change or a child asks. Every other parent
 * request (mapping, redraw, intercept, progress) is passed up to its own parent. Drawing goes
 * through the list from the start, while hit-testing walks it from the end, so the item drawn last
 * wins a touch.
 */
package com.zoho.quartz.editor.ui.timeline

import android.content.Context
import android.graphics.Canvas
import android.graphics.PointF
import android.graphics.RectF
import android.view.MotionEvent
import com.zoho.quartz.editor.model.TimelineMediaItem
import com.zoho.quartz.editor.model.TimelineMediaItemActionMode
import com.zoho.quartz.editor.model.TransformationData

/**
 * A row of the timeline holding items. Its bounds come from the editor view; its children are
 * laid out along it by their time frames and fill its height. Parent callbacks go up to the view.
 */
class TimelineTrackView(context: Context, params: TimelineParams) :
    TimelineMediaItemView(context, params, null), TimelineMediaItemParent {

    private val childViews = ArrayList<TimelineMediaItemView>()

    /**
     * A read-only view of the live list, not a copy, so it changes as children are added or
     * removed.
     */
    val children: List<TimelineMediaItemView>
        get() = childViews

    val laidOutWidth: Float
        get() = bounds.width()

    fun addChild(child: TimelineMediaItemView) {
        child.parent = this
        childViews.add(child)
        // Without a parent there is no time mapping yet; the child is laid out when the track's
        // bounds are next set.
        if (parent != null) layoutChild(child)
    }

    fun removeChild(child: TimelineMediaItemView): Boolean {
        if (!childViews.remove(child)) return false
        // Returns false for a child not held by this track, leaving that child's parent untouched.
        child.parent = null
        return true
    }

    override fun setBounds(left: Float, top: Float, right: Float, bottom: Float) {
        super.setBounds(left, top, right, bottom)
        childViews.forEach { layoutChild(it) }
    }

    private fun layoutChild(child: TimelineMediaItemView) {
        child.layout(bounds.left, bounds.right, bounds.top, bounds.bottom)
    }

    /** The background first, then the items; a selected item last so its handles stay on top. */
    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        childViews.forEach { if (it.touchActionMode == null) it.draw(canvas) }
        childViews.forEach { if (it.touchActionMode != null) it.draw(canvas) }
    }

    override fun findMediaItemView(timelineMediaItem: TimelineMediaItem): TimelineMediaItemView? {
        childViews.forEach { child -> child.findMediaItemView(timelineMediaItem)?.let { return it } }
        return super.findMediaItemView(timelineMediaItem)
    }

    override fun findTouchableTimelineMediaItemAt(
        x: Float,
        y: Float,
        mode: TimelineMediaItemActionMode
    ): TimelineMediaItemView? {
        for (i in childViews.indices.reversed()) {
            childViews[i].findTouchableTimelineMediaItemAt(x, y, mode)?.let { return it }
        }
        return super.findTouchableTimelineMediaItemAt(x, y, mode)
    }

    override fun handleTouchEvent(event: MotionEvent): Boolean {
        var handled = false
        // Iterates a copy, so a child's touch handling can add or remove children without breaking
        // the loop. Every child sees the event, not just the first one that handles it.
        childViews.toList().forEach { if (it.handleTouchEvent(event)) handled = true }
        return handled || super.handleTouchEvent(event)
    }

    /**
     * checkNotNull throws IllegalStateException when the track has no parent, so children must
     * only be laid out once the track is attached.
     */
    override fun getTimelinePositionModifier(): TimelinePositionModifier =
        checkNotNull(positionModifier()) { "Track is not attached to the timeline" }

    override fun requestChildLayout(affectedChild: TimelineMediaItemView) {
        // Lays the child out at once, then asks its own parent to lay the track out in turn.
        if (parent != null) layoutChild(affectedChild)
        parent?.requestChildLayout(this)
    }

    override fun invalidate(origin: TimelineMediaItemView) {
        parent?.invalidate(origin)
    }

    override fun requestParentToInterceptTransformation(
        timeLineMediaItemView: TimelineMediaItemView,
        actionData: TransformationData,
        childBounds: RectF,
        offset: PointF
    ): Boolean = parent?.requestParentToInterceptTransformation(timeLineMediaItemView, actionData, childBounds, offset) ?: false

    override fun onChildTransformation(child: TimelineMediaItemView, actionData: TransformationData, progress: Float) {
        parent?.onChildTransformation(child, actionData, progress)
    }
}
