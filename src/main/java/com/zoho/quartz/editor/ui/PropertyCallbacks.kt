package com.zoho.quartz.editor.ui

import com.zoho.quartz.editor.model.MaskOverlay
import com.zoho.quartz.editor.model.ShapeOverlay
import com.zoho.quartz.editor.model.Stroke
import com.zoho.quartz.editor.model.TextOverlay
import com.zoho.quartz.editor.model.TextStyle
import com.zoho.quartz.editor.ui.overlay.OverlayWidget
import kotlin.math.roundToInt

// Callbacks of the overlay properties pages. "Changed" callbacks apply a slider value live;
// "Completed" and selection callbacks record one undoable event through the toolbar manager.

internal class MaskColorSelectedCallback(
    private val overlay: MaskOverlay,
    private val option: ColorOption,
    private val adapter: OptionsRecyclerViewAdapter,
    private val manager: EditorToolbarManager,
    private val widget: OverlayWidget
) : (Int) -> Unit {
    override fun invoke(color: Int) {
        val oldColor = overlay.color
        option.color = color
        adapter.notifyDataSetChanged()
        overlay.color = color
        manager.onMaskOverlayColorChanged(widget, overlay, color, oldColor)
    }
}

/** The index is the position in the Solid/Dashed list, which follows Stroke.Type order. */
internal class ShapeStrokeTypeCallback(
    private val overlay: ShapeOverlay,
    private val manager: EditorToolbarManager,
    private val widget: OverlayWidget,
    private val oldStroke: Stroke
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        overlay.stroke.type = Stroke.Type.values()[index]
        manager.onStrokePropertyChanged(widget, overlay, overlay.stroke.copy(), oldStroke)
    }
}

internal class StrokeWidthChangedCallback(
    private val overlay: ShapeOverlay,
    private val widget: OverlayWidget
) : (Int) -> Unit {
    override fun invoke(widthDp: Int) {
        overlay.stroke.strokeWidthDp = widthDp
        widget.invalidate()
    }
}

internal class StrokeWidthCompletedCallback(
    private val manager: EditorToolbarManager,
    private val widget: OverlayWidget,
    private val overlay: ShapeOverlay,
    private val oldStroke: Stroke
) : () -> Unit {
    override fun invoke() {
        if (overlay.stroke != oldStroke) {
            manager.onStrokePropertyChanged(widget, overlay, overlay.stroke.copy(), oldStroke)
        }
    }
}

internal class TextSizeChangedCallback(
    private val overlay: TextOverlay,
    private val widget: OverlayWidget
) : (Int) -> Unit {
    override fun invoke(sizeDp: Int) {
        overlay.textStyle.textSizeDp = sizeDp
        widget.invalidate()
    }
}

/** Records the finished drag of a text slider (size, fill opacity) as one event. */
internal class TextStyleCompletedCallback(
    private val manager: EditorToolbarManager,
    private val widget: OverlayWidget,
    private val overlay: TextOverlay,
    private val oldTextStyle: TextStyle
) : () -> Unit {
    override fun invoke() {
        if (overlay.textStyle != oldTextStyle) {
            manager.onTextStylePropertyChanged(widget, overlay, overlay.textStyle.copy(), oldTextStyle)
        }
    }
}

internal typealias TextSizeCompletedCallback = TextStyleCompletedCallback
internal typealias TextFillAlphaCompletedCallback = TextStyleCompletedCallback

/** The index is the position in the Regular/Bold/Italic/Bold italic list (FontStyle order). */
internal class TextFontStyleSelectedCallback(
    private val overlay: TextOverlay,
    private val manager: EditorToolbarManager,
    private val widget: OverlayWidget,
    private val oldTextStyle: TextStyle
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        overlay.textStyle.fontStyle = TextStyle.FontStyle.values()[index]
        manager.onTextStylePropertyChanged(widget, overlay, overlay.textStyle.copy(), oldTextStyle)
    }
}

/** Maps the 0..100 % slider onto the 0..255 fill alpha. */
internal class TextFillAlphaChangedCallback(
    private val overlay: TextOverlay,
    private val widget: OverlayWidget
) : (Int) -> Unit {
    override fun invoke(percent: Int) {
        overlay.textStyle.fillAlpha = (percent * 255 / 100f).roundToInt()
        widget.invalidate()
    }
}

/**
 * Adds a newly typed text overlay, centred in the overlay area; an empty text adds nothing.
 */
internal class NewTextOverlayListener(
    private val overlay: TextOverlay,
    private val manager: EditorToolbarManager
) : TextInputBottomSheet.TextInputListener {
    override fun onTextValueUpdated(text: String) {
        if (text.isEmpty()) return
        overlay.text = text
        val container = manager.helper.getOverlayContainerBounds(false)
        overlay.shape.areaBounds.set(
            container.exactCenterX(), container.exactCenterY(),
            container.exactCenterX(), container.exactCenterY()
        )
        manager.helper.onOverlayToolSelected(overlay)
    }

    override fun onDismiss() {}
}
