/*
 * Exercises the editor's overlays under Robolectric on a 360 x 891 dp screen. Masks, shapes and
 * text are added through the toolbar, moved by touch, restyled through pickers, undone and drawn
 * to bitmaps. Each test gets a fresh editor from EditorRecordingFixture, since JUnit creates a new
 * instance per test method. Options are tapped on the toolbar's last page, pickers are read from
 * the latest popup window, and text goes through the open text sheet. Overlays are read back from
 * the edited timeline, where each overlay sits on its own track.
 */
package com.zoho.quartz.editor.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.SeekBar
import android.widget.ViewFlipper
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.zoho.quartz.R
import com.zoho.quartz.editor.model.ArrowOverlay
import com.zoho.quartz.editor.model.MaskOverlay
import com.zoho.quartz.editor.model.OvalOverlay
import com.zoho.quartz.editor.model.Overlay
import com.zoho.quartz.editor.model.OverlayMediaClip
import com.zoho.quartz.editor.model.RectangleOverlay
import com.zoho.quartz.editor.model.ShapeOverlay
import com.zoho.quartz.editor.model.Stroke
import com.zoho.quartz.editor.model.TextOverlay
import com.zoho.quartz.editor.model.TextStyle
import com.zoho.quartz.editor.model.TimelineMediaItem
import com.zoho.quartz.editor.ui.EditorRecordingFixture.idle
import com.zoho.quartz.editor.ui.overlay.OverlayEditorView
import com.zoho.quartz.editor.ui.overlay.OverlayWidget
import com.zoho.quartz.editor.ui.overlay.OverlayWidgetFactory
import com.zoho.quartz.editor.ui.timeline.DefaultTimelineMediaItemRenderer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h891dp")
class OverlayEditingTest {
    /**
     * This is a property initializer, so the editor is opened again for every test method.
     */
    private val editor = EditorRecordingFixture.open()
    private val overlayView: OverlayEditorView = editor.findViewById(R.id.overlay_editor_view)

    /**
     * single() requires exactly one item per overlay track, so a track holding two would fail
     * every test that reads overlays.
     */
    private val overlayItems: List<TimelineMediaItem> get() = editor.editedTimeline.overlayMediaTracks.map { it.mediaItems.single() }
    private val lastOverlay: Overlay get() = (overlayItems.last().mediaClip as OverlayMediaClip).overlay

    /** Taps an option on the toolbar's second page. */
    private fun option(position: Int) {
        // Positions are child indices among the recycler's laid-out views, not adapter positions.
        optionView(position).performClick()
        idle()
    }

    private fun optionView(position: Int): View {
        val toolbar = editor.findViewById<ViewFlipper>(R.id.editor_toolbar_container)
        // The ViewFlipper's last child is the second page, and the children are counted at call
        // time.
        return toolbar.getChildAt(toolbar.childCount - 1).findViewById<RecyclerView>(R.id.recycler_view).getChildAt(position)
    }

    /** The picker the last option opened (a tooltip). */
    private fun picker(): View = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView

    /** Types [text] in the open text sheet and confirms it. */
    private fun typeText(text: String) {
        // The text sheet is taken to be the last fragment added, so any later fragment would break
        // this cast.
        val sheet = editor.supportFragmentManager.fragments.last() as DialogFragment
        sheet.dialog!!.findViewById<EditText>(R.id.text_input_edittext).setText(text)
        sheet.dialog!!.findViewById<View>(R.id.done_button).performClick()
        idle()
    }

    /** A finger drag on the video, in the overlay's (target) coordinates. */
    private fun drag(fromX: Float, fromY: Float, dx: Float, dy: Float) {
        // Multiplying by the scale turns target coordinates into view pixels: with a factor of
        // 0.5, a point at 200 is touched at 100.
        val scale = overlayView.overlayScaleFactor
        fun touch(action: Int, x: Float, y: Float) =
            overlayView.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x * scale, y * scale, 0))
        // The sequence is down, a move halfway, a move to the end, then up. With dx and dy both 0
        // the sequence is a tap.
        touch(MotionEvent.ACTION_DOWN, fromX, fromY)
        touch(MotionEvent.ACTION_MOVE, fromX + dx / 2, fromY + dy / 2)
        touch(MotionEvent.ACTION_MOVE, fromX + dx, fromY + dy)
        touch(MotionEvent.ACTION_UP, fromX + dx, fromY + dy)
        idle()
    }

    @Test
    fun blockMaskIsAddedOnItsTrackForThreeSeconds() {
        editor.click(R.id.mask_button)
        // Option 0 on the mask page is the block mask.
        option(0)
        val mask = lastOverlay as MaskOverlay
        assertEquals(MaskOverlay.MaskType.BLOCK to Color.BLACK, mask.type to mask.color)
        // The mask is added at the playhead (0) and lasts 3000 ms.
        assertEquals(0L..3000L, overlayItems.last().timelinePositionMs.let { it.startTime..it.endTime })
        assertTrue(editor.timelineEditorView.findMediaItemView(overlayItems.last()) != null)
        // The new mask is left selected in the overlay view.
        assertSame(mask, overlayView.selectedWidget!!.overlay)
        // Near the end the 3 s end with the video.
        EditorRecordingFixture.seek(editor, 8500)
        editor.click(R.id.mask_button)
        option(0)
        // From 8500 a 3000 ms mask would end at 11500, past the 10000 ms video, so it is moved
        // back to 7000..10000 and keeps its length.
        assertEquals(7000L..10000L, overlayItems.last().timelinePositionMs.let { it.startTime..it.endTime })
    }

    @Test
    fun eachShapeKindIsAdded() {
        // The shapes page is reopened before each option, and options 0, 1 and 2 give rectangle,
        // oval and arrow in that order.
        for (position in 0..2) {
            editor.click(R.id.shapes_button)
            option(position)
        }
        val shapes = overlayItems.map { (it.mediaClip as OverlayMediaClip).overlay }
        assertEquals(listOf(RectangleOverlay::class, OvalOverlay::class, ArrowOverlay::class), shapes.map { it::class })
        // Every new shape gets the same solid stroke of width 4 in the light-mode default colour.
        shapes.forEach { assertEquals(Stroke(quartzLightModeDefaultColor, Stroke.Type.SOLID, 4), (it as ShapeOverlay).stroke) }
    }

    @Test
    fun typedTextBecomesATextOverlayAndEmptyTextAddsNone() {
        editor.click(R.id.text_button)
        typeText("Hello")
        assertEquals("Hello", (lastOverlay as TextOverlay).text)
        // The timeline item's renderer shows the typed text as its label.
        val label = (editor.timelineEditorView.findMediaItemView(overlayItems.last())!!.renderer as DefaultTimelineMediaItemRenderer).properties.label
        assertEquals("Hello", label)
        editor.click(R.id.text_button)
        typeText("")
        // Confirming an empty sheet adds no track, so the count stays at 1.
        assertEquals(1, overlayItems.size)
    }

    @Test
    fun dragMovesResizesAndKeepsTheRectangleInside() {
        // Moves the rectangle by (40, 20). bounds is the live RectF the overlay keeps, and start
        // is a copy taken before the drag.
        val (start, bounds) = addAndDragShape(0)
        // Undo puts the same RectF back in place, so the live bounds equal start again.
        editor.click(R.id.undo_button)
        assertEquals(start, bounds)
        // A corner drag resizes.
        drag(start.right, start.bottom, 30f, 30f)
        // The top-left corner stays where it is while the bottom-right corner moves 30 along each
        // axis.
        assertEquals(RectF(start.left, start.top, start.right + 30, start.bottom + 30), bounds)
        // Past the edge it stops at the edge.
        drag(bounds.centerX(), bounds.centerY(), 1000f, 0f)
        // The move stops where the right edge meets 360, the video's width. The width stays
        // start's width plus 30, so the shape is not squeezed.
        assertEquals(360f, bounds.right)
        assertEquals(start.width() + 30, bounds.width())
    }

    @Test
    fun colourAndBorderWidthReachTheShapeAndUndo() {
        editor.click(R.id.shapes_button)
        option(0)
        val rectangle = lastOverlay as RectangleOverlay
        // With the rectangle just added, option 0 now opens the colour picker for it, and option 2
        // later opens the border-width slider.
        option(0)
        val swatch = optionView(0).findViewById<View>(R.id.color_view)
        // The flag is cleared so that the later check sees only the redraw caused by the colour
        // change.
        shadowOf(swatch).clearWasInvalidated()
        // The picker's third swatch picks quartzColors[2].
        findRecycler(picker() as ViewGroup).getChildAt(2).performClick()
        idle()
        assertEquals(quartzColors[2], rectangle.stroke.strokeColor)
        assertTrue(shadowOf(swatch).wasInvalidated()) // the option's swatch shows the new colour
        option(2)
        val seekBar = picker().findViewById<SeekBar>(R.id.seekbar)
        // Progress is set and then onStopTrackingTouch is called directly, as a finger lift would.
        // Progress 5 gives a width of 6.
        seekBar.progress = 5
        shadowOf(seekBar).onSeekBarChangeListener.onStopTrackingTouch(seekBar)
        assertEquals(6, rectangle.stroke.strokeWidthDp)
        // Undo reverts the width first and then the colour, most recent edit first.
        editor.click(R.id.undo_button)
        assertEquals(4, rectangle.stroke.strokeWidthDp)
        editor.click(R.id.undo_button)
        assertEquals(quartzLightModeDefaultColor, rectangle.stroke.strokeColor)
    }

    private fun findRecycler(group: ViewGroup): RecyclerView =
        (0 until group.childCount).map { group.getChildAt(it) }.firstNotNullOf { it as? RecyclerView ?: (it as? ViewGroup)?.let(::findRecycler) }

    @Test
    fun emptyingATextOverlayDeletesIt() {
        editor.click(R.id.text_button)
        typeText("Hello")
        // This is a copy, taken before the text is edited.
        val bounds = RectF(lastOverlay.shape.areaBounds)
        // A tap on the selected text opens it for editing.
        drag(bounds.centerX(), bounds.centerY(), 0f, 0f)
        // Emptying an existing text overlay removes its track altogether.
        typeText("")
        assertEquals(0, overlayItems.size)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun rectanglePngHasItsStrokeAtTheBorderAndIsClearInside() {
        editor.click(R.id.shapes_button)
        option(0)
        val bitmap = png(overlayItems.last().mediaClip as OverlayMediaClip)
        // NATIVE graphics mode draws real pixels. Two pixels in from the left edge, at mid-height,
        // fall on the border, while the centre stays transparent.
        assertEquals(quartzLightModeDefaultColor, bitmap.getPixel(2, bitmap.height / 2))
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(bitmap.width / 2, bitmap.height / 2))
    }

    /** Drawn as the submit form draws each overlay into its PNG. */
    private fun png(clip: OverlayMediaClip): Bitmap {
        // The widget needs only a parent that gives it a Context to draw with.
        val widget = OverlayWidgetFactory.getWidget(editor, clip)
        widget.parent = object : OverlayWidget.Parent {
            override val context = editor
        }
        val bounds = clip.overlay.shape.areaBounds
        // The bitmap has the size of the overlay's area bounds, truncated to whole pixels, and the
        // canvas is shifted so the bounds' top-left lands at (0, 0). Bounds from x = 100 to 180,
        // for example, give an 80 px wide bitmap drawn from x = 100 onward.
        val bitmap = Bitmap.createBitmap(bounds.width().toInt(), bounds.height().toInt(), Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply { translate(-bounds.left, -bounds.top); widget.draw(this) }
        return bitmap
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun transparentFillTextPngKeepsItsHighlightTranslucent() {
        editor.click(R.id.text_button)
        typeText("Hello")
        (lastOverlay as TextOverlay).textStyle.fillStyle = TextStyle.FillStyle.TRANSPARENT_FILL
        // The fill style is changed directly on the model after the sheet closes, and the widget
        // is then drawn fresh.
        val bitmap = png(overlayItems.last().mediaClip as OverlayMediaClip)
        // Near the left edge, inside the highlight, the alpha is 0xc0, which is neither clear nor
        // opaque.
        assertEquals(0xc0, Color.alpha(bitmap.getPixel(3, bitmap.height / 2)))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun textFieldHighlightFollowsTheTextWhenResized() {
        editor.click(R.id.text_button)
        // The sheet stays open here, and its field is measured and drawn by hand instead of being
        // confirmed.
        val field = (editor.supportFragmentManager.fragments.last() as DialogFragment).dialog!!.findViewById<EditText>(R.id.text_input_edittext)
        field.setText("Hello there world")
        fun drawn(width: Int): Bitmap {
            // The width is fixed exactly and the height is left unspecified, so the field takes
            // whatever height its text needs at that width.
            field.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED)
            field.layout(0, 0, width, field.measuredHeight)
            // Every draw uses a fresh 600 x 600 bitmap, so the results can be compared with
            // sameAs.
            return Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888).also { field.draw(Canvas(it)) }
        }
        drawn(600)
        // The field is drawn once at 600 px, then again at 200 px after the resize.
        val resized = drawn(200)
        field.setText(field.text.toString()) // an edit rebuilds the highlight
        // The highlight after a plain resize must match, pixel for pixel, the one rebuilt by the
        // edit at the same width.
        assertTrue(drawn(200).sameAs(resized))
    }

    @Test
    fun heldArrowBoundsFollowItsDrag() {
        // Option 2 is the arrow, and the helper's own asserts make up the test.
        addAndDragShape(2)
    }

    /** Adds shape option [index], drags it by (40, 20) from its centre and checks that its held bounds moved along. */
    private fun addAndDragShape(index: Int): Pair<RectF, RectF> {
        editor.click(R.id.shapes_button)
        option(index)
        val bounds = lastOverlay.shape.areaBounds
        val start = RectF(bounds)
        drag(start.centerX(), start.centerY(), 40f, 20f)
        // bounds is still the same object, so the comparison sees the moved values.
        assertEquals(RectF(start).apply { offset(40f, 20f) }, bounds)
        return start to bounds
    }

    @Test
    fun anOpenTextSheetClosesWhenTheEditorIsRecreated() {
        // This test opens a separate editor with its own controller, which recreate needs. The
        // property editor is not used.
        val controller = EditorRecordingFixture.controller(EditorRecordingFixture.timeline())
        controller.get().click(R.id.text_button)
        // recreate destroys the activity and makes a new one, which is read again through
        // controller.get().
        controller.recreate()
        idle()
        assertTrue(controller.get().supportFragmentManager.fragments.none { it is TextInputBottomSheet })
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun boldTextGetsAWiderBox() {
        editor.click(R.id.text_button)
        typeText("Hello bold world")
        // These are the live bounds, so their width can be read both before and after the style
        // change.
        val bounds = lastOverlay.shape.areaBounds
        val regular = bounds.width()
        // Option 2 opens the text-style picker, and its second entry is the bold style this test
        // expects.
        option(2)
        findRecycler(picker() as ViewGroup).getChildAt(1).performClick()
        idle()
        assertTrue(bounds.width() > regular)
    }

    @Test
    fun scrollingUpToAnItemLeavesAMarginAboveIt() {
        // Each new mask is scrolled to, so the first one ends above the visible tracks.
        repeat(6) { editor.click(R.id.mask_button); option(0) }
        val timeline = editor.timelineEditorView
        // Each round moves the looper 100 ms and lets the timeline's scroller take its next step,
        // as a drawn frame would call computeScroll.
        fun settle() = repeat(5) { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); timeline.computeScroll() }
        settle()
        val first = timeline.findMediaItemView(overlayItems.first())!!
        // After six masks the first one sits above the visible tracks. Scrolling to it must leave
        // its top below scrollY, not flush with it.
        timeline.scrollToTimelineMediaItemView(first)
        settle()
        assertTrue(first.bounds.top > timeline.scrollY)
    }
}
