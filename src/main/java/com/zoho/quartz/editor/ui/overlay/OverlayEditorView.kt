/*
 * Holds the widgets in drawing order, with the last one on top, and scales the canvas by view
 * width over target width so that widgets work in target pixels. Touch coordinates are divided by
 * the same factor before they reach a widget. On a down event, the selected widget gets the first
 * chance at the touch; otherwise the topmost visible widget under the point is selected and the
 * listener is told. The chosen widget then receives the moves and the final up or cancel, and a
 * short tap on a widget that was already selected is reported as a reselect.
 */
package com.zoho.quartz.editor.ui.overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.util.Size
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import kotlin.math.abs

/**
 * The layer over the video that draws the overlay widgets, scaled from the timeline's target
 * size to the view, selects a widget on tap and moves or resizes the selected one by touch.
 */
class OverlayEditorView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs) {
    /**
     * Drawn first to last and hit-tested last to first, so the later widget wins both on screen
     * and under a touch.
     */
    private val widgets = ArrayList<OverlayWidget>()
    private var targetSize: Size? = null
    private var selectionListener: OverlayWidgetSelectionListener? = null
    /**
     * In view pixels, so it is compared with raw event coordinates, not scaled ones.
     */
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    /**
     * The widget that receives the current gesture; null when no gesture is being handled.
     */
    private var activeWidget: OverlayWidget? = null
    /**
     * True only when the widget that was already selected took the down event.
     */
    private var isTapOnSelectedWidget = false
    private var downX = 0f
    private var downY = 0f

    /**
     * The bridge that widgets see as their parent. Any widget invalidation redraws this whole
     * view.
     */
    private val widgetParent = object : OverlayWidget.Parent {
        override val context: Context
            get() = this@OverlayEditorView.context

        override fun getOverlayParentBounds(out: RectF) {
            out.set(overlayParentBounds)
        }

        override val overlayScaleFactor: Float
            get() = this@OverlayEditorView.overlayScaleFactor

        override fun onOverlayWidgetInvalidated(widget: OverlayWidget) {
            invalidate()
        }
    }

    val overlayWidgets: List<OverlayWidget>
        get() = widgets

    var selectedWidget: OverlayWidget? = null
        private set

    var isTouchable = true

    /** This view's area, in view pixels. */
    val viewBounds: Rect
        get() = Rect(0, 0, width, height)

    /** The area overlays are placed in, in target pixels. */
    val overlayParentBounds: Rect
        get() = targetSize?.let { Rect(0, 0, it.width, it.height) } ?: viewBounds

    /** View pixels per target pixel. */
    val overlayScaleFactor: Float
        get() {
            val target = targetSize ?: return 1f
            // Only widths are used. A view 1080 wide over a target 1920 wide gives 0.5625, so a
            // touch at x 540 maps to target x 960.
            return if (width == 0 || target.width == 0) 1f else width.toFloat() / target.width
        }

    fun setTargetSize(size: Size) {
        targetSize = size
        // A new target size changes the scale and the parent bounds, so every widget rebuilds its
        // drawing state.
        widgets.forEach { it.invalidateState() }
        invalidate()
    }

    fun setSelectionListener(listener: OverlayWidgetSelectionListener?) {
        selectionListener = listener
    }

    fun addOverlayWidget(widget: OverlayWidget) {
        // The parent is set before invalidateState, so the widget can read the scale and bounds.
        widget.parent = widgetParent
        widgets.add(widget)
        widget.invalidateState()
        invalidate()
    }

    fun removeOverlayWidget(widget: OverlayWidget) {
        // The selection listener is not told about this clearing.
        if (selectedWidget === widget) clearWidgetSelection(false)
        // Any further events of the ongoing gesture then reach no widget.
        if (activeWidget === widget) activeWidget = null
        widgets.remove(widget)
        widget.parent = null
        invalidate()
    }

    fun clearWidgetSelection(invalidate: Boolean) {
        selectedWidget?.isSelected = false
        selectedWidget = null
        if (invalidate) invalidate()
    }

    /** Selects or deselects [widget] without telling the selection listener. */
    fun setOverlayWidgetSelection(widget: OverlayWidget, selected: Boolean) {
        if (selected) {
            // Selecting the widget that is already selected changes nothing but the redraw.
            if (selectedWidget !== widget) {
                selectedWidget?.isSelected = false
                selectedWidget = widget
                widget.isSelected = true
            }
        } else if (selectedWidget === widget) {
            clearWidgetSelection(false)
        }
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // A new view width changes overlayScaleFactor, so widget state is rebuilt.
        widgets.forEach { it.invalidateState() }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val scale = overlayScaleFactor
        canvas.save()
        // Widgets draw in target coordinates, and this scale maps them onto the view.
        canvas.scale(scale, scale)
        for (widget in widgets) {
            widget.draw(canvas)
        }
        canvas.restore()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning false on the down event means the view receives no more events of that
        // gesture.
        if (!isTouchable) return false
        val scale = overlayScaleFactor
        val x = event.x / scale
        // Coordinates in target pixels, the space that widgets and shapes use.
        val y = event.y / scale
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                activeWidget = null
                // Raw coordinates are kept, because the tap test compares them with touchSlop in
                // view pixels.
                downX = event.x
                downY = event.y
                // The selected widget first: its handles may lie outside its bounds.
                val selected = selectedWidget
                if (selected != null && !selected.isHidden && selected.handleTouchEvent(x, y, event.actionMasked)) {
                    activeWidget = selected
                    isTapOnSelectedWidget = true
                    return true
                }
                // A touch on empty space returns false and leaves the current selection as it is.
                val hit = widgets.lastOrNull { !it.isHidden && it.isContainsPoint(x, y, true) } ?: return false
                setOverlayWidgetSelection(hit, true)
                selectionListener?.onOverlayWidgetSelectionChanged(hit, true)
                // The return value is ignored: the hit widget becomes active even if its handler
                // declines the touch.
                hit.handleTouchEvent(x, y, event.actionMasked)
                activeWidget = hit
                isTapOnSelectedWidget = false
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                // With no active widget, the move is not consumed.
                activeWidget?.handleTouchEvent(x, y, event.actionMasked) ?: return false
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val widget = activeWidget ?: return false
                // Cleared before forwarding, so events after the end are ignored until the next
                // down.
                activeWidget = null
                widget.handleTouchEvent(x, y, event.actionMasked)
                // Counts as a tap when the finger moved no more than the slop on both axes.
                val isTap = abs(event.x - downX) <= touchSlop && abs(event.y - downY) <= touchSlop
                // A cancel never counts as a tap, and neither does a tap that has just selected
                // the widget.
                if (event.actionMasked == MotionEvent.ACTION_UP && isTap && isTapOnSelectedWidget) {
                    selectionListener?.onOverlayWidgetReselectedOnTap(widget)
                }
                invalidate()
                return true
            }
        }
        // Other actions, such as an extra pointer, are consumed only while a gesture is active.
        return activeWidget != null
    }

    interface OverlayWidgetSelectionListener {
        fun onOverlayWidgetSelectionChanged(overlayWidget: OverlayWidget, selected: Boolean)
        fun onOverlayWidgetReselectedOnTap(overlayWidget: OverlayWidget)
    }
}
