/*
 * Maps each overlay type of a clip to the widget that draws it. The when has no else branch, so it
 * compiles only while it covers every subtype of the overlay type, and a new overlay kind needs a
 * branch here.
 */
package com.zoho.quartz.editor.ui.overlay

import android.content.Context
import com.zoho.quartz.editor.model.ArrowOverlay
import com.zoho.quartz.editor.model.MaskOverlay
import com.zoho.quartz.editor.model.OvalOverlay
import com.zoho.quartz.editor.model.OverlayMediaClip
import com.zoho.quartz.editor.model.RectangleOverlay
import com.zoho.quartz.editor.model.TextOverlay

object OverlayWidgetFactory {
    /** The widget that draws the clip's overlay. */
    fun getWidget(context: Context, clip: OverlayMediaClip): OverlayWidget = when (val overlay = clip.overlay) {
        is MaskOverlay -> MaskOverlayWidget(context, overlay)
        is RectangleOverlay -> RectangleOverlayWidget(context, overlay)
        is OvalOverlay -> OvalOverlayWidget(context, overlay)
        is ArrowOverlay -> ArrowOverlayWidget(context, overlay)
        is TextOverlay -> TextOverlayWidget(context, overlay)
    }
}
