/*
 * Renderer contract for timeline media items: drawing, an optional bounds-change hook, and
 * transformation lookup.
 */
package com.zoho.quartz.editor.ui.timeline

import android.graphics.Canvas
import android.graphics.RectF
import com.zoho.quartz.editor.ui.TransformationDataProvider

internal interface TimelineMediaItemRenderer : TransformationDataProvider {
    fun onBoundsChanged(bounds: RectF) {}
    fun draw(canvas: Canvas)
}
