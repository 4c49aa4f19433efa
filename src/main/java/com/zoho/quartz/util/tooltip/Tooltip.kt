/*
 * Wraps the given content in a FrameLayout whose background is a BubbleDrawable and shows that
 * frame in a PopupWindow, at screen coordinates computed from the anchor. computePosition measures
 * the content within the screen width less the side margins, centres it on the anchor and clamps
 * it to the margins. It places the bubble above the anchor, or below when the top would go off
 * screen, then reserves padding for the arrow on that side and tells the drawable where the arrow
 * goes. The builders collect a Style and a content view; build creates the tooltip, show places
 * it, and the offset setters move a tooltip that is already showing.
 */
package com.zoho.quartz.util.tooltip

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.CornerPathEffect
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.PopupWindow
import android.widget.TextView
import com.zoho.quartz.R

/**
 * A bubble with an arrow that points at an anchor view, shown above it (below when there is no
 * room). Sizes given to the builders are in dp, the text size in sp.
 */
class Tooltip private constructor(private val context: Context, content: View, private val style: Style) {

    /**
     * Mutable, so a builder can fill it in; build passes the builder's own instance to the
     * tooltip.
     */
    private class Style(
        var color: Int = Color.DKGRAY,
        var shadowColor: Int = Color.BLACK,
        var elevation: Float = 4f,
        var arrowWidth: Float = 16f,
        var arrowHeight: Float = 8f,
        var arrowRadius: Float = 0f,
        var cornerRadius: Float = 8f,
        var isBackgroundTouchable: Boolean = false
    )

    private val background = BubbleDrawable()
    private val container = FrameLayout(context).apply {
        background = this@Tooltip.background
        /**
         * Elevation gives the popup a shadow, shaped by the drawable's getOutline.
         */
        elevation = dp(style.elevation)
        /**
         * The shadow colour setters exist only from Android P on.
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            outlineSpotShadowColor = style.shadowColor
            outlineAmbientShadowColor = style.shadowColor
        }
        addView(content)
    }
    private val popupWindow = PopupWindow(container, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
        animationStyle = R.style.QuartzTooltipAnimation
        // A touchable background lets taps outside reach the views behind; otherwise they close it.
        isOutsideTouchable = !style.isBackgroundTouchable
        // Not focusable, so the window underneath keeps focus and key input.
        isFocusable = false
        // The popup gets no background of its own; the container draws the bubble.
        setBackgroundDrawable(null)
    }
    /**
     * Kept so the offset setters can recompute the position later.
     */
    private var anchor: View? = null
    private var maxXOffset = 0
    private var yOffset = 0

    fun show(anchor: View) {
        this.anchor = anchor
        val (x, y) = computePosition(anchor)
        // Gravity 0 places the popup at x and y from the screen's top left, the same frame as
        // getLocationOnScreen.
        popupWindow.showAtLocation(anchor, 0, x, y)
    }

    fun dismiss() {
        popupWindow.dismiss()
    }

    /** The least distance kept from the screen's left and right edges, in px. */
    fun setMaxXOffset(offset: Int) {
        maxXOffset = offset
        reposition()
    }

    /** The gap between the arrow tip and the anchor, in px. */
    fun setYOffset(offset: Int) {
        yOffset = offset
        reposition()
    }

    private fun reposition() {
        val anchor = anchor ?: return
        // Only a showing tooltip moves; otherwise the new offsets apply at the next show.
        if (!popupWindow.isShowing) return
        val (x, y) = computePosition(anchor)
        // A width and height of -1 keep the current size.
        popupWindow.update(x, y, -1, -1)
    }

    private fun computePosition(anchor: View): Pair<Int, Int> {
        val arrowHeight = dp(style.arrowHeight).toInt()
        val screenWidth = context.resources.displayMetrics.widthPixels
        val location = IntArray(2).also { anchor.getLocationOnScreen(it) }
        // The padding is cleared before measuring, so the height measured is the content alone;
        // the arrow is added after.
        container.setPadding(0, 0, 0, 0)
        // The width is capped at the screen width less both margins, so long text wraps; the
        // height is unbounded.
        container.measure(
            View.MeasureSpec.makeMeasureSpec(screenWidth - 2 * maxXOffset, View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        val width = container.measuredWidth
        val height = container.measuredHeight + arrowHeight
        val anchorCenterX = location[0] + anchor.width / 2
        // With screen 1080, margin 16, width 300 and anchor centre 1000, x would be 850 and is
        // clamped to 1080 − 16 − 300 = 764. The maxOf keeps the range valid for a bubble wider
        // than the space, pinning it to the left margin.
        val x = (anchorCenterX - width / 2).coerceIn(maxXOffset, maxOf(maxXOffset, screenWidth - maxXOffset - width))
        var y = location[1] - height - yOffset
        // The bubble flips below the anchor only when it would start above the screen's top.
        val arrowOnTop = y < 0
        if (arrowOnTop) y = location[1] + anchor.height + yOffset
        // Padding on the arrow's side keeps the content off the arrow.
        if (arrowOnTop) container.setPadding(0, arrowHeight, 0, 0) else container.setPadding(0, 0, 0, arrowHeight)
        background.arrowOnTop = arrowOnTop
        // The arrow's x is relative to the bubble's left edge, so it still points at the anchor
        // after the clamp.
        background.arrowCenterX = (anchorCenterX - x).toFloat()
        container.invalidate()
        return x to y
    }

    private fun dp(value: Float) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.resources.displayMetrics)

    /** The bubble: a rounded body with an arrow on its top or bottom edge. */
    private inner class BubbleDrawable : Drawable() {
        var arrowOnTop = false
        var arrowCenterX = 0f
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = this@Tooltip.style.color }
        private val path = Path()
        private val body = RectF()

        override fun draw(canvas: Canvas) {
            val arrowHeight = dp(style.arrowHeight)
            val halfArrow = dp(style.arrowWidth) / 2
            val corner = dp(style.cornerRadius)
            body.set(bounds)
            // The arrow's strip is cut from the body on the arrow side, matching the padding set
            // in computePosition.
            if (arrowOnTop) body.top += arrowHeight else body.bottom -= arrowHeight
            canvas.drawRoundRect(body, corner, corner, paint)
            // A zero-sized arrow means only the body is drawn.
            if (arrowHeight <= 0f || halfArrow <= 0f) return
            // The arrow stays clear of the rounded corners: with the body at 0–200, corner 8 and
            // half arrow 8, its centre is held within 16–184.
            val cx = arrowCenterX.coerceIn(body.left + corner + halfArrow, body.right - corner - halfArrow)
            val baseY = if (arrowOnTop) body.top else body.bottom
            val tipY = if (arrowOnTop) bounds.top.toFloat() else bounds.bottom.toFloat()
            path.reset()
            path.moveTo(cx - halfArrow, baseY)
            path.lineTo(cx, tipY)
            path.lineTo(cx + halfArrow, baseY)
            path.close()
            // CornerPathEffect rounds the arrow's joints; it is cleared afterwards so it does not
            // affect the next drawRoundRect.
            paint.pathEffect = if (style.arrowRadius > 0f) CornerPathEffect(dp(style.arrowRadius)) else null
            canvas.drawPath(path, paint)
            paint.pathEffect = null
        }

        // The outline covers the body only, so the shadow comes from the rounded body and not the
        // arrow.
        override fun getOutline(outline: Outline) {
            val arrowHeight = dp(style.arrowHeight).toInt()
            val top = bounds.top + if (arrowOnTop) arrowHeight else 0
            val bottom = bounds.bottom - if (arrowOnTop) 0 else arrowHeight
            outline.setRoundRect(bounds.left, top, bounds.right, bottom, dp(style.cornerRadius))
        }

        override fun setAlpha(alpha: Int) {
            paint.alpha = alpha
        }

        override fun setColorFilter(colorFilter: ColorFilter?) {
            paint.colorFilter = colorFilter
        }

        // Translucent, because the rounded corners and the sides of the arrow leave transparent
        // pixels.
        @Deprecated("Deprecated in Java")
        override fun getOpacity() = PixelFormat.TRANSLUCENT
    }

    /**
     * A self-typed builder: the shared setters return B, so a chain such as
     * setArrowHeight(...).setMessage(...) keeps the subclass's methods.
     */
    abstract class Builder<B : Builder<B>>(protected val context: Context) {
        private val style = Style()

        /**
         * The unchecked cast holds as long as each subclass names itself as B.
         */
        @Suppress("UNCHECKED_CAST")
        private fun self(block: Style.() -> Unit): B {
            style.block()
            return this as B
        }

        fun setTooltipColor(color: Int) = self { this.color = color }
        fun setShadowColor(color: Int) = self { shadowColor = color }
        fun setElevation(elevation: Float) = self { this.elevation = elevation }
        fun setArrowWidth(width: Float) = self { arrowWidth = width }
        fun setArrowHeight(height: Float) = self { arrowHeight = height }
        fun setArrowRadius(radius: Float) = self { arrowRadius = radius }
        fun setCornerRadius(radius: Float) = self { cornerRadius = radius }
        fun setBackgroundTouchable(touchable: Boolean) = self { isBackgroundTouchable = touchable }

        protected abstract fun createContent(): View

        /**
         * createContent runs at build time, so the message or layout must be set before build is
         * called.
         */
        fun build(): Tooltip = Tooltip(context, createContent(), style)
    }

    /** A tooltip that shows a line of text. */
    class MessageBuilder(context: Context) : Builder<MessageBuilder>(context) {
        private var message: CharSequence = ""
        private var textColor = Color.WHITE
        private var textSizeSp = 14f

        fun setMessage(message: CharSequence) = apply { this.message = message }
        fun setTextColor(color: Int) = apply { textColor = color }
        fun setSize(sizeSp: Float) = apply { textSizeSp = sizeSp }

        override fun createContent(): View = TextView(context).apply {
            text = message
            setTextColor(textColor)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp)
            // 8 dp of vertical padding and 12 dp of horizontal padding (8 × 3 / 2).
            val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, resources.displayMetrics).toInt()
            setPadding(padding * 3 / 2, padding, padding * 3 / 2, padding)
        }
    }

    /** A tooltip that shows a given view. */
    class CustomLayoutBuilder(context: Context) : Builder<CustomLayoutBuilder>(context) {
        private var layout: View? = null

        fun setLayout(view: View) = apply { layout = view }

        /**
         * build fails with an IllegalStateException if setLayout was never called.
         */
        override fun createContent(): View = checkNotNull(layout) { "setLayout was not called" }
    }
}
