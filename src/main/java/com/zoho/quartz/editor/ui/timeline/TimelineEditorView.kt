/*
 * A custom Android View that draws a vertical stack of timeline track views, with a playhead line
 * fixed at the centre of the screen, and turns touch input into scrolling, item selection and drag
 * or trim gestures. Layout places each track below the previous one, starting at half the view
 * width, so a horizontal scroll of zero puts the start of the timeline under the centre line. Each
 * raw touch is first shifted by the current scroll and offered to the tracks; only unhandled
 * events, plus every ACTION_DOWN, reach the gesture detector, which drives an OverScroller and
 * selects items on tap or long press. On each frame, computeScroll advances exactly one motion, in
 * priority order: an external TimelineScroller, then edge auto-scroll during an item drag, then
 * the OverScroller. Children call back through the TimelineMediaItemParent methods to request
 * layout and redraws, and to get snapping and auto-scroll while they are being transformed.
 */
package com.zoho.quartz.editor.ui.timeline

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.widget.OverScroller
import androidx.core.content.ContextCompat
import androidx.core.view.GestureDetectorCompat
import com.zoho.quartz.R
import com.zoho.quartz.editor.model.HorizontalEdge
import com.zoho.quartz.editor.model.RectBoundScaleTransformationData
import com.zoho.quartz.editor.model.TimelineMediaItem
import com.zoho.quartz.editor.model.TimelineMediaItemActionMode
import com.zoho.quartz.editor.model.TransformationData
import com.zoho.quartz.editor.model.TranslationTransformationData
import com.zoho.quartz.editor.ui.TimelineScrollBoundSnapHelper
import com.zoho.quartz.util.QuartzUtil
import com.zoho.quartz.util.tooltip.Tooltip
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class TimelineEditorView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr), TimelineMediaItemParent {

    /**
     * Total scrollable content size. The width is the view width plus timelineWidth, and the
     * height is the height of the laid-out track stack; both are rewritten whenever the layout is
     * recomputed.
     */
    private var viewportWidth: Int = 0
    private var viewportHeight: Int = 0

    private val properties = TimelineViewProperties(context)

    /**
     * Timeline length in pixels. It also divides scrollX to give the progress reported to the
     * scroll listener, and a transforming child can overwrite it in onChildTransformation.
     */
    private var timelineWidth: Int = 0
    private var lastTimelineWidth: Int = 0

    private var timelineScroller: TimelineScroller? = null

    private var timelineScrollListener: TimelineScrollListener? = null

    private var timelineMediaItemSelectionListener: TimelineMediaItemSelectListener? = null

    fun setTimelineScroller(scroller: TimelineScroller?) { timelineScroller = scroller }

    fun setTimelineScrollListener(listener: TimelineScrollListener?) { timelineScrollListener = listener }

    fun setTimelineMediaItemSelectionListener(listener: TimelineMediaItemSelectListener?) { timelineMediaItemSelectionListener = listener }

    /**
     * Lower vertical bound for drags and flings; it is private and never reassigned, so it is
     * always 0.
     */
    private var minScrollY = 0

    /**
     * This value sets how long the position-error tooltip stays up, and also the minimum gap in ms
     * between two such tooltips, measured from lastToastTime.
     */
    private val errorTooltipDuration: Long = 1500
    private var lastToastTime = 0L

    /**
     * Axis locked for the current gesture. onDown resets it to NONE, so each gesture scrolls along
     * only one axis.
     */
    private var scrollDirection: Int = 0
    /**
     * While the flag is set, computeScroll moves scrollX by autoScrollOffsetPerFrame in
     * autoScrollDirection (+1 or -1) on every frame. autoScrollThreshold is the width of the edge
     * zone that starts this motion.
     */
    private var isAutoScrollRunning = false
    private var autoScrollDirection: Int = 0
    private var autoScrollThreshold: Int = 0
    private var autoScrollItemView: TimelineMediaItemView? = null
    /**
     * View-relative position of the latest touch, recorded even when touches are ignored;
     * auto-scroll reuses it to send moves while the finger is still.
     */
    private var lastTouchX: Float = 0f
    private var lastTouchY: Float = 0f

    /**
     * When false, onTouchEvent records the touch position and then returns false without
     * dispatching the event.
     */
    var isTouchable: Boolean = true

    /**
     * When false, yScrollRange returns 0, which turns off vertical drags and flings.
     */
    var isVerticalScrollEnabled: Boolean = true

    val uiController = TimelineUiController(context)

    private val viewBounds = RectF()
    /**
     * Friction sets how fast flings slow down; a larger value stops them sooner.
     */
    private val scroller = OverScroller(context).apply {
        setFriction(0.03f)
    }
    /**
     * Pixels moved per animation frame during edge auto-scroll.
     */
    private val autoScrollOffsetPerFrame = QuartzUtil.dpToPx(3f, context)
    /**
     * Draw and hit-test order of the tracks. Pinned tracks always occupy the tail of this list and
     * are also kept in pinnedTrackViews.
     */
    private val trackViews = ArrayList<TimelineMediaItemView>()
    private val pinnedTrackViews = ArrayList<TimelineTrackView>()
    private val indicatorPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    /**
     * Reused rect that holds the content-x range a non-trimmable item may occupy; it is rebuilt on
     * every intercept request.
     */
    private val snapBounds = RectF()
    private val snapHelper by lazy { TimelineScrollBoundSnapHelper() }

    init {
        // Over-scroll is disabled, so scrolling stops hard at its bounds.
        overScrollMode = OVER_SCROLL_NEVER
    }

    private val gestureDetector = GestureDetectorCompat(
        context,
        object : GestureDetector.SimpleOnGestureListener() {

            // Returning true keeps the detector tracking the rest of the gesture. A touch also
            // stops any running fling or animated scroll.
            override fun onDown(e: MotionEvent): Boolean {
                scrollDirection = SCROLL_DIRECTION_NONE
                if (!scroller.isFinished) {
                    scroller.forceFinished(true)
                    postInvalidateOnAnimation()
                }
                return true
            }

            override fun onScroll(
                e1: MotionEvent,
                e2: MotionEvent,
                distanceX: Float,
                distanceY: Float
            ): Boolean {
                val xRange = xScrollRange()
                val yRange = yScrollRange()
                // When neither axis can scroll, returning false leaves the event to
                // super.onTouchEvent.
                if (xRange == 0 && yRange == 0) {
                    return false
                }
                if (scrollDirection == SCROLL_DIRECTION_NONE) {
                    // The axis is chosen from the larger component of the first delta: for
                    // example, distanceX -12 and distanceY 5 lock the gesture to horizontal.
                    scrollDirection = if (abs(distanceX) > abs(distanceY)) {
                        SCROLL_DIRECTION_HORIZONTAL
                    } else {
                        SCROLL_DIRECTION_VERTICAL
                    }
                }
                var canScroll = false
                if (scrollDirection == SCROLL_DIRECTION_HORIZONTAL) {
                    if (xRange > 0) {
                        val sx = scrollX
                        // Positive distance increases scrollX. The target is clamped: with scrollX
                        // 900, maxScrollX 1000 and distanceX 150, boundX is 1050, so dx becomes
                        // 100 and the scroll lands exactly on maxScrollX.
                        var dx = distanceX.toInt()
                        val boundX = sx + dx
                        if (boundX > maxScrollX) {
                            dx = maxScrollX - sx
                        } else if (boundX < minScrollX) {
                            dx = minScrollX - sx
                        }
                        if (dx != 0) {
                            canScroll = true
                            // A zero-length scroll makes the next computeScroll frame apply the
                            // target through the same path that flings use.
                            scroller.startScroll(sx, scrollY, dx, 0, 0)
                        }
                    }
                } else if (yRange > 0) {
                    val sy = scrollY
                    var dy = distanceY.toInt()
                    val boundY = sy + dy
                    // yRange serves as the upper bound here, which matches minScrollY + yRange
                    // because minScrollY is 0.
                    if (boundY > yRange) {
                        dy = yRange - sy
                    } else if (boundY < minScrollY) {
                        dy = minScrollY - sy
                    }
                    if (dy != 0) {
                        canScroll = true
                        scroller.startScroll(scrollX, sy, 0, dy, 0)
                    }
                }
                if (canScroll) {
                    postInvalidateOnAnimation()
                }

                return true
            }

            override fun onFling(
                e1: MotionEvent,
                e2: MotionEvent,
                velocityX: Float,
                velocityY: Float
            ): Boolean {
                val xRange = xScrollRange()
                val yRange = yScrollRange()
                if (xRange == 0 && yRange == 0) {
                    return false
                }
                if (scrollDirection == SCROLL_DIRECTION_NONE) {
                    scrollDirection = if (abs(velocityX) > abs(velocityY)) {
                        SCROLL_DIRECTION_HORIZONTAL
                    } else {
                        SCROLL_DIRECTION_VERTICAL
                    }
                }
                var canScroll = false
                if (scrollDirection == SCROLL_DIRECTION_HORIZONTAL) {
                    if (xRange > 0) {
                        canScroll = true
                        // The velocity is negated because a finger moving right must lower
                        // scrollX. The fling is bounded to minScrollX..maxScrollX and to
                        // minScrollY..minScrollY + yRange.
                        scroller.fling(
                            scrollX,
                            scrollY,
                            -velocityX.toInt(),
                            0,
                            minScrollX,
                            maxScrollX,
                            minScrollY,
                            minScrollY + yRange
                        )
                    }
                } else if (yRange > 0) {
                    canScroll = true
                    scroller.fling(
                        scrollX,
                        scrollY,
                        0,
                        -velocityY.toInt(),
                        minScrollX,
                        maxScrollX,
                        minScrollY,
                        minScrollY + yRange
                    )
                }
                if (canScroll) {
                    postInvalidateOnAnimation()
                }
                return true
            }

            // A tap selects the item under the finger in TRIM mode; tapping empty space clears the
            // selection.
            override fun onSingleTapUp(e: MotionEvent): Boolean {
                selectTimelineMediaItem(e, TimelineMediaItemActionMode.TRIM)
                return true
            }

            // A long press selects the item in DRAG mode and starts its drag. onTouchEvent
            // disables long press when a track consumed the ACTION_DOWN.
            override fun onLongPress(e: MotionEvent) {
                selectTimelineMediaItem(e, TimelineMediaItemActionMode.DRAG)
            }
        }
    )

    var selectedTimelineMediaItemView: TimelineMediaItemView? = null
        private set

    /**
     * Dashed stroke paint with 1.5dp dashes separated by 24dp gaps.
     */
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.black_64)
        style = Paint.Style.STROKE
        val dashLength = QuartzUtil.dpToPxFloat(1.5f, context)
        val dashSpacing = QuartzUtil.dpToPxFloat(24f, context)
        pathEffect = DashPathEffect(floatArrayOf(dashLength, dashSpacing), 0f)
    }

    /**
     * Adding a track that is already present does nothing. Otherwise the track becomes a child of
     * this view, and the layout is recomputed at the current width before any selection or redraw.
     */
    fun addMediaTrackView(
        timelineTrackView: TimelineTrackView,
        select: Boolean = false,
        invalidateView: Boolean = true,
        pinToBottom: Boolean = false
    ) {
        if (trackViews.contains(timelineTrackView)) {
            return
        }
        timelineTrackView.parent = this
        // Pinned tracks stay below every track added later.
        if (pinToBottom) pinnedTrackViews.add(timelineTrackView)
        // pinnedTrackViews is updated before the index is computed. Example: with [A, B, P] and P
        // pinned, an unpinned C goes to index 3 - 1 = 2, giving [A, B, C, P]; a pinned Q goes to
        // the end, after P.
        trackViews.add(if (pinToBottom) trackViews.size else trackViews.size - pinnedTrackViews.size, timelineTrackView)
        requestTimelineLayoutInternal(viewBounds.width().toInt())
        if (select) {
            // Invalidation is skipped here because the redraw below covers it.
            selectTimelineMediaItem(timelineTrackView, false)
        }
        if (invalidateView) {
            invalidate()
        }
    }

    /**
     * Searches the tracks in list order and returns the first match, or null when no track holds
     * the item.
     */
    fun findMediaItemView(timelineMediaItem: TimelineMediaItem): TimelineMediaItemView? {
        trackViews.forEach { trackView ->
            trackView.findMediaItemView(timelineMediaItem)?.let { return it }
        }
        return null
    }

    /**
     * Only a track that was present resets the selection reference, triggers a relayout and
     * optionally redraws.
     */
    fun removeMediaTrackView(timelineTrackView: TimelineTrackView, invalidateView: Boolean = true) {
        if (trackViews.remove(timelineTrackView)) {
            pinnedTrackViews.remove(timelineTrackView)
            selectedTimelineMediaItemView = null
            requestTimelineLayout()
            if (invalidateView) {
                invalidate()
            }
        }
    }

    /**
     * An item counts as selected when its touchActionMode is non-null. An item that already has a
     * mode is left unchanged, and the selection reference is not updated for it. With clearOthers
     * false, several items can hold modes at once.
     */
    fun selectTimelineMediaItem(
        timeLineMediaItemView: TimelineMediaItemView,
        invalidateView: Boolean = true,
        clearOthers: Boolean = true
    ) {
        var selectionChanged = false
        if (clearOthers) {
            // The selection is cleared without a redraw, so that a single invalidate at the end
            // covers both changes.
            selectionChanged = clearTimelineMediaItemSelection(false)
        }
        if (timeLineMediaItemView.touchActionMode == null) {
            // Items without transformation actions are selected with mode NONE rather than TRIM.
            timeLineMediaItemView.touchActionMode = if (timeLineMediaItemView.isTransformationActionsEnabled) {
                TimelineMediaItemActionMode.TRIM
            } else {
                TimelineMediaItemActionMode.NONE
            }
            selectedTimelineMediaItemView = timeLineMediaItemView
            selectionChanged = true
        }
        if (invalidateView && selectionChanged) {
            invalidate()
        }
    }

    /**
     * Does nothing for an item that is not selected. The shared selection reference is cleared
     * only when it points to this item.
     */
    fun unselectTimelineMediaItem(timeLineMediaItemView: TimelineMediaItemView) {
        if (timeLineMediaItemView.touchActionMode != null) {
            timeLineMediaItemView.touchActionMode = null
            if (timeLineMediaItemView == selectedTimelineMediaItemView) {
                selectedTimelineMediaItemView = null
            }
            invalidate()
        }
    }

    /**
     * Clears modes recursively in every track. The clearing call comes first in the `||`, so every
     * track is visited even after an earlier one has reported a clear.
     */
    fun clearTimelineMediaItemSelection(invalidateView: Boolean): Boolean {
        var selectionCleared = false
        trackViews.forEach { trackView ->
            if (clearMediaItemTouchActionMode(trackView) || selectionCleared) {
                selectionCleared = true
            }
        }
        if (selectionCleared) {
            selectedTimelineMediaItemView = null
            if (invalidateView) {
                invalidate()
            }
        }
        return selectionCleared
    }

    /**
     * Returns true if this item or any descendant inside a TimelineTrackView had a mode, clearing
     * all of them.
     */
    private fun clearMediaItemTouchActionMode(itemView: TimelineMediaItemView): Boolean {
        var selectionCleared = false
        if (itemView.touchActionMode != null) {
            itemView.touchActionMode = null
            selectionCleared = true
        }
        if (itemView is TimelineTrackView) {
            itemView.children.forEach { child ->
                if (clearMediaItemTouchActionMode(child) || selectionCleared) {
                    selectionCleared = true
                }
            }
        }
        return selectionCleared
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        viewBounds.set (0f, 0f, w.toFloat(), h.toFloat())
        // The edge zone is 15% of the width, capped at 80dp. Example: at density 3, a width of
        // 1080 gives min(162, 240) = 162, and a width of 2400 gives min(360, 240) = 240.
        autoScrollThreshold = min((w * 0.15).toInt(), QuartzUtil.dpToPx(80, context))
        requestTimelineLayoutInternal(w)
    }

    private fun requestTimelineLayoutInternal(width: Int) {
        // timelineWidth must be computed before layoutTimelineTracks, because that method uses it
        // for each track's right edge.
        timelineWidth = calculateTimelineWidth()
        lastTimelineWidth = timelineWidth
        val height = layoutTimelineTracks(width)
        // Tracks start at width / 2, so the content spans half a view of space, then the timeline,
        // then another half view; the total is the view width plus timelineWidth.
        viewportWidth = width + timelineWidth
        viewportHeight = height
    }

    fun requestTimelineLayout() {
        requestTimelineLayoutInternal(viewBounds.width().toInt())
    }

    /**
     * Example: 0.1 pixels per ms over 60,000 ms gives 6000 px. With no tracks the width is 0.
     */
    private fun calculateTimelineWidth(): Int {
        return if (trackViews.isEmpty()) {
            0
        } else {
            (uiController.pixelsPerMs * uiController.timelineDurationMs).toInt()
        }
    }

    /**
     * Every track starts at half the view width, so scroll 0 aligns the timeline start with the
     * centre indicator. Vertically the stack is the padding, then each track's top margin, height
     * and bottom margin, then the padding again. Example: padding 16 and two 40px tracks with 4px
     * margins give tops 20 and 68 and return 128.
     */
    private fun layoutTimelineTracks(viewWidth: Int, top: Int = 0): Int {
        if (trackViews.isEmpty()) {
            return 0
        }
        var endLine = properties.scrollVerticalPadding
        for (trackView in trackViews) {
            val startLine = endLine + trackView.params.margin.top
            val left = viewWidth / 2f
            trackView.setBounds(
                left = left,
                top = top + startLine.toFloat(),
                right = left + timelineWidth,
                bottom = top + startLine + trackView.params.height.toFloat()
            )
            endLine = startLine + trackView.params.height + trackView.params.margin.bottom
        }
        return endLine + properties.scrollVerticalPadding
    }

    /**
     * Tracks are drawn first, so the position indicator is drawn on top of them.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawLtr(canvas)
        drawTimelinePositionIndicator(canvas)
    }

    private fun drawLtr(canvas: Canvas) {
        trackViews.forEach { trackView ->
            trackView.draw(canvas)
        }
    }

    private fun drawTimelinePositionIndicator(canvas: Canvas) {
        indicatorPaint.strokeWidth = properties.indicatorWidth
        indicatorPaint.color = properties.indicatorColor
        // The canvas is translated by the scroll, so adding scrollX and scrollY keeps the line
        // fixed at the screen centre. Its ends are inset by the stroke width so the round caps
        // stay inside the view.
        canvas.drawLine(
            (scrollX + viewBounds.left + viewBounds.width() / 2),
            viewBounds.top + scrollY + properties.indicatorWidth,
            scrollX + viewBounds.left + viewBounds.width() / 2,
            viewBounds.bottom + scrollY - properties.indicatorWidth,
            indicatorPaint
        )
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        lastTouchX = event.x
        lastTouchY = event.y
        if (!isTouchable) {
            return false
        }
        // Tracks always see the event first, in content coordinates.
        var handled = dispatchTouchEventToTimelineTracks(event)
        val action = event.actionMasked
        // ACTION_DOWN always reaches the detector so that it sees the start of every gesture;
        // later events reach it only when no track handled them. If a track claimed the down, long
        // press is disabled, so a DRAG selection cannot interrupt that track's own gesture.
        if (!handled || action == MotionEvent.ACTION_DOWN) {
            if (action == MotionEvent.ACTION_DOWN) {
                isAutoScrollRunning = false
                gestureDetector.setIsLongpressEnabled(!handled)
            }
            handled = gestureDetector.onTouchEvent(event)
        }
        // UP and CANCEL stop auto-scroll and demote a DRAG selection to TRIM.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            onTouchEventFinished()
        }
        return handled || super.onTouchEvent(event)
    }

    private val minScrollX: Int
        get() = uiController.minScrollX

    private val maxScrollX: Int
        get() = uiController.maxScrollX

    /**
     * Auto-scroll's lower bound is fixed at 0, independent of minScrollX.
     */
    private val minAutoScrollX: Int
        get() = 0

    private fun xScrollRange(): Int {
        return maxScrollX - minScrollX
    }

    /**
     * When the content is wider than the view, this range is viewportWidth minus the width, which
     * equals timelineWidth (for example 7080 - 1080 = 6000). Auto-scroll can therefore reach the
     * whole timeline even when maxScrollX is lower.
     */
    private fun xAutoScrollRange(): Int {
        return if (viewportWidth > viewBounds.width()) {
            viewportWidth - viewBounds.width().toInt()
        } else {
            xScrollRange()
        }
    }

    /**
     * Example: content 1500 px high in a 1200 px view gives a range of 300. The range is 0 when
     * the content fits or vertical scroll is disabled.
     */
    private fun yScrollRange(): Int {
        return if (isVerticalScrollEnabled && viewportHeight > viewBounds.height()) {
            viewportHeight - viewBounds.height().toInt()
        } else {
            0
        }
    }

    override fun computeScroll() {
        // The external scroller supplies a normalised progress, which scrollToDuration maps to
        // pixels and clamps.
        if (timelineScroller?.isRunning == true) {
            scrollToDuration(timelineScroller?.computeNormalizedTimeToScroll() ?: 0f)
            postInvalidateOnAnimation()
        } else if (isAutoScrollRunning) {
            // Example: scrollX 500, direction -1 and a 9 px step give 491. Reaching either bound
            // clamps the position there and ends auto-scroll.
            var currentX = scrollX + autoScrollDirection * autoScrollOffsetPerFrame
            val maxBound = xAutoScrollRange()
            if (currentX > maxBound) {
                isAutoScrollRunning = false
                currentX = maxBound
            } else if (currentX < minAutoScrollX) {
                isAutoScrollRunning = false
                currentX = minAutoScrollX
            }
            scrollToPositionInternal(currentX, scrollY)
            // The last touch is replayed as a move in content coordinates, so the dragged item
            // follows the content while the finger stays still.
            autoScrollItemView?.handleTouchEvent(
                lastTouchX + currentX,
                lastTouchY + scrollY,
                MotionEvent.ACTION_MOVE
            )
            postInvalidateOnAnimation()
        } else if (!scroller.isFinished) {
            scroller.computeScrollOffset()
            scrollToPositionInternal(scroller.currX, scroller.currY)
            postInvalidateOnAnimation()
        }
    }

    /**
     * Scrolls only vertically, and only when the item's bottom edge lies outside the visible band.
     * Example: with scrollY 0, a height of 800, a bottom of 940 and padding 16, dy is 156,
     * animated over 200 ms.
     */
    fun scrollToTimelineMediaItemView(itemView: TimelineMediaItemView) {
        val bounds = itemView.getBounds()
        val startY = scrollY.toFloat()
        val viewY = scrollY + viewBounds.height()
        val stopY = bounds.bottom
        if (startY <= stopY && stopY <= viewY) {
            return
        }
        val dy = if (stopY > viewY) {
            // scroll downwards
            bounds.bottom + properties.scrollVerticalPadding - viewY
        } else {
            // scroll upwards
            bounds.top - properties.scrollVerticalPadding - startY
        }
        scroller.startScroll(scrollX, scrollY, 0, dy.toInt(), 200)
        postInvalidateOnAnimation()
    }

    /**
     * Every track is offered the event; the result is true if any track handled it. The shifted
     * copy is recycled afterwards.
     */
    private fun dispatchTouchEventToTimelineTracks(event: MotionEvent): Boolean {
        var isEventHandled = false
        val motionEvent = obtainTransformedMotionEvent(event)
        trackViews.forEach { trackView ->
            if (trackView.handleTouchEvent(motionEvent) || isEventHandled) {
                isEventHandled = true
            }
        }
        motionEvent.recycle()
        return isEventHandled
    }

    /**
     * Copies the event and shifts it by the scroll so tracks can hit-test in content coordinates.
     * The caller must recycle the copy.
     */
    private fun obtainTransformedMotionEvent(event: MotionEvent): MotionEvent {
        return MotionEvent.obtain(event).apply {
            offsetLocation(scrollX.toFloat(), scrollY.toFloat())
        }
    }

    private fun selectTimelineMediaItem(event: MotionEvent, mode: TimelineMediaItemActionMode) {
        val (transformedX, transformedY) = findTransformedPoint(event.x, event.y)
        // The previous selection and its mode are captured before clearing, to decide later
        // whether to redraw or notify.
        val lastSelectedItem = selectedTimelineMediaItemView
        val lastActionMode = lastSelectedItem?.touchActionMode
        val selectionCleared = clearTimelineMediaItemSelection(false)
        var touchedItemView: TimelineMediaItemView? = null
        // Stops at the first track that reports a touchable item at the point.
        run {
            for (trackView in trackViews) {
                val itemView = trackView.findTouchableTimelineMediaItemAt(transformedX, transformedY, mode)
                if (itemView != null) {
                    touchedItemView = itemView
                    itemView.touchActionMode = if (itemView.isTransformationActionsEnabled) {
                        mode
                    } else {
                        TimelineMediaItemActionMode.NONE
                    }
                    return@run
                }
            }
        }
        touchedItemView?.let {
            // For DRAG, a synthetic ACTION_DOWN at the press point is sent to the item, so its
            // drag begins where the long press happened.
            if (mode == TimelineMediaItemActionMode.DRAG) {
                performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                val motionEvent = obtainTransformedMotionEvent(event).apply {
                    action = MotionEvent.ACTION_DOWN
                }
                it.handleTouchEvent(motionEvent)
                motionEvent.recycle()
            }
            selectedTimelineMediaItemView = it
            // The listener is told only when a different item becomes selected; a mode change on
            // the same item only redraws. When nothing was hit but a selection was cleared, the
            // previously selected item is reported as deselected.
            if (it != lastSelectedItem) {
                invalidate()
                timelineMediaItemSelectionListener?.onTimelineMediaItemSelectionChangedByTouch(it, true)
            } else if (lastActionMode != it.touchActionMode) {
                invalidate()
            }
        } ?: run {
            if (selectionCleared) {
                invalidate()
                lastSelectedItem?.let { item ->
                    timelineMediaItemSelectionListener?.onTimelineMediaItemSelectionChangedByTouch(item, false)
                }
            }
        }
    }

    /**
     * Converts view coordinates to content coordinates by adding the scroll offset, the same shift
     * that obtainTransformedMotionEvent applies.
     */
    private fun findTransformedPoint(x: Float, y: Float): Pair<Float, Float> {
        val transformedX = x + scrollX
        val transformedY = y + scrollY
        return transformedX to transformedY
    }

    /**
     * A finished drag leaves the item selected in TRIM mode.
     */
    private fun onTouchEventFinished() {
        isAutoScrollRunning = false
        if (selectedTimelineMediaItemView?.touchActionMode == TimelineMediaItemActionMode.DRAG) {
            selectedTimelineMediaItemView?.touchActionMode = TimelineMediaItemActionMode.TRIM
        }
    }

    /**
     * uiController serves as the position modifier that children use.
     */
    override fun getTimelinePositionModifier(): TimelinePositionModifier {
        return uiController
    }

    /**
     * Any child's layout request recomputes the whole timeline at the current width.
     */
    override fun requestChildLayout(affectedChild: TimelineMediaItemView) {
        requestTimelineLayoutInternal(viewBounds.width().toInt())
    }

    /**
     * Child redraw requests are deferred to the next animation frame.
     */
    override fun invalidate(origin: TimelineMediaItemView) {
        postInvalidateOnAnimation()
    }

    /**
     * Handles two jobs: snapping a non-trimmable item into the allowed scroll range, and starting
     * or stopping edge auto-scroll. The return value reports only whether snapping intercepted the
     * transformation.
     */
    override fun requestParentToInterceptTransformation(
        timeLineMediaItemView: TimelineMediaItemView,
        actionData: TransformationData,
        childBounds: RectF,
        offset: PointF
    ): Boolean {
        val alignmentIntercepted = if (timeLineMediaItemView.isTrimmable) {
            false
        } else if ((minScrollX > 0) || (maxScrollX < xAutoScrollRange())) {
            val left = viewBounds.left + viewBounds.width() / 2f + minScrollX
            snapBounds.set(
                left,
                childBounds.top,
                viewBounds.left + viewBounds.width() / 2f + maxScrollX,
                childBounds.bottom
            )
            val intercepted = snapHelper.snapTouchOffsetsToTargetBounds(actionData, snapBounds, childBounds, offset)
            // When the helper does not snap, a throttled error tooltip appears; this branch still
            // returns true either way.
            if (!intercepted) {
                val currentTime = System.currentTimeMillis()
                if (currentTime - lastToastTime > errorTooltipDuration) {
                    val tooltip = Tooltip.MessageBuilder(context).apply {
                        setMessage(context.resources.getString(R.string.qz_editor_element_position_error))
                        setArrowRadius(0f)
                        setBackgroundTouchable(false)
                        setTooltipColor(ContextCompat.getColor(context, R.color.qz_default_tooltip_color))
                        setTextColor(
                            ContextCompat.getColor(
                                context,
                                R.color.qz_default_tooltip_text_color
                            )
                        )
                        setElevation(0f)
                        setSize(14f)
                        setArrowHeight(0f)
                        setArrowWidth(0f)
                    }.build()
                    tooltip.show(this)
                    postDelayed({ tooltip.dismiss() }, errorTooltipDuration)
                    lastToastTime = System.currentTimeMillis()
                }
            }
            true
        } else {
            false
        }
        if (!isAutoScrollRunning) {
            // Auto-scroll starts when the finger is in the edge zone on the side that offset.x
            // points to. The direction is the sign of offset.x.
            if (isTouchActionInAutoScrollArea(offset.x)) {
                isAutoScrollRunning = true
                autoScrollDirection =
                    if (offset.x > 0) {
                        1
                    } else if (offset.x < 0) {
                        -1
                    } else {
                        0
                    }
                autoScrollItemView = timeLineMediaItemView
                postInvalidateOnAnimation() // start auto-scroll animator
            } else {
                isAutoScrollRunning = false
                autoScrollDirection = 0
                autoScrollItemView = null
            }
        } else {
            // While running, auto-scroll continues only as long as the finger stays in the edge
            // zone for the same direction.
            isAutoScrollRunning = isTouchActionInAutoScrollArea(autoScrollDirection.toFloat())
        }
        if (isAutoScrollRunning) {
            var boundBegin = 0
            var boundEnd = 0
            // Bounds depend on the transformation. A trimmable move uses 0 up to the full range; a
            // left-edge trim ends at maxScrollX; a right-edge trim starts at minScrollX; a
            // non-trimmable item uses minScrollX..maxScrollX.
            if (timeLineMediaItemView.isTrimmable) {
                when (actionData) {
                    is TranslationTransformationData -> {
                        boundBegin = minAutoScrollX
                        boundEnd = minAutoScrollX + xAutoScrollRange()
                    }
                    is RectBoundScaleTransformationData -> {
                        when (actionData.horizontalEdge) {
                            HorizontalEdge.LEFT -> {
                                boundBegin = minAutoScrollX
                                boundEnd = maxScrollX
                            }
                            HorizontalEdge.RIGHT -> {
                                boundBegin = minScrollX
                                boundEnd = minAutoScrollX + xAutoScrollRange()
                            }
                            else -> {}
                        }
                    }
                    else -> {}
                }
            } else {
                boundBegin = minScrollX
                boundEnd = maxScrollX
            }
            // The bound is adjusted by the finger's distance from the centre. Example: with width
            // 1080, lastTouchX 1000 and boundEnd 6000, scrolling right stops at 5540; with
            // boundBegin 0 and lastTouchX 50, scrolling left stops at 490.
            val outOfBounds =
                if (autoScrollDirection > 0) {
                    scrollX >= boundEnd - viewBounds.width() / 2 + (viewBounds.width() - lastTouchX)
                } else if (autoScrollDirection < 0) {
                    scrollX <= boundBegin + viewBounds.width() / 2 - lastTouchX
                } else {
                    false
                }
            isAutoScrollRunning = !outOfBounds
        }
        return alignmentIntercepted
    }

    /**
     * While a child transforms, its track's laidOutWidth becomes the timeline width, so
     * viewportWidth and the auto-scroll range follow a track that grows or shrinks.
     */
    override fun onChildTransformation(
        child: TimelineMediaItemView,
        actionData: TransformationData,
        progress: Float
    ) {
        (child.parent as? TimelineTrackView)?.let { trackView ->
            timelineWidth = trackView.laidOutWidth.toInt()
            viewportWidth = viewBounds.width().toInt() + timelineWidth
        }
    }

    /**
     * The sign of direction selects which edge zone to test; a direction of 0 is never inside a
     * zone.
     */
    private fun isTouchActionInAutoScrollArea(direction: Float): Boolean {
        return when {
            direction > 0 -> lastTouchX > viewBounds.right - autoScrollThreshold
            direction < 0 -> lastTouchX < viewBounds.left + autoScrollThreshold
            else -> false
        }
    }

    /**
     * A positive duration cancels the current motion and animates through the OverScroller.
     * Otherwise the view jumps at once and, only if x changed, reports the progress x /
     * timelineWidth (for example, 3000 / 6000 = 0.5).
     */
    private fun scrollToPositionInternal(
        x: Int,
        y: Int,
        durationMs: Int = 0,
        notify: Boolean = true
    ) {
        if (durationMs > 0) {
            scroller.forceFinished(true)
            scroller.startScroll(scrollX, scrollY, x - scrollX, y - scrollY, durationMs)
            postInvalidateOnAnimation()
        } else {
            val scrollChanged = scrollX != x
            scrollTo(x, y)
            if (scrollChanged && notify) {
                timelineScrollListener?.onTimeLineScrolled(x.toFloat() / timelineWidth)
            }
        }
    }

    fun scrollToStart() {
        // Jumps to the horizontal lower bound without notifying the scroll listener.
        scrollToPositionInternal(minScrollX, scrollY, notify = false)
    }

    fun scrollToDuration(progress: Float, durationMs: Int = 0, notify: Boolean = true) {
        // Progress is clamped to 0..1 and the pixel position to the scroll bounds. Example: 0.5 of
        // 6000 is 3000, which becomes 2800 when maxScrollX is 2800.
        val xPos = (timelineWidth * max(0f, min(progress, 1f))).toInt().coerceIn(minScrollX..maxScrollX)
        scrollToPositionInternal(xPos, scrollY, durationMs, notify)
    }

    fun scrollVertically(y: Int, durationMs: Int) {
        // Skips the scroll when already at y; a positive duration animates it.
        if (y != scrollY) {
            scrollToPositionInternal(scrollX, y, durationMs)
        }
    }

    /**
     * Values of scrollDirection, used to lock each gesture to one axis.
     */
    companion object {
        private const val SCROLL_DIRECTION_NONE = 0
        private const val SCROLL_DIRECTION_HORIZONTAL = 1
        private const val SCROLL_DIRECTION_VERTICAL = 2
    }
}
