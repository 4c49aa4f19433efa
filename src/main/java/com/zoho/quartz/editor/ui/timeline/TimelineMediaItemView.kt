/*
 * The parent provides the time-to-pixel mapping and calls layout, which fixes bounds and, once
 * laid out, trimmableBounds. The renderer draws the item, and on a touch-down it tells
 * CanvasTouchEventHandler whether the touch is a trim or a drag. Each move goes through the
 * parent's intercept hook. applyTransformation then turns the moved rect back into milliseconds,
 * clamps it, writes it into the frames, lays the item out again and notifies both listener kinds
 * and the parent. Trim rects only follow the trim window after the first layout, so an item must
 * be attached and laid out before it is touched.
 */
package com.zoho.quartz.editor.ui.timeline

import android.content.Context
import android.graphics.Canvas
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.view.MotionEvent
import com.zoho.quartz.editor.model.HorizontalEdge
import com.zoho.quartz.editor.model.RectBoundScaleTransformationData
import com.zoho.quartz.editor.model.RectShape
import com.zoho.quartz.editor.model.Shape
import com.zoho.quartz.editor.model.TimeFrame
import com.zoho.quartz.editor.model.TimelineMediaItem
import com.zoho.quartz.editor.model.TimelineMediaItemActionMode
import com.zoho.quartz.editor.model.TransformationData
import com.zoho.quartz.editor.model.TranslationTransformationData
import com.zoho.quartz.editor.model.TrimmableTimeFrame
import com.zoho.quartz.editor.ui.CanvasTouchEventHandler
import com.zoho.quartz.editor.ui.TouchEventTransformationCallback
import com.zoho.quartz.editor.ui.TouchEventTransformationClientHelper
import kotlin.math.roundToLong

/**
 * One item on the timeline, drawn by TimelineEditorView (not an android View). It is laid out
 * from its time frame, and while selected it moves (DRAG) or trims (TRIM) by touch. A trimmable
 * item (the video) spans its whole source and trims the window inside it; any other item moves or
 * resizes its own time frame. The params hold the model's own frames, so edits reach the model.
 */
open class TimelineMediaItemView(
    val context: Context,
    val params: TimelineParams,
    val mediaItem: TimelineMediaItem?
) {
    /**
     * @param timelinePosition place on the timeline, in ms
     * @param trimmableMediaPosition trimmed window of the source, for trimmable items
     * @param minDurationMs shortest length a trim or resize may leave
     */
    class TimelineParams(
        val timelinePosition: TimeFrame,
        val height: Int,
        val trimmableMediaPosition: TrimmableTimeFrame? = null,
        val minDurationMs: Long? = null
    ) {
        /** Space above and below, used where the item is a track. */
        val margin = Rect()
    }

    /** The item's rect in timeline content coordinates; live, renderers read and inset it. */
    @get:JvmName("bounds")
    val bounds = RectF()

    /**
     * Returns the same live rect as the property; the JvmName on the property keeps its generated
     * getter from clashing with this method on the JVM.
     */
    fun getBounds(): RectF = bounds

    /** The part that can be selected and trimmed: the trim window, or the whole item. */
    val trimmableBounds = RectF()

    /**
     * Set only through setRenderer, so a newly attached renderer is always told the current
     * bounds.
     */
    internal var renderer: TimelineMediaItemRenderer? = null
        private set

    internal fun setRenderer(renderer: TimelineMediaItemRenderer?) {
        this.renderer = renderer
        renderer?.onBoundsChanged(bounds)
    }

    /**
     * Non-null means selected: handleTouchEvent ignores touches while it is null, and
     * TimelineTrackView draws items with a mode after the others.
     */
    var touchActionMode: TimelineMediaItemActionMode? = null
    var isTransformationActionsEnabled = true
    var isTouchable = true
    var parent: TimelineMediaItemParent? = null
    var tag: Any? = null

    val isTrimmable: Boolean
        get() = params.trimmableMediaPosition != null

    private var positionUpdateListener: TimelinePositionUpdateListener? = null
    /**
     * Two listener types share one setter name; the one from the ui package also receives the
     * TransformationData with each update.
     */
    private var mediaPositionListener: com.zoho.quartz.editor.ui.TimelinePositionUpdateListener? = null

    // Where timeline time 0 and the parent's end lie, set when the parent lays this item out.
    private var originX = 0f
    private var limitX = 0f
    private var isLaidOut = false

    private val touchShape = RectShape(RectF())
    /**
     * Lazy, so it is built on first touch and can use touchClientHelper and touchCallback, which
     * are initialised further down.
     */
    private val touchHandler by lazy {
        CanvasTouchEventHandler(context, touchClientHelper, touchCallback, touchShape)
    }

    fun setTimelinePositionUpdateListener(listener: TimelinePositionUpdateListener?) {
        positionUpdateListener = listener
    }

    fun setTimelinePositionUpdateListener(listener: com.zoho.quartz.editor.ui.TimelinePositionUpdateListener?) {
        mediaPositionListener = listener
    }

    open fun setBounds(left: Float, top: Float, right: Float, bottom: Float) {
        bounds.set(left, top, right, bottom)
        val trim = params.trimmableMediaPosition
        // Example: at 0.1 px per ms with bounds.left 50, a trim window of 2000..5000 ms gives a
        // kept rect from x 250 to 550.
        if (trim != null && isLaidOut) {
            trimmableBounds.set(xForSourceTime(trim.startTime), top, xForSourceTime(trim.endTime), bottom)
        } else {
            trimmableBounds.set(bounds)
        }
        renderer?.onBoundsChanged(bounds)
    }

    /**
     * Places the item from its time frame. originX is where timeline time 0 lies, limitX the end
     * of the parent's range.
     */
    internal fun layout(originX: Float, limitX: Float, top: Float, bottom: Float) {
        // Without an attached parent there is no mapping, so the call returns early and the item
        // keeps its previous layout state.
        val modifier = positionModifier() ?: return
        this.originX = originX
        this.limitX = limitX
        isLaidOut = true
        val position = params.timelinePosition
        // Start and end are each measured from time 0; at 0.1 px per ms with originX 20, a frame
        // of 1000..3000 ms spans x 120 to 320.
        setBounds(
            originX + modifier.getWidthPixelsForDuration(position.startTime),
            top,
            originX + modifier.getWidthPixelsForDuration(position.endTime),
            bottom
        )
    }

    protected fun positionModifier(): TimelinePositionModifier? = parent?.getTimelinePositionModifier()

    /**
     * Asks for the width of 1000 ms and divides by 1000, so 100 px per second gives 0.1. Without a
     * parent this is 0, and applyTransformation then returns early.
     */
    private fun pixelsPerMs(): Float = (positionModifier()?.getWidthPixelsForDuration(1000L) ?: 0f) / 1000f

    // The whole source spans the item, so source time t lies at bounds.left + t px.
    private fun xForSourceTime(timeMs: Long): Float = bounds.left + timeMs * pixelsPerMs()

    open fun draw(canvas: Canvas) {
        renderer?.draw(canvas)
    }

    fun invalidate() {
        parent?.invalidate(this)
    }

    fun requestLayout() {
        parent?.requestChildLayout(this)
    }

    /** Lays the item out again from its (model-held) time frames and redraws it. */
    fun reconfigureParams() {
        // Once laid out, the saved originX and limitX let the item place itself again without a
        // parent pass; otherwise the parent is asked to lay it out.
        if (isLaidOut) {
            layout(originX, limitX, bounds.top, bounds.bottom)
        } else {
            requestLayout()
        }
        invalidate()
    }

    open fun findMediaItemView(timelineMediaItem: TimelineMediaItem): TimelineMediaItemView? =
        if (mediaItem === timelineMediaItem) this else null

    open fun findTouchableTimelineMediaItemAt(
        x: Float,
        y: Float,
        mode: TimelineMediaItemActionMode
    ): TimelineMediaItemView? = if (isTouchable && bounds.contains(x, y)) this else null

    open fun handleTouchEvent(event: MotionEvent): Boolean =
        handleTouchEvent(event.x, event.y, event.actionMasked)

    /**
     * Only a selected, touchable item takes gestures; on DOWN its renderer decides whether the
     * touch grabs a trim handle or starts a drag.
     */
    open fun handleTouchEvent(x: Float, y: Float, action: Int): Boolean {
        if (!isTouchable || touchActionMode == null || renderer == null) return false
        if (action == MotionEvent.ACTION_DOWN) {
            // Each gesture starts from the kept window, so trim handles are hit-tested against the
            // trimmed part rather than the whole source strip.
            touchShape.areaBounds.set(trimmableBounds)
            touchHandler.setShape(touchShape)
        }
        return touchHandler.handleTouchEvent(x, y, action)
    }

    private val touchClientHelper = object : TouchEventTransformationClientHelper {
        // Events already arrive in timeline content coordinates.
        override fun applyTransformationToTouchPoint(point: FloatArray) {}

        override fun findTransformationAction(shape: Shape, x: Float, y: Float, scale: Float): TransformationData? =
            renderer?.findTransformationAction(shape, x, y, scale)
    }

    private val touchCallback = object : TouchEventTransformationCallback {
        override fun onTransformStart() {
            positionUpdateListener?.onTimelineMediaItemTransformStart()
            mediaPositionListener?.onTimelinePositionChangeStarted()
        }

        override fun onTransformEnd(transformationData: TransformationData?) {
            positionUpdateListener?.onTimelineItemTransformationCompleted()
            mediaPositionListener?.onTimelinePositionChangeFinished(transformationData)
            invalidate()
        }

        // The parent gets the moved rect and may change delta in place, as TimelineMediaItemParent
        // allows.
        override fun interceptTransformation(transformationData: TransformationData, shape: Shape, delta: PointF) {
            parent?.requestParentToInterceptTransformation(this@TimelineMediaItemView, transformationData, shape.areaBounds, delta)
        }

        override fun onTransform(transformationData: TransformationData, shape: Shape, delta: PointF) {
            applyTransformation(transformationData, shape.areaBounds)
        }
    }

    /**
     * Turns the dragged rect into times, held to the allowed range and the minimum length, writes
     * them to the frames and reports them; the touch shape is reset to what was applied.
     */
    private fun applyTransformation(data: TransformationData, rect: RectF) {
        val ppm = pixelsPerMs()
        if (ppm <= 0f) return
        // A null minimum lets a trim or resize shrink the frame to zero length.
        val minDuration = params.minDurationMs ?: 0L
        val edge = (data as? RectBoundScaleTransformationData)?.horizontalEdge
        val trim = params.trimmableMediaPosition
        if (trim != null) {
            val range = LongArray(2)
            // Trimmable times are measured from bounds.left, where the source starts, and are
            // limited by the source's raw duration; at 0.1 px per ms, a rect edge 200 px right of
            // bounds.left is 2000 ms into the source.
            clampFrame(data, edge, (rect.left - bounds.left) / ppm, (rect.right - bounds.left) / ppm,
                trim.startTime, trim.endTime, trim.rawDuration, minDuration, range)
            trim.startTime = range[0]
            trim.endTime = range[1]
            mediaPositionListener?.onMediaItemPositionUpdated(TimeFrame(range[0], range[1]), data)
        } else {
            val position = params.timelinePosition
            // The parent's pixel span in ms is the latest end allowed; 1000 px at 0.1 px per ms
            // gives 10000 ms.
            val limit = ((limitX - originX) / ppm).roundToLong()
            val range = LongArray(2)
            clampFrame(data, edge, (rect.left - originX) / ppm, (rect.right - originX) / ppm,
                position.startTime, position.endTime, limit, minDuration, range)
            position.set(range[0], range[1])
            positionUpdateListener?.onTimelinePositionUpdated(position)
            mediaPositionListener?.onTimelinePositionUpdated(position, data)
        }
        // Laying out again turns the clamped times back into pixels, so the drawn rect snaps to
        // what was accepted, not to where the finger is.
        layout(originX, limitX, bounds.top, bounds.bottom)
        touchShape.areaBounds.set(trimmableBounds)
        touchHandler.setShape(touchShape)
        // Progress is the kept window's left edge as a fraction of the parent's span: 300 px past
        // originX in a 1200 px span gives 0.25. A zero or negative span gives 0.
        parent?.onChildTransformation(this, data, if (limitX > originX) (trimmableBounds.left - originX) / (limitX - originX) else 0f)
        invalidate()
    }

    /**
     * Writes the new start and end into out[0] and out[1]. An action that is neither a translation
     * nor a left or right edge leaves both unchanged.
     */
    private fun clampFrame(
        data: TransformationData, edge: HorizontalEdge?, leftMs: Float, rightMs: Float,
        start: Long, end: Long, limit: Long, minDuration: Long, out: LongArray
    ) {
        var newStart = start
        var newEnd = end
        when {
            data is TranslationTransformationData -> {
                val duration = end - start
                // A move keeps the duration and holds the whole frame within 0..limit. With
                // duration 3000, limit 10000 and leftMs 8500, the result is 7000..10000. A frame
                // longer than the limit is pinned at start 0.
                newStart = leftMs.roundToLong().coerceIn(0L, (limit - duration).coerceAtLeast(0L))
                newEnd = newStart + duration
            }
            // Left edge: start may range from 0 up to end minus the minimum, so end 5000, minimum
            // 1000 and leftMs 4600 give start 4000.
            edge == HorizontalEdge.LEFT ->
                newStart = leftMs.roundToLong().coerceIn(0L, (end - minDuration).coerceAtLeast(0L))
            // Right edge: end stays between start plus the minimum and limit, and the lower bound
            // is capped at limit so the range is never inverted. With start 2000, minimum 1000,
            // limit 10000 and rightMs 2400, end becomes 3000.
            edge == HorizontalEdge.RIGHT ->
                newEnd = rightMs.roundToLong().coerceIn((start + minDuration).coerceAtMost(limit), limit)
        }
        out[0] = newStart
        out[1] = newEnd
    }
}
