/*
 * Runs the editor's bottom toolbar, a ViewFlipper whose first child is the main toolbar and whose
 * later children are secondary pages pushed on top of it. The main toolbar buttons start tools
 * through the helper. They also open option lists, built by showOptionsLayout, for masks, shapes,
 * text and audio. Selecting an overlay widget opens a page of its properties, and some properties
 * open a tooltip popup with a color grid, a single-choice list or a slider. Property edits change
 * the overlay in place, redraw the widget and record an event with the old and new values in the
 * EventTracker. A back callback is registered while any secondary page is shown.
 */
package com.zoho.quartz.editor.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.os.Build
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.widget.SeekBar
import android.widget.TextView
import android.widget.ViewFlipper

import androidx.activity.OnBackPressedCallback
import androidx.activity.OnBackPressedDispatcher
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zoho.quartz.R
import com.zoho.quartz.editor.model.ArrowOverlay
import com.zoho.quartz.editor.model.LineShape
import com.zoho.quartz.editor.model.MaskOverlay
import com.zoho.quartz.editor.model.OvalOverlay
import com.zoho.quartz.editor.model.RectShape
import com.zoho.quartz.editor.model.RectangleOverlay
import com.zoho.quartz.editor.model.ShapeOverlay
import com.zoho.quartz.editor.model.Stroke
import com.zoho.quartz.editor.model.TextOverlay
import com.zoho.quartz.editor.model.TextStyle
import com.zoho.quartz.editor.ui.events.EventTracker
import com.zoho.quartz.editor.ui.overlay.OverlayWidget
import com.zoho.quartz.editor.ui.overlay.TextOverlayWidget
import com.zoho.quartz.extensions.isDarkMode
import com.zoho.quartz.util.QuartzUtil
import com.zoho.quartz.util.tooltip.Tooltip

/**
 * The constructor wires the main toolbar right away through init, so the container must already
 * hold the views with the button ids looked up in prepareMainToolbar.
 */
internal class EditorToolbarManager(
    private val context: Context,
    private val container: ViewFlipper,
    private val onBackPressedDispatcher: OnBackPressedDispatcher,
    private val fragmentManager: FragmentManager,
    internal val helper: EditorToolbarHelper,
    private val eventTracker: EventTracker
) {
    /**
     * Factor 1 gives DecelerateInterpolator its standard deceleration curve; all four slide
     * animations share it.
     */
    private val decelerateFactor = 1f
    /**
     * The animations are lazy, so they are loaded on first navigation and then reused by every
     * push and pop of a page.
     */
    private val slideInTopAnimation by lazy {
        AnimationUtils.loadAnimation(context, R.anim.qz_view_slide_in_from_top).apply {
            interpolator = DecelerateInterpolator(decelerateFactor)
        }
    }

    private val slideInBottomAnimation by lazy {
        AnimationUtils.loadAnimation(context, R.anim.qz_view_slide_in_from_bottom).apply {
            interpolator = DecelerateInterpolator(decelerateFactor)
        }
    }

    private val slideOutTopAnimation by lazy {
        AnimationUtils.loadAnimation(context, R.anim.qz_view_slide_out_to_top).apply {
            interpolator = DecelerateInterpolator(decelerateFactor)
        }
    }

    private val slideOutBottomAnimation by lazy {
        AnimationUtils.loadAnimation(context, R.anim.qz_view_slide_out_to_bottom).apply {
            interpolator = DecelerateInterpolator(decelerateFactor)
        }
    }

    /**
     * The callback is created enabled but is only added to the dispatcher in navigateToNextPage,
     * and navigateBack removes it once only the main toolbar is left, so back presses reach other
     * handlers while no secondary page is shown.
     */
    private val onBackPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            navigateBack()
        }
    }

    /**
     * Holds the views of one secondary page. showOptionsLayout stores the holder as the layout's
     * tag so a later call can get it back from the displayed child and reuse its views.
     */
    class SecondaryToolbarHolder(val layout: View) {
        val backButton: View = layout.findViewById(R.id.down_arrow)
        /**
         * Options scroll in one horizontal row, in list order.
         */
        val recyclerView: RecyclerView = layout.findViewById<RecyclerView>(R.id.recycler_view).apply {
            this.layoutManager = LinearLayoutManager(layout.context, RecyclerView.HORIZONTAL, false)
        }
        val errorTextView: TextView = layout.findViewById(R.id.error_text_view)
    }

    /**
     * Runs after all property initializers above, so the lazy animations and the back callback
     * exist before any listener can fire.
     */
    init {
        prepareMainToolbar()
    }

    private fun prepareMainToolbar() {
        // outlineAmbientShadowColor exists only from API 28 (P); older devices keep the default
        // shadow color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            container.outlineAmbientShadowColor =
                ContextCompat.getColor(context, R.color.editor_footer_bar_shadow_color)
        }
        container.findViewById<View>(R.id.cut_button).setOnClickListener {
            helper.onVideoCutToolSelected()
        }
        container.findViewById<View>(R.id.mask_button).setOnClickListener {
            // Each mask option carries its MaskType as tag, so the click handler reads the type
            // from the tapped option and does not rely on its position.
            val maskOptions = mutableListOf<Option>().apply {
                add(
                    DefaultOption(
                        context.getString(R.string.qz_label_block),
                        ContextCompat.getDrawable(context, R.drawable.qz_block_rectangle),
                        MaskOverlay.MaskType.BLOCK
                    )
                )
                add(
                    DefaultOption(
                        context.getString(R.string.qz_label_blur),
                        ContextCompat.getDrawable(context, R.drawable.qz_blur),
                        MaskOverlay.MaskType.BLUR
                    )
                )
            }
            showOptionsLayout(
                options = maskOptions,
                object : RecyclerViewItemClickListener<OptionsRecyclerViewAdapter> {
                    override fun onItemClicked(
                        adapter: OptionsRecyclerViewAdapter,
                        holder: RecyclerView.ViewHolder,
                        position: Int
                    ) {
                        (maskOptions.getOrNull(position)?.tag as? MaskOverlay.MaskType)?.let {
                            onMaskTypeSelected(it)
                        }
                    }
                }
            )
        }
        container.findViewById<View>(R.id.shapes_button).setOnClickListener {
            showOptionsLayout(
                options = mutableListOf<Option>().apply {
                    add(
                        DefaultOption(
                            context.getString(R.string.qz_label_rectangle),
                            ContextCompat.getDrawable(context, R.drawable.qz_rectangle)
                        )
                    )
                    add(
                        DefaultOption(
                            context.getString(R.string.qz_label_oval),
                            ContextCompat.getDrawable(context, R.drawable.qz_circle)
                        )
                    )
                    add(
                        DefaultOption(
                            context.getString(R.string.qz_label_arrow),
                            ContextCompat.getDrawable(context, R.drawable.qz_shape_arrow)
                        )
                    )
                },
                object : RecyclerViewItemClickListener<OptionsRecyclerViewAdapter> {
                    override fun onItemClicked(
                        adapter: OptionsRecyclerViewAdapter,
                        holder: RecyclerView.ViewHolder,
                        position: Int
                    ) {
                        // Every new shape starts as a 160dp square centered in the overlay
                        // container.
                        val rect = getCenteredRectForOverlay(
                            QuartzUtil.dpToPx(160, context),
                            QuartzUtil.dpToPx(160, context)
                        )
                        // New shapes get a solid stroke of width 4 in the theme default color.
                        val stroke = Stroke(overlayDefaultColor, Stroke.Type.SOLID, 4)
                        helper.onOverlayToolSelected(
                            when (position) {
                                0 -> RectangleOverlay(RectShape(rect), stroke)
                                1 -> OvalOverlay(RectShape(rect), stroke)
                                // The arrow runs across the square's vertical middle, from left
                                // edge to right edge. For a square with left 340, top 240, right
                                // 660, bottom 560 it goes from (340, 400) to (660, 400).
                                2 -> ArrowOverlay(
                                    LineShape(
                                        start = PointF(rect.left, rect.top + rect.height() / 2),
                                        end = PointF(rect.right, rect.top + rect.height() / 2)
                                    ),
                                    stroke
                                )

                                else -> throw IllegalStateException()
                            }
                        )
                    }
                }
            )
        }
        // Creates an empty text overlay with size 28, regular style and an empty rect, then opens
        // the text input sheet; NewTextOverlayListener receives both the overlay and this
        // listener.
        container.findViewById<View>(R.id.text_button).setOnClickListener {
            TextOverlay(
                "", TextStyle(overlayDefaultColor, 28, TextStyle.FontStyle.REGULAR), RectShape(RectF())
            ).let {
                TextInputBottomSheet.getInstance(
                    it,
                    helper.currentOverlayScaleFactor,
                    helper.getOverlayContainerBounds(true).width(),
                    NewTextOverlayListener(it, this)
                ).show(fragmentManager, null)
            }
        }
        container.findViewById<View>(R.id.audio_button).setOnClickListener {
            helper.onAudioRecordToolSelected()
        }
    }

    /**
     * Shows the shared quartzColors palette as a 5-column grid in a tooltip anchored on the tapped
     * item, with selectedColor marked. A tap closes the tooltip and passes on the color at that
     * index.
     */
    private fun showColorSelectionLayout(
        anchor: View,
        selectedColor: Int,
        colorSelected: (color: Int) -> Unit
    ) {
        // The same quartzColors list backs both the adapter and the click lookup, so a clicked
        // position maps straight to its color.
        val adapter = ColorsAdapter(context, quartzColors)
        adapter.setSelectedColor(selectedColor)
        val layout = RecyclerView(context).apply {
            QuartzUtil.dpToPx(8, context).let {
                setPadding(it, it, it, it)
            }
            layoutManager = GridLayoutManager(context, 5)
            this.adapter = adapter
        }
        val tooltip = showTooltip(layout, anchor)
        adapter.setOnItemClickListener(object : RecyclerViewItemClickListener<ColorsAdapter> {
            override fun onItemClicked(
                adapter: ColorsAdapter,
                holder: RecyclerView.ViewHolder,
                position: Int
            ) {
                tooltip.dismiss()
                colorSelected(quartzColors[position])
            }
        })
    }

    /**
     * Gravity.apply with CENTER places a width×height rect centered in the container bounds. For
     * bounds (0, 0, 1000, 800) and 320×320 px it gives (340, 240, 660, 560), which is then
     * returned as a RectF.
     */
    private fun getCenteredRectForOverlay(width: Int, height: Int) =
        Rect().let {
            Gravity.apply(
                Gravity.CENTER,
                width,
                height,
                helper.getOverlayContainerBounds(false),
                it
            )
            RectF(it)
        }

    /**
     * Adds a centered 160dp mask of the chosen type: BLUR masks take the blur color resource,
     * BLOCK masks start black.
     */
    private fun onMaskTypeSelected(maskType: MaskOverlay.MaskType) {
        helper.onOverlayToolSelected(
            MaskOverlay(
                maskType,
                RectShape(
                    getCenteredRectForOverlay(
                        QuartzUtil.dpToPx(160, context),
                        QuartzUtil.dpToPx(160, context)
                    )
                ),
                if (maskType == MaskOverlay.MaskType.BLUR) {
                    ContextCompat.getColor(context, R.color.editor_blur_mask_overlay_color)
                } else {
                    Color.BLACK
                }
            )
        )

    }

    /**
     * Inflated with the container as parent for layout params but not attached; callers decide
     * where the page goes in the flipper.
     */
    private fun createSecondaryToolbarLayout() =
        SecondaryToolbarHolder(
            LayoutInflater.from(context).inflate(
                R.layout.qz_editor_toolbar_secondary_layout,
                container,
                false
            )
        )

    /**
     * Convenience overload that uses the standard no-properties message as the text shown when
     * options is null or empty.
     */
    private fun showOptionsLayout(
        options: List<Option>?,
        itemClickListener: RecyclerViewItemClickListener<OptionsRecyclerViewAdapter>?,
        reuseExistingLayout: Boolean = true
    ) {
        showOptionsLayout(
            options,
            itemClickListener,
            context.getString(R.string.qz_no_properties_message),
            reuseExistingLayout
        )
    }

    /**
     * Passing null options leads to the error text branch, showing the no-properties message with
     * no list.
     */
    private fun showNoPropertiesLayout() {
        showOptionsLayout(null, null)
    }

    /**
     * Fills a secondary page with options, or with errorMessage when there are none. With
     * reuseExistingLayout and a secondary page already shown, it replaces that page's content
     * without animation. Otherwise it builds a new page and pushes it.
     */
    private fun showOptionsLayout(
        options: List<Option>?,
        itemClickListener: RecyclerViewItemClickListener<OptionsRecyclerViewAdapter>?,
        errorMessage: String,
        reuseExistingLayout: Boolean
    ) {
        // Stays true only when a new page must be pushed; the reuse branch clears it.
        var navigateToNextPage = true
        // When a secondary page is already shown, replace its content in place instead of pushing a new page
        var layoutHolder = if (reuseExistingLayout && container.childCount > 1) {
            navigateToNextPage = false
            val currentIndex = container.displayedChild
            (container.getChildAt(currentIndex).tag as? SecondaryToolbarHolder) ?: createSecondaryToolbarLayout().also {
                container.addView(it.layout, currentIndex)
                container.removeViewAt(currentIndex + 1)
            }
        } else {
            null
        }
        if (layoutHolder == null) {
            // Reached when reuse is off or only the main toolbar is present; this page gets pushed
            // below.
            layoutHolder = createSecondaryToolbarLayout()
        }
        // The tag lets later calls find this holder again from the displayed child.
        layoutHolder.layout.tag = layoutHolder
        // The listener is set again on every call, since a reused holder may come from an earlier
        // call.
        layoutHolder.backButton.setOnClickListener {
            navigateBack()
        }
        // Null and empty lists both show the error text and hide the list.
        if (options.isNullOrEmpty()) {
            layoutHolder.errorTextView.text = errorMessage
            layoutHolder.errorTextView.visibility = View.VISIBLE
            layoutHolder.recyclerView.visibility = View.GONE
        } else {
            val adapter = layoutHolder.recyclerView.adapter
            // An existing adapter gets the new options and listener, so a reused page keeps its
            // RecyclerView adapter instead of getting a new one.
            if (adapter is OptionsRecyclerViewAdapter) {
                adapter.setOptions(options)
                adapter.setOnItemClickListener(itemClickListener)
            } else {
                layoutHolder.recyclerView.adapter = OptionsRecyclerViewAdapter(context, options).apply {
                    setOnItemClickListener(itemClickListener)
                }
            }
            layoutHolder.recyclerView.visibility = View.VISIBLE
            layoutHolder.errorTextView.visibility = View.GONE
        }
        if (navigateToNextPage) {
            navigateToNextPage(layoutHolder.layout)
        }
    }

    /**
     * Appends the page as the last child and slides it in from the bottom while the current page
     * slides out to the top, then starts catching back presses.
     */
    private fun navigateToNextPage(layout: View) {
        container.addView(layout)
        container.inAnimation = slideInBottomAnimation
        container.outAnimation = slideOutTopAnimation
        container.showNext()
        onBackPressedDispatcher.addCallback(onBackPressedCallback)
    }

    /**
     * Pops the last page with the reverse slide. Once only the main toolbar is left it tells the
     * helper, unless isOnlyPropertiesLayoutRemoved is set, and stops catching back presses. With
     * only the main toolbar it does nothing.
     */
    private fun navigateBack(isOnlyPropertiesLayoutRemoved: Boolean = false) {
        if (container.childCount > 1) {
            // The last child is taken before showPrevious so it can be removed once the flipper
            // has moved to the page under it.
            val layout = container.getChildAt(container.childCount - 1)
            container.inAnimation = slideInTopAnimation
            container.outAnimation = slideOutBottomAnimation
            container.showPrevious()
            container.removeView(layout)
            if(container.childCount == 1) {
                if(!isOnlyPropertiesLayoutRemoved) {
                    helper.onNavigatedBackToMainToolbar()
                }
                onBackPressedCallback.remove()
            }
        }
    }

    /**
     * Opens the property page for the overlay's type; overlays of any other type open no page.
     */
    fun onOverlayWidgetSelected(overlayWidget: OverlayWidget) {
        when(val overlay = overlayWidget.overlay) {
            is MaskOverlay -> {
                showMaskOverlayProperties(overlayWidget, overlay)
            }
            is ShapeOverlay -> {
                showShapeOverlayProperties(overlayWidget, overlay)
            }
            is TextOverlay -> {
                showTextOverlayProperties(overlayWidget, overlay)
            }
        }
    }

    /**
     * BLOCK masks get one color option and BLUR masks get the no-properties message. Both go
     * through showOptionsLayout, so they replace a secondary page already shown instead of
     * stacking.
     */
    private fun showMaskOverlayProperties(widget: OverlayWidget, overlay: MaskOverlay) {
        when(overlay.type) {
            MaskOverlay.MaskType.BLOCK -> {
                // The same ColorOption instance is given to the callback so the swatch shown in
                // the list can be updated after a new color is picked.
                val colorOption = ColorOption(context.getString(R.string.qz_label_color), overlay.color)
                showOptionsLayout(
                    listOf(colorOption),
                    object : RecyclerViewItemClickListener<OptionsRecyclerViewAdapter> {
                        override fun onItemClicked(
                            adapter: OptionsRecyclerViewAdapter,
                            holder: RecyclerView.ViewHolder,
                            position: Int
                        ) {
                            when(position) {
                                0 -> {
                                    showColorSelectionLayout(
                                        holder.itemView,
                                        overlay.color,
                                        MaskColorSelectedCallback(
                                            overlay, colorOption, adapter, this@EditorToolbarManager, widget
                                        )
                                    )
                                }
                            }
                        }
                    }
                )
            }
            MaskOverlay.MaskType.BLUR -> {
                showNoPropertiesLayout()
            }
            else -> {}
        }
    }

    /**
     * Redraws the widget and records the color change with old and new values; internal, and
     * MaskColorSelectedCallback is given this manager.
     */
    internal fun onMaskOverlayColorChanged(widget: OverlayWidget, overlay: MaskOverlay, newColor: Int, oldColor: Int) {
        widget.invalidate()
        eventTracker.addEvent(
            MaskOverlayColorChangedEvent(
                overlay,
                oldColor,
                widget,
                newColor
            )
        )
    }

    /**
     * Options carry tags 2010 color, 2011 border style and 2012 width because arrows leave out the
     * border style option, so positions shift and only the tags identify an option. An arrow's
     * list is color then width; other shapes get all three.
     */
    private fun showShapeOverlayProperties(widget: OverlayWidget, overlay: ShapeOverlay) {
        val options = mutableListOf<Option>().apply {
            add(ColorOption(context.getString(R.string.qz_label_color), overlay.stroke.strokeColor, 2010))
            val isArrow = overlay is ArrowOverlay
            if (!isArrow) {
                add(DefaultOption(context.getString(R.string.qz_label_border_style), ContextCompat.getDrawable(context, R.drawable.qz_border_style), 2011))
            }
            add(DefaultOption(if(isArrow) {
                    context.getString(R.string.qz_label_width)
                } else {
                    context.getString(R.string.qz_label_border_width)
                }, ContextCompat.getDrawable(context, R.drawable.qz_line_weight), 2012))
        }
        showOptionsLayout(
            options,
            object : RecyclerViewItemClickListener<OptionsRecyclerViewAdapter> {
                @SuppressLint("NotifyDataSetChanged")
                override fun onItemClicked(
                    adapter: OptionsRecyclerViewAdapter,
                    holder: RecyclerView.ViewHolder,
                    position: Int
                ) {
                    // Captured at tap time, before any edit, so the recorded event holds the
                    // stroke as it was when the property was opened.
                    val oldStroke = overlay.stroke.copy()
                    when (options[position].tag) {
                        2010 -> {
                            showColorSelectionLayout(
                                holder.itemView,
                                overlay.stroke.strokeColor
                            ) { color ->
                                (options[position] as ColorOption).color = color
                                adapter.notifyDataSetChanged()
                                overlay.stroke.strokeColor = color
                                onStrokePropertyChanged(
                                    widget,
                                    overlay,
                                    overlay.stroke.copy(),
                                    oldStroke
                                )
                            }
                        }

                        2011 -> {
                            // The selected row is the stroke type's ordinal, so the order of these
                            // labels must match the order of Stroke.Type.
                            showSingleChoiceLayout(
                                holder.itemView,
                                arrayListOf(
                                    context.getString(R.string.qz_stroke_type_solid),
                                    context.getString(R.string.qz_stroke_type_dashed)
                                ),
                                overlay.stroke.type.ordinal,
                                ShapeStrokeTypeCallback(
                                    overlay, this@EditorToolbarManager, widget, oldStroke
                                )
                            )
                        }

                        2012 -> {
                            // Stroke width slider runs from 1 to 6 and is titled with the option's
                            // own label, which says width for arrows and border width for other
                            // shapes.
                            showSliderPropertyLayout(
                                holder.itemView,
                                overlay.stroke.strokeWidthDp,
                                1,
                                6,
                                (options[position] as DefaultOption).label,
                                context.getString(R.string.qz_text_size_suffix),
                                StrokeWidthChangedCallback(overlay, widget),
                                StrokeWidthCompletedCallback(
                                    this@EditorToolbarManager, widget, overlay, oldStroke
                                )
                            )
                        }
                    }
                }
            }
        )
    }

    /**
     * Redraws the widget and records a stroke change as an event; internal, and the stroke
     * callbacks built above are given this manager.
     */
    internal fun onStrokePropertyChanged(widget: OverlayWidget, overlay: ShapeOverlay, newStroke: Stroke, oldStroke: Stroke) {
        widget.invalidate()
        eventTracker.addEvent(
            StrokePropertyChangedEvent(
                overlay,
                oldStroke,
                widget,
                newStroke
            )
        )
    }

    /**
     * Text options are fixed and always in the same order, so the handler below picks by position:
     * 0 color, 1 size, 2 font style, 3 background.
     */
    private fun showTextOverlayProperties(widget: OverlayWidget, overlay: TextOverlay) {
        val options = mutableListOf<Option>().apply {
            add(ColorOption(context.getString(R.string.qz_label_color), overlay.textStyle.textColor))
            add(DefaultOption(context.getString(R.string.qz_label_text_size), ContextCompat.getDrawable(context, R.drawable.qz_format_size)))
            add(DefaultOption(context.getString(R.string.qz_label_text_style), ContextCompat.getDrawable(context, R.drawable.qz_text_format)))
            add(DefaultOption(context.getString(R.string.qz_label_background), ContextCompat.getDrawable(context, R.drawable.qz_format_ink_highlighter)))
        }
        showOptionsLayout(
            options,
            object : RecyclerViewItemClickListener<OptionsRecyclerViewAdapter> {
                @SuppressLint("NotifyDataSetChanged")
                override fun onItemClicked(
                    adapter: OptionsRecyclerViewAdapter,
                    holder: RecyclerView.ViewHolder,
                    position: Int
                ) {
                    // Snapshot taken before any change, used as the old value for whichever
                    // property is edited.
                    val oldTextStyle = overlay.textStyle.copy()
                    when (position) {
                        0 -> {
                            showColorSelectionLayout(
                                holder.itemView,
                                overlay.textStyle.textColor
                            ) { color ->
                                (options[position] as ColorOption).color = color
                                adapter.notifyDataSetChanged()
                                overlay.textStyle.textColor = color
                                onTextStylePropertyChanged(
                                    widget,
                                    overlay,
                                    overlay.textStyle.copy(),
                                    oldTextStyle
                                )
                            }
                        }

                        1 -> {
                            // Text size slider runs from 12 to 40. Starting from 28 the seek bar
                            // gets max 28 and progress 16.
                            showSliderPropertyLayout(
                                holder.itemView,
                                overlay.textStyle.textSizeDp,
                                12,
                                40,
                                context.getString(R.string.qz_label_text_size),
                                context.getString(R.string.qz_text_size_suffix),
                                TextSizeChangedCallback(overlay, widget),
                                TextSizeCompletedCallback(
                                    this@EditorToolbarManager, widget, overlay, oldTextStyle
                                )
                            )
                        }

                        2 -> {
                            showSingleChoiceLayout(
                                holder.itemView,
                                arrayListOf(
                                    context.getString(R.string.qz_font_style_regular),
                                    context.getString(R.string.qz_font_style_bold),
                                    context.getString(R.string.qz_font_style_italic),
                                    context.getString(R.string.qz_font_style_bold_italic)
                                ),
                                overlay.textStyle.fontStyle.ordinal,
                                TextFontStyleSelectedCallback(
                                    overlay, this@EditorToolbarManager, widget, oldTextStyle
                                )
                            )
                        }

                        3 -> {
                            showSliderPropertyLayout(
                                holder.itemView,
                                (overlay.textStyle.fillAlpha * 100 / 255f).toInt(),
                                0,
                                100,
                                context.getString(R.string.qz_label_opacity),
                                "%",
                                TextFillAlphaChangedCallback(overlay, widget),
                                TextFillAlphaCompletedCallback(
                                    this@EditorToolbarManager, widget, overlay, oldTextStyle
                                )
                            )
                        }
                    }
                }
            }
        )
    }

    /**
     * Hides the widget while the text sheet is open so only the text being edited is seen. An
     * empty result deletes the widget; any other text updates it and is recorded with the old
     * text.
     */
    fun startOverlayTextEdit(overlayWidget: TextOverlayWidget) {
        val textOverlay = overlayWidget.overlay as TextOverlay
        overlayWidget.isHidden = true
        overlayWidget.invalidate()
        // Captured before the sheet can change textOverlay.text, so the event keeps the text as it
        // was.
        val oldText = textOverlay.text
        TextInputBottomSheet.getInstance(
            textOverlay,
            helper.currentOverlayScaleFactor,
            helper.getOverlayContainerBounds(true).width(),
            object : TextInputBottomSheet.TextInputListener {
                override fun onTextValueUpdated(text: String) {
                    if (text.isEmpty()) {
                        helper.deleteOverlayWidget(overlayWidget)
                    } else {
                        textOverlay.text = text
                        onTextPropertyChanged(overlayWidget, textOverlay, text, oldText)
                    }
                }

                override fun onDismiss() {
                    // A null parent means the widget was removed, for example by an empty result,
                    // so it is left hidden.
                    if (overlayWidget.parent != null) {
                        overlayWidget.isHidden = false
                        overlayWidget.invalidate()
                    }
                }
            }).show(fragmentManager, null)
    }

    /**
     * Also tells the helper the label changed, on top of the redraw and the event; the event
     * receives this manager as well.
     */
    private fun onTextPropertyChanged(
        widget: OverlayWidget,
        overlay: TextOverlay,
        newText: String,
        oldText: String
    ) {
        widget.invalidate()
        helper.onTextOverlayLabelChanged(widget)
        eventTracker.addEvent(
            TextPropertyChangedEvent(overlay, oldText, widget, this, newText)
        )
    }

    /**
     * Redraws the widget and records a text style change; internal, and the text style callbacks
     * built above are given this manager.
     */
    internal fun onTextStylePropertyChanged(widget: OverlayWidget, overlay: TextOverlay, newTextStyle: TextStyle, oldTextStyle: TextStyle) {
        widget.invalidate()
        eventTracker.addEvent(
            TextStylePropertyChangedEvent(
                overlay, oldTextStyle, widget, newTextStyle
            )
        )
    }

    /**
     * Returns to the main toolbar from any depth; isOnlyPropertiesLayoutRemoved is passed to
     * navigateBack to decide whether the helper is told.
     */
    fun navigateToMainToolbar(isOnlyPropertiesLayoutRemoved: Boolean) {
        // Nothing to do when only the main toolbar is present.
        if (container.childCount <= 1) {
            return
        }
        // Drop the intermediate pages so that only the main toolbar stays behind the current page
        if (container.childCount > 2) {
            for (i in 1..container.childCount - 2) {
                container.removeViewAt(i)
            }
        }
        // The last pop runs the normal back path, so the animation, the helper notice and the
        // removal of the back callback all happen there.
        navigateBack(isOnlyPropertiesLayoutRemoved)
    }

    /**
     * Shows options as a vertical list in a tooltip at least 150dp wide, with selectedIndex
     * marked. Any tap closes it, but onSelected runs only when the tapped row differs from
     * selectedIndex.
     */
    private fun showSingleChoiceLayout(
        anchor: View,
        options: List<String>,
        selectedIndex: Int,
        onSelected: (Int) -> Unit
    ) {
        val adapter = SingleChoiceRecyclerAdapter(context, options)
        adapter.setSelectedPosition(selectedIndex)
        val layout = RecyclerView(context).apply {
            QuartzUtil.dpToPx(10, context).let {
                setPadding(0, it, 0, it)
            }
            layoutManager = LinearLayoutManager(context)
            this.adapter = adapter
            minimumWidth = QuartzUtil.dpToPx(150, context)
            // With clipToPadding off, rows scroll through the 10dp top and bottom padding instead
            // of being clipped at it.
            clipToPadding = false
        }
        val tooltip = showTooltip(layout, anchor)
        adapter.setOnItemClickListener(object : RecyclerViewItemClickListener<SingleChoiceRecyclerAdapter> {
            override fun onItemClicked(
                adapter: SingleChoiceRecyclerAdapter,
                holder: RecyclerView.ViewHolder,
                position: Int
            ) {
                tooltip.dismiss()
                if (selectedIndex != position) {
                    onSelected(position)
                }
            }
        })
    }

    /**
     * Shows a titled slider in a tooltip for values from minValue to maxValue. Each move reports
     * the new value, and lifting the finger closes the tooltip and calls onCompleted.
     */
    @SuppressLint("SetTextI18n", "InflateParams")
    private fun showSliderPropertyLayout(
        anchor: View,
        currentValue: Int,
        minValue: Int,
        maxValue: Int,
        title: String,
        valueSuffix: String,
        onValueChanged: (Int) -> Unit,
        onCompleted: () -> Unit
    ) {
        val layout = LayoutInflater.from(context).inflate(R.layout.qz_property_slider_layout, null)
        val titleTextView = layout.findViewById<TextView>(R.id.title_textview)
        val valueTextView = layout.findViewById<TextView>(R.id.value_textview)
        val seekBar = layout.findViewById<SeekBar>(R.id.seekbar)
        titleTextView.text = title
        valueTextView.text = "$currentValue$valueSuffix"
        // SeekBar counts from 0, so the range is shifted by minValue. For 12..40 the max is 28,
        // and progress 5 means a value of 17.
        seekBar.max = maxValue - minValue
        // Progress is set before the listener is attached, so setting the start value does not
        // report a change.
        seekBar.progress = currentValue - minValue
        val tooltip = showTooltip(layout, anchor)
        seekBar.setOnSeekBarChangeListener(
            object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    // Runs for user and programmatic changes alike, since fromUser is not checked.
                    val value = (minValue + progress)
                    valueTextView.text = "$value$valueSuffix"
                    onValueChanged(value)
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {}

                override fun onStopTrackingTouch(seekBar: SeekBar) {
                    tooltip.dismiss()
                    onCompleted()
                }
            }
        )
    }

    /**
     * Builds and shows a tooltip with the given content, anchored on the anchor view, in the
     * editor tooltip colors. It is returned so callers can dismiss it after a choice.
     */
    private fun showTooltip(content: View, anchor: View) =
        Tooltip.CustomLayoutBuilder(context).apply {
            setLayout(content)
            setTooltipColor(ContextCompat.getColor(context, R.color.editor_action_tooltip_color))
            setShadowColor(ContextCompat.getColor(context, R.color.editor_action_tooltip_shadow_color))
            setElevation(6f)
            setArrowWidth(24f)
            setArrowHeight(14f)
            setArrowRadius(2f)
            setCornerRadius(16f)

            // Background touches are allowed while the tooltip is open.
            setBackgroundTouchable(true)
        }.build().apply {
            show(anchor)
            // The offsets are set after show on the built tooltip, at 5dp horizontal and 4dp
            // vertical.
            setMaxXOffset(QuartzUtil.dpToPx(5, context))
            setYOffset(QuartzUtil.dpToPx(4, context))
        }

    /**
     * Read again on each access, so new overlays follow the current dark mode setting.
     */
    private val overlayDefaultColor: Int
        get() = if (context.isDarkMode()) {
            quartzDarkModeDefaultColor
        } else {
            quartzLightModeDefaultColor
        }
}
