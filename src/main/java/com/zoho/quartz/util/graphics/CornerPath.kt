/*
 * Collects rects and outlines them as one path with stepped edges, on Android 14 (API 34) and
 * later; on older versions it acts as a plain Path. Each addRect skips a rect inside the last one,
 * merges it into the last one when their top and bottom match within the delta, or else stores a
 * copy. closePath must be called before drawing, so that createPaths turns the stored rects into
 * contours. The outline goes down the left edges and back up the right edges, and it starts a new
 * contour at each gap. reset and rewind move the rects into a pool shared by every instance.
 */
package com.zoho.quartz.util.graphics

import android.graphics.Path
import android.graphics.RectF
import android.os.Build
import kotlin.math.abs

internal class CornerPath : Path() {

    /**
     * Created on the first reset and filled only there; addRect takes entries back out.
     */
    companion object {
        /**
         * Rects released on reset, kept to be reused
         */
        private var recycled: ArrayList<RectF>? = null
    }

    /**
     * Stops closePath from adding the outline again until the rects change.
     */
    private var isPathCreated = false

    private val isCornerPathEffectEnabled = true
    private val isCustomCornerPathFlowEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE

    /**
     * Container that have rects to form the path
     */
    private val rectangles = arrayListOf<RectF>()

    /**
     * While constructing union of rects, delta offset that the rects to differ to determine
     * to construct union or to add new rect.
     */
    private var rectFUnionDiffDelta = 0f

    /**
     * Adds a rect to be drawn
     */
    override fun addRect(rect: RectF, dir: Direction) {
        if (!isCustomCornerPathFlowEnabled) {
            super.addRect(rect.left, rect.top, rect.right, rect.bottom, dir)
        } else {
            // A rect fully inside the last one changes nothing, so the path stays valid.
            if (rectangles.size > 0 && rectangles.last().contains(rect)) {
               return
            }
            // With the delta at 0, the tops and bottoms must match exactly: last (0,0,50,20) plus
            // (50,0,80,20) becomes (0,0,80,20). Only the last rect is compared.
            if (rectangles.size > 0 &&
                abs(rect.top - rectangles.last().top) <= rectFUnionDiffDelta
                && abs(rect.bottom - rectangles.last().bottom) <= rectFUnionDiffDelta
            ) {
                rectangles.last().union(rect)
            } else {
                // The values are copied, so the caller may reuse its own RectF afterwards.
                val r = recycled?.removeFirstOrNull() ?: RectF()
                r.set(rect)
                rectangles.add(r)
            }
            isPathCreated = false
        }
    }

    /**
     * Adds a rect to be drawn
     */
    override fun addRect(left: Float, top: Float, right: Float, bottom: Float, dir: Direction) {
        if (!isCustomCornerPathFlowEnabled) {
            super.addRect(left, top, right, bottom, dir)
        } else {
            // Same rules as the RectF overload.
            if (rectangles.size > 0 && rectangles.last().contains(left, top, right, bottom)) {
                return
            }
            if (rectangles.size > 0 &&
                 abs(top - rectangles.last().top) <= rectFUnionDiffDelta
                && abs(bottom - rectangles.last().bottom) <= rectFUnionDiffDelta
            ) {
                rectangles.last().union(left, top, right, bottom)
            } else {
                val r = recycled?.removeFirstOrNull() ?: RectF()
                r.set(left, top, right, bottom)
                rectangles.add(r)
            }
            isPathCreated = false
        }
    }

    /**
     * When reset is called on Path, then
     * recycle rectangles to be reused
     */
    override fun reset() {
        // super.reset removes the contours already added; resetPath then drops the stored rects.
        super.reset()
        if (isCustomCornerPathFlowEnabled) {
            resetPath()
        }
    }

    /**
     * Rewind the path
     * The rewind is done, then reset just the rectangles path
     */
    override fun rewind() {
        super.rewind()
        if (isCustomCornerPathFlowEnabled) {
            resetPath()
        }
    }

    /**
     * Rects go into the pool instead of being dropped, so later addRect calls reuse them.
     */
    private fun resetPath() {
        if (recycled == null) {
            recycled = ArrayList(rectangles.size)
        }
        recycled?.addAll(rectangles)
        rectangles.clear()
        isPathCreated = false
    }

    fun closePath() {
        if (isCustomCornerPathFlowEnabled && !isPathCreated) {
            createPaths(rectangles)
            isPathCreated = true
        }
    }

    /**
     * Create path outlining the rects; rects after a gap form a separate path
     */
    private fun createPaths(rectangles: List<RectF>) {
        if (rectangles.isEmpty()) {
            return
        }

        // A single rect needs no stepped outline.
        if (rectangles.size == 1) {
            super.addRect(rectangles[0].left, rectangles[0].top, rectangles[0].right, rectangles[0].bottom, Direction.CW)
            return
        }

        var last: RectF = rectangles[0]
        var gapIndex: Int = rectangles.size - 1
        var foundAGap = false
        // The trace starts at the top-left of the first rect and goes down the left side.
        super.moveTo(last.left, last.top)
        for (i in 1..<rectangles.size) {
            val r = rectangles[i]
            // Zero-width rects add no steps.
            if (r.width() == 0.0f) {
                continue
            }
            // If the next rect starts below this one or does not overlap it horizontally, the
            // contour ends here and that rect starts the next one.
            if (last.bottom < r.top) {
                foundAGap = true
                gapIndex = i
                break
            }

            if (last.left > r.right) {
                foundAGap = true
                gapIndex = i
                break
            }

            if (last.right < r.left) {
                foundAGap = true
                gapIndex = i
                break
            }

            // For example, last.left 10, r.left 0 and r.top 20 give lineTo(10,20) and then
            // lineTo(0,20).
            if (last.left != r.left) {
                super.lineTo(last.left, r.top)
                super.lineTo(r.left, r.top)
            }
            last = r
        }
        // draw to the start
        super.lineTo(last.left, last.bottom)
        super.lineTo(last.right, last.bottom)
        // The trace goes back up over the rects before gapIndex, which is size-1 when no gap was
        // found.
        for (i in (gapIndex - 1) downTo 0) {
            val r = rectangles[i]
            if (r.width() == 0.0f) {
                continue
            }
            // The right side steps to each rect's right edge at the top of the rect below it.
            if (last.right != r.right) {
                super.lineTo(last.right, last.top)
                super.lineTo(r.right, last.top)
            }
            last = r
        }
        // close the path
        super.lineTo(last.right, last.top)
        super.close()
        // Each gap adds another contour built the same way from the remaining rects.
        if (foundAGap) {
            createPaths(rectangles.subList(gapIndex, rectangles.size))
        }
    }
}
