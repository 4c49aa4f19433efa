/*
 * The base for overlay drawers. Subclasses draw the overlay, draw its handles when selected,
 * hit-test points and supply the selector that maps a touch to a transformation. Touches go to a
 * CanvasTouchEventHandler created on first use, which calls back into an inner client. The client
 * clamps each delta so the shape stays inside the parent's area, writes the changed shape into the
 * overlay and forwards start, change and end to two optional listeners. Drawing state is rebuilt
 * lazily: a parent change marks it stale, and the next draw rebuilds it first.
 */
package com.zoho.quartz.editor.ui.overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.PointF
import android.graphics.RectF
import com.zoho.quartz.editor.model.HorizontalEdge
import com.zoho.quartz.editor.model.Overlay
import com.zoho.quartz.editor.model.PointTranslationTransformationData
import com.zoho.quartz.editor.model.RectBoundScaleTransformationData
import com.zoho.quartz.editor.model.Shape
import com.zoho.quartz.editor.model.TimelineMediaItem
import com.zoho.quartz.editor.model.TransformationData
import com.zoho.quartz.editor.model.TranslationTransformationData
import com.zoho.quartz.editor.model.VerticalEdge
import com.zoho.quartz.editor.ui.CanvasTouchEventHandler
import com.zoho.quartz.editor.ui.TouchEventTransformationCallback
import com.zoho.quartz.editor.ui.TouchEventTransformationClientHelper
import com.zoho.quartz.editor.ui.TransformationDataProvider
import kotlin.math.max
import kotlin.math.min

/**
 * The Parent's default extent, so that clamping against it only limits shapes beyond one million
 * units.
 */
private const val UNBOUNDED = 1_000_000f

/**
 * Draws one overlay on a canvas in the coordinates of the timeline's target size, and moves or
 * resizes it from touches routed by its parent (OverlayEditorView). Not an Android view.
 */
abstract class OverlayWidget(val context: Context, val overlay: Overlay) {
    var parent: Parent? = null
        set(value) {
            field = value
            // A new parent can bring a different scale and bounds, so drawing state is rebuilt at
            // the next draw.
            isStateValid = false
        }
    var tag: Any? = null
    var isHidden = false
    var timelineMediaItem: TimelineMediaItem? = null
    /**
     * The setter is internal; OverlayEditorView keeps it in step with its selectedWidget.
     */
    var isSelected = false
        internal set

    /**
     * The overlay's shape; assigning copies the given geometry into it and redraws (used by undo).
     */
    var bounds: Shape
        get() = overlay.shape
        set(value) {
            // Notifies, so the touch handler receives the overlay's shape and subclasses react
            // through onBoundsChanged.
            setBoundsInternal(value, true)
            invalidate()
        }

    /** Screen pixels per target pixel, so selection handles keep their size on screen. */
    protected val scaleRatio: Float
        get() = parent?.overlayScaleFactor ?: 1f

    /**
     * Starts false, so the first draw runs invalidateState.
     */
    private var isStateValid = false
    private var transformationStateListener: ItemTransformationStateListener? = null
    private var overlayTransformationStateListener: OverlayTransformationStateListener? = null
    private var touchHandler: CanvasTouchEventHandler? = null
    /**
     * One object serves the touch handler as both its helper and its callback.
     */
    private val transformationClient = TransformationClient()

    fun setTransformationStateListener(listener: ItemTransformationStateListener?) {
        transformationStateListener = listener
    }

    fun setOverlayTransformationStateListener(listener: OverlayTransformationStateListener?) {
        overlayTransformationStateListener = listener
    }

    /** Re-reads the overlay's properties and asks the parent to redraw. */
    fun invalidate() {
        // The state is rebuilt first, so the redraw the parent triggers sees the current
        // properties.
        invalidateState()
        parent?.onOverlayWidgetInvalidated(this)
    }

    /** Rebuilds what drawing needs from the overlay's properties; runs before the first draw. */
    open fun invalidateState() {
        // An override that does not call super leaves the flag false, and draw then calls
        // invalidateState again on every frame.
        isStateValid = true
    }

    fun draw(canvas: Canvas) {
        // State is rebuilt even for a hidden widget, before the hidden check.
        if (!isStateValid) invalidateState()
        if (isHidden) return
        onDraw(canvas)
        // Handles are drawn after the content, so they sit on top of it.
        if (isSelected) drawSelection(canvas)
    }

    protected open fun onBoundsChanged() {
        // Does nothing until the first touch has created the handler.
        touchHandler?.setShape(overlay.shape)
    }

    protected fun setBoundsInternal(shape: Shape, notify: Boolean) {
        // Values are copied only from a different object; the overlay keeps the same Shape
        // instance and only its values change.
        if (shape !== overlay.shape) overlay.shape.set(shape)
        if (notify) onBoundsChanged()
    }

    /**
     * Handles a touch given in target coordinates; returns whether the widget takes the gesture.
     */
    internal fun handleTouchEvent(x: Float, y: Float, action: Int): Boolean {
        // Created on the first touch with the overlay's shape, then reused for later gestures.
        val handler = touchHandler
            ?: CanvasTouchEventHandler(context, transformationClient, transformationClient, overlay.shape)
                .also { touchHandler = it }
        // scaleRatio is passed so the selector's touch areas match their size on screen.
        return handler.handleTouchEvent(x, y, action, scaleRatio)
    }

    abstract fun isContainsPoint(x: Float, y: Float, checkAngle: Boolean): Boolean

    abstract fun onDraw(canvas: Canvas)

    abstract fun drawSelection(canvas: Canvas)

    internal abstract fun getTransformationDataProvider(): TransformationDataProvider

    private inner class TransformationClient : TouchEventTransformationClientHelper, TouchEventTransformationCallback {
        // Touch points already arrive in target coordinates.
        override fun applyTransformationToTouchPoint(point: FloatArray) = Unit

        override fun findTransformationAction(shape: Shape, x: Float, y: Float, scale: Float): TransformationData? =
            getTransformationDataProvider().findTransformationAction(shape, x, y, scale)

        override fun onTransformStart() {
            transformationStateListener?.onStartTransformation()
            overlayTransformationStateListener?.onOverlayTransformationStarted()
        }

        /** Cuts the delta so the shape stays inside the parent's area. */
        override fun interceptTransformation(transformationData: TransformationData, shape: Shape, delta: PointF) {
            // Without a parent, the safe call yields null and the method returns with the delta
            // unchanged.
            val area = RectF().also { parent?.getOverlayParentBounds(it) ?: return }
            val b = shape.areaBounds
            // Clamps d into the range from..to. If the shape is larger than the area, so that from
            // exceeds to, the min makes the result to.
            fun limit(d: Float, from: Float, to: Float) = min(max(d, from), to)
            when (transformationData) {
                is TranslationTransformationData -> {
                    // With an area from 0 to 1920 and a shape from left 100 to right 500, a
                    // delta.x of -300 becomes -100, which puts the left edge at 0.
                    delta.x = limit(delta.x, area.left - b.left, area.right - b.right)
                    delta.y = limit(delta.y, area.top - b.top, area.bottom - b.bottom)
                }
                is RectBoundScaleTransformationData -> {
                    // Only the corner being dragged is limited, on the edges the transformation
                    // names.
                    val x = if (transformationData.horizontalEdge == HorizontalEdge.LEFT) b.left else b.right
                    val y = if (transformationData.verticalEdge == VerticalEdge.TOP) b.top else b.bottom
                    delta.x = limit(delta.x, area.left - x, area.right - x)
                    delta.y = limit(delta.y, area.top - y, area.bottom - y)
                }
                is PointTranslationTransformationData -> {
                    // Limits the dragged line end itself.
                    delta.x = limit(delta.x, area.left - transformationData.point.x, area.right - transformationData.point.x)
                    delta.y = limit(delta.y, area.top - transformationData.point.y, area.bottom - transformationData.point.y)
                }
            }
        }

        override fun onTransform(transformationData: TransformationData, shape: Shape, delta: PointF) {
            // Not notified, so onBoundsChanged, and with it the mask's render request, does not
            // run on drag steps. Only the parent redraws; invalidateState is not called.
            setBoundsInternal(shape, false)
            transformationStateListener?.onItemTransformed()
            parent?.onOverlayWidgetInvalidated(this@OverlayWidget)
        }

        override fun onTransformEnd(transformationData: TransformationData?) {
            transformationStateListener?.onStopTransformation()
            overlayTransformationStateListener?.onOverlayTransformationFinished()
        }
    }

    interface Parent {
        val context: Context

        /** The area overlays live in, in target coordinates; unbounded when not known. */
        fun getOverlayParentBounds(out: RectF) {
            // The default area is so large that it leaves deltas effectively unclamped.
            out.set(0f, 0f, UNBOUNDED, UNBOUNDED)
        }

        val overlayScaleFactor: Float
            get() = 1f

        fun onOverlayWidgetInvalidated(widget: OverlayWidget) {}
    }

    /**
     * Called on gesture start, on stop and once for every applied change of the shape.
     */
    interface ItemTransformationStateListener {
        fun onStartTransformation()
        fun onStopTransformation()
        fun onItemTransformed()
    }

    /**
     * Called only at the start and finish of a gesture.
     */
    interface OverlayTransformationStateListener {
        fun onOverlayTransformationStarted()
        fun onOverlayTransformationFinished()
    }
}
