/*
 * Renders an arrow overlay as a stroked line with a filled triangular head. It lets the user drag
 * either end point, or the whole line, through LineShapeSelector. Hit testing also goes through
 * the selector, so a point counts as inside when it lies within the touch radius of either end or
 * of the segment. When the widget is selected, the selector draws round handles at both ends, and
 * it also supplies the transformation each touch starts.
 */
package com.zoho.quartz.editor.ui.overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import androidx.core.content.ContextCompat
import com.zoho.quartz.R
import com.zoho.quartz.editor.model.ArrowOverlay
import com.zoho.quartz.editor.model.LineShape
import com.zoho.quartz.editor.model.PointTranslationTransformationData
import com.zoho.quartz.editor.model.Shape
import com.zoho.quartz.editor.model.TransformationData
import com.zoho.quartz.editor.model.TranslationTransformationData
import com.zoho.quartz.editor.ui.TransformationDataProvider
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.sin

/**
 * Draws an arrow from the line's start to its end, with the head at the end.
 */
internal class ArrowOverlayWidget(context: Context, private val arrowOverlay: ArrowOverlay) :
    OverlayWidget(context, arrowOverlay) {
    /**
     * Created on first hit test, draw or touch, and it reads its sizes from the context's
     * resources at that point.
     */
    private val selector by lazy { LineShapeSelector(context) }
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * A separate fill paint, so the head stays solid even when the stroke is dashed.
     */
    private val headPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val headPath = Path()

    override fun isContainsPoint(x: Float, y: Float, checkAngle: Boolean) =
        selector.findTransformationAction(arrowOverlay.shape, x, y, scaleRatio) != null

    override fun onDraw(canvas: Canvas) {
        val start = arrowOverlay.shape.start
        val end = arrowOverlay.shape.end
        paint.applyStroke(arrowOverlay.stroke, context)
        paint.strokeCap = Paint.Cap.ROUND
        // The head grows with the line width. A 3 px stroke gives 3 * 4 + 8 = 20 px.
        val headLength = paint.strokeWidth * 4 + 8f
        // The direction of the line in radians, measured from the +x axis. A line from (0,0) to
        // (100,0) gives 0.
        val angle = atan2(end.y - start.y, end.x - start.x)
        // The line stops at the base of the head, so a thick line does not poke through its tip.
        val baseX = end.x - headLength * 0.8f * cos(angle)
        // With a head length of 20 and an angle of 0, the base is at (84,0). That is 0.8 of the
        // head length back from the tip, which is short of the back corners at about 0.88, so the
        // line ends inside the head.
        val baseY = end.y - headLength * 0.8f * sin(angle)
        canvas.drawLine(start.x, start.y, baseX, baseY, paint)
        headPath.reset()
        headPath.moveTo(end.x, end.y)
        // The back corners lie one head length from the tip, turned HEAD_ANGLE to each side of the
        // reversed direction. For an angle of 0, a length of 20 and a tip at (100,0), they fall at
        // about (82.4, 9.6) and (82.4, -9.6).
        headPath.lineTo(end.x - headLength * cos(angle - HEAD_ANGLE), end.y - headLength * sin(angle - HEAD_ANGLE))
        headPath.lineTo(end.x - headLength * cos(angle + HEAD_ANGLE), end.y - headLength * sin(angle + HEAD_ANGLE))
        headPath.close()
        // Uses the stroke colour, and the head has no dash effect because it is drawn with
        // headPaint.
        headPaint.color = arrowOverlay.stroke.strokeColor
        canvas.drawPath(headPath, headPaint)
    }

    override fun drawSelection(canvas: Canvas) {
        selector.draw(arrowOverlay.shape, canvas, scaleRatio)
    }

    override fun getTransformationDataProvider(): TransformationDataProvider = selector

    private companion object {
        /** Half the opening of the head, in radians. */
        const val HEAD_ANGLE = 0.5f
    }
}

/**
 * Handles at both ends of a line: dragging an end moves that point, dragging the line moves it.
 */
internal class LineShapeSelector(context: Context) : TransformationDataProvider {
    /**
     * Both sizes are in screen pixels; they are divided by the canvas scale where they are used.
     */
    private val handleSize = context.resources.getDimension(R.dimen.editor_widget_selection_handle_size)
    private val touchSize = context.resources.getDimension(R.dimen.editor_widget_point_selection_handle_touch_area_size)
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = context.resources.getDimension(R.dimen.editor_widget_selection_line_size)
        color = ContextCompat.getColor(context, R.color.editor_widget_selection_color)
    }
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }

    fun draw(line: LineShape, canvas: Canvas, viewportScale: Float) {
        // The canvas is scaled by viewportScale, so dividing here keeps handles the same size on
        // screen. A handleSize of 24 at scale 2 gives radius 6, which is drawn as 12 px.
        val radius = handleSize / 2 / viewportScale
        val strokeWidth = linePaint.strokeWidth
        linePaint.strokeWidth = strokeWidth / viewportScale
        for (point in arrayOf(line.start, line.end)) {
            // A white disc with a selection-coloured ring drawn over it.
            canvas.drawCircle(point.x, point.y, radius, fillPaint)
            canvas.drawCircle(point.x, point.y, radius, linePaint)
        }
        linePaint.strokeWidth = strokeWidth
    }

    override fun findTransformationAction(shape: Shape, x: Float, y: Float, scaleRatio: Float): TransformationData? {
        // Any shape other than a LineShape throws IllegalArgumentException.
        require(shape is LineShape) { "Line shape is expected to find transformation action" }
        // The touch radius is converted to shape units: with a touch size of 48 at scale 2, it is
        // 24.
        val touch = max(touchSize, handleSize) / scaleRatio
        return when {
            // The end is tested before the start, so on a very short line where both ends are
            // within reach, the end is the one dragged. The segment test comes last and moves the
            // whole line.
            hypot(x - shape.end.x, y - shape.end.y) <= touch -> PointTranslationTransformationData(shape.end)
            hypot(x - shape.start.x, y - shape.start.y) <= touch -> PointTranslationTransformationData(shape.start)
            distanceToSegment(x, y, shape.start, shape.end) <= touch -> TranslationTransformationData
            else -> null
        }
    }

    private fun distanceToSegment(x: Float, y: Float, a: PointF, b: PointF): Float {
        val dx = b.x - a.x
        val dy = b.y - a.y
        val lengthSquared = dx * dx + dy * dy
        // t is the projection of the touch onto the line, clamped to the segment; a zero-length
        // line uses its start. For a segment from (0,0) to (10,0) and a touch at (15,3), t =
        // 150/100 = 1.5, which clamps to 1, giving a distance of hypot(5,3) ≈ 5.83.
        val t = if (lengthSquared == 0f) 0f else (((x - a.x) * dx + (y - a.y) * dy) / lengthSquared).coerceIn(0f, 1f)
        return hypot(x - (a.x + t * dx), y - (a.y + t * dy))
    }
}
