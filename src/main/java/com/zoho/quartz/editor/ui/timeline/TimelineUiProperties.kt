/*
 * Resolves the timeline's visual settings from resources once, at construction, into value holders
 * that the renderers read while drawing. Selection settings are carried by both item and video
 * properties, either created per item by default or passed in to be shared. Only label can change
 * afterwards, so new resource values need new instances.
 */
package com.zoho.quartz.editor.ui.timeline

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.Size
import androidx.core.content.ContextCompat
import com.zoho.quartz.R
import com.zoho.quartz.util.QuartzUtil

/**
 * Returns pixels as a Float; callers truncate with toInt wherever an Int is needed.
 */
private fun Context.dimen(id: Int) = resources.getDimension(id)

/**
 * Resolves a colour resource through ContextCompat to an ARGB Int.
 */
private fun Context.colorOf(id: Int) = ContextCompat.getColor(this, id)

/** Look of the timeline view itself: the centre playhead line and the vertical padding. */
class TimelineViewProperties(context: Context) {
    // Truncated toward zero, so 12.75 px becomes 12.
    val scrollVerticalPadding: Int = context.dimen(R.dimen.editor_timeline_track_container_vertical_padding).toInt()
    val indicatorWidth: Float = QuartzUtil.dpToPxFloat(2f, context)
    val indicatorColor: Int = context.colorOf(R.color.editor_timeline_position_indicator_color)
}

/** Look of a selected item: outline, trim handles and the grip line on each handle. */
class TimelineMediaItemSelectionUiProperties(
    context: Context,
    trimHandleSize: Size = Size(
        context.dimen(R.dimen.editor_timeline_drag_handle_width).toInt(),
        context.dimen(R.dimen.editor_timeline_drag_handle_height).toInt()
    )
) {
    val highlightStrokeColor: Int = context.colorOf(R.color.editor_timeline_media_item_selection_color)
    val highlightStrokeWidth: Float = context.dimen(R.dimen.editor_timeline_selection_stroke_width)
    val cornerRadiusPx: Float = context.dimen(R.dimen.editor_timeline_media_item_selection_corner_radius)
    val handleColor: Int = context.colorOf(R.color.editor_timeline_drag_handle_color)
    /**
     * Defaults to the handle width and height dimensions, truncated to whole pixels; callers may
     * pass another size.
     */
    val handleSize: Size = trimHandleSize
    val handleCornerRadius: Float = context.dimen(R.dimen.editor_timeline_drag_handle_radius)
    val dragLineColor: Int = context.colorOf(R.color.editor_timeline_drag_handle_line_color)
    val dragLineSize: Size = Size(
        context.dimen(R.dimen.editor_timeline_drag_line_width).toInt(),
        context.dimen(R.dimen.editor_timeline_drag_line_height).toInt()
    )
}

/**
 * Look of one timeline item: body colour, a centred icon (or else the label), optional side stroke.
 * trailingIcon has no place in the drawing and is accepted only for callers' symmetry.
 */
class TimelineMediaItemUiProperties(
    context: Context,
    var label: String? = null,
    mediaItemBackgroundColor: Int,
    leadingIcon: Drawable? = null,
    @Suppress("UNUSED_PARAMETER") trailingIcon: Drawable? = null,
    strokeWidth: Float = 0f,
    val iconSuffix: String? = null,
    val selectionUiProperties: TimelineMediaItemSelectionUiProperties = TimelineMediaItemSelectionUiProperties(context)
) {
    val color: Int = mediaItemBackgroundColor
    /** Mutated, because the renderer tints it. */
    val icon: Drawable? = leadingIcon?.mutate()
    val labelTextSize: Float = context.dimen(R.dimen.editor_timeline_media_item_text_size)
    val labelTextColor: Int = context.colorOf(R.color.editor_timeline_media_item_text_color)
    val cornerRadiusPx: Float = context.dimen(R.dimen.editor_timeline_track_corner_radius)
    /**
     * A fixed 20 dp converted to pixels, not taken from a dimension resource.
     */
    val iconSize: Int = QuartzUtil.dpToPx(20, context)
    val iconHorizontalMargin: Int = context.dimen(R.dimen.editor_timeline_media_item_label_margin).toInt()
    val suffixTextSize: Float = context.dimen(R.dimen.editor_timeline_media_item_suffix_text_size)
    val suffixTextColor: Int = context.colorOf(R.color.editor_timeline_media_item_suffix_text_color)
    val suffixXOffset: Int = QuartzUtil.dpToPx(4, context)
    val minPadding: Int = QuartzUtil.dpToPx(4, context)
    val defaultStrokeWidth: Float = strokeWidth
    val defaultStrokeColor: Int = context.colorOf(R.color.editor_timeline_media_item_outline_color)
}

/** Look of the video item: thumbnails, with the trimmed-out parts dimmed. */
class TimelineVideoItemUiProperties(
    context: Context,
    val selectionUiProperties: TimelineMediaItemSelectionUiProperties
) {
    /**
     * Painted by TimelineVideoTrackRenderer over the strips to the left and right of
     * trimmableBounds.
     */
    val trimOverlayColor: Int = context.colorOf(R.color.editor_trim_overlay_color)
    /**
     * Fills a thumbnail slot while the VideoFrameProvider has no frame ready for it.
     */
    val placeholderColor: Int = context.colorOf(R.color.editor_timeline_media_item_color)
}

/** Look of a track's background. */
class TimelineTrackUiProperties(context: Context) {
    val backgroundColor: Int = context.colorOf(R.color.editor_timeline_overlay_layer_background_color)
    /**
     * Uses the same resource as an item's body radius, so tracks and items are rounded alike.
     */
    val cornerRadiusPx: Float = context.dimen(R.dimen.editor_timeline_track_corner_radius)
}
