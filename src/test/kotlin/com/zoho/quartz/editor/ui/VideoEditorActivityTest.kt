/*
 * Drives the whole editor through touches and toolbar clicks under Robolectric: playback and
 * scrubbing, trimming the video, retiming and deleting overlays, undo and redo, saving and
 * leaving. Every editor is opened through EditorRecordingFixture and kept in opened, and the
 * @After step tears down those not yet destroyed. Touch helpers take points in the timeline's
 * content coordinates and convert them by the current scroll. Item views come from the timeline
 * view, and milliseconds are turned into pixels by its uiController. Assertions read the same
 * Timeline object the editor was opened with, which the editor changes in place.
 */
package com.zoho.quartz.editor.ui

import android.app.Activity
import android.graphics.PointF
import android.os.Looper
import android.os.Parcel
import android.os.SystemClock
import android.view.*
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.zoho.quartz.R
import com.zoho.quartz.editor.model.*
import com.zoho.quartz.editor.ui.EditorRecordingFixture.idle
import com.zoho.quartz.editor.ui.EditorRecordingFixture.waitFor
import com.zoho.quartz.ui.VideoPlayerActivity
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.*
import java.time.Duration

/** The video editor as the submit form opens it. */
@RunWith(RobolectricTestRunner::class)
class VideoEditorActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val opened = ArrayList<ActivityController<VideoEditorActivity>>()

    @After
    fun close() = opened.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }

    private fun formTimeline(hasAudio: Boolean = true) = EditorRecordingFixture.timeline(hasAudio = hasAudio)
    private fun open(timeline: Timeline) = EditorRecordingFixture.controller(timeline).also { opened += it }.get()

    private fun VideoEditorActivity.enabled(id: Int) = findViewById<View>(id).isEnabled
    private fun VideoEditorActivity.deleteShown() = findViewById<View>(R.id.delete_button).visibility == View.VISIBLE
    /**
     * !! fails the test when the item has no view on the timeline, and several tests use that as
     * the check itself.
     */
    private fun VideoEditorActivity.itemView(item: TimelineMediaItem) = timelineEditorView.findMediaItemView(item)!!
    private fun VideoEditorActivity.pxFor(ms: Long) = timelineEditorView.uiController.getWidthPixelsForDuration(ms)

    /** One touch on the timeline view, at a point in timeline content coordinates. */
    private fun VideoEditorActivity.touch(action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        // Content coordinates minus the scroll give view coordinates: at scrollX 100, a content x
        // of 300 is touched at 200.
        val event = MotionEvent.obtain(now, now, action, x - timelineEditorView.scrollX, y - timelineEditorView.scrollY, 0)
        timelineEditorView.dispatchTouchEvent(event)
        // The event is recycled once it has been dispatched.
        event.recycle()
        idle()
    }

    private fun VideoEditorActivity.drag(from: PointF, dx: Float, longPress: Boolean = false) {
        touch(MotionEvent.ACTION_DOWN, from.x, from.y)
        // Holding for the long-press timeout plus 100 ms before moving turns the drag into a
        // long-press drag.
        if (longPress) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100L))
        touch(MotionEvent.ACTION_MOVE, from.x + dx, from.y)
        touch(MotionEvent.ACTION_UP, from.x + dx, from.y)
    }

    private fun VideoEditorActivity.tap(item: TimelineMediaItem) = itemView(item).bounds.let {
        touch(MotionEvent.ACTION_DOWN, it.centerX(), it.centerY()); touch(MotionEvent.ACTION_UP, it.centerX(), it.centerY())
    }

    private fun VideoEditorActivity.dragMiddle(item: TimelineMediaItem, dx: Float) =
        itemView(item).bounds.let { drag(PointF(it.centerX(), it.centerY()), dx, longPress = true) }

    /** A block mask through the toolbar's mask page; it starts at the playhead. */
    private fun VideoEditorActivity.addMask(timeline: Timeline): TimelineMediaItem {
        click(R.id.mask_button)
        // Once mask_button is clicked, the mask page is the flipper's current view.
        val list = findViewById<ViewFlipper>(R.id.editor_toolbar_container).currentView.findViewById<RecyclerView>(R.id.recycler_view)
        // The list is measured and laid out by hand at 1000 x 200, so its first view holder exists
        // before it is clicked.
        list.measure(0, 0); list.layout(0, 0, 1000, 200)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The new mask is expected on the last overlay track.
        return timeline.overlayMediaTracks.last().mediaItems[0]
    }

    /**
     * Uses the TimeFrame's own text, for example "TimeFrame(0..3000)".
     */
    private fun frame(item: TimelineMediaItem) = item.timelinePositionMs.toString()

    @Test
    fun opensWithVideoAudioAndPlayheadAtStart() {
        val timeline = formTimeline()
        val editor = open(timeline)
        assertTrue(editor.itemView(timeline.videoTrack.mediaItems[0]).isTrimmable)
        // Called only for its !!, which requires the original audio item to have a view.
        editor.itemView(timeline.audioTrack.mediaItems[0])
        assertEquals(0, editor.timelineEditorView.scrollX)
        assertEquals("00:00", editor.findViewById<TextView>(R.id.current_time_text_view).text)
        // Nothing has been edited yet, so done is disabled.
        assertFalse(editor.enabled(R.id.done_button))
        // Without a timeline it just closes.
        assertTrue(Robolectric.buildActivity(VideoEditorActivity::class.java).setup().get().isFinishing)
    }

    @Test
    fun playPauseSeekScrubMuteAndFullScreen() {
        // Silent: nothing renders sound, so playback runs on the test's clock.
        val editor = open(formTimeline(hasAudio = false))
        val player = editor.mediaPlayer!!
        editor.click(R.id.play_pause_button)
        // Waits first for playback to start, then for the timeline to scroll along with the
        // playhead.
        waitFor { player.isPlaying }
        waitFor { editor.timelineEditorView.scrollX > 0 }
        editor.click(R.id.play_pause_button)
        waitFor { !player.isPlaying }
        editor.click(R.id.seek_to_end_button)
        // The player may stop within 50 ms of the 10000 ms end, and the end button is disabled
        // once it gets there.
        waitFor { player.mediaPositionMs >= 9950L && !editor.enabled(R.id.seek_to_end_button) }
        assertEquals(editor.timelineEditorView.uiController.maxScrollX, editor.timelineEditorView.scrollX)
        editor.click(R.id.seek_to_start_button)
        waitFor { player.mediaPositionMs == 0L && !editor.enabled(R.id.seek_to_start_button) }
        assertEquals(0, editor.timelineEditorView.scrollX)
        // Scrubbing 100 px (2.5 s) seeks there.
        editor.touch(MotionEvent.ACTION_DOWN, 200f, 5f)
        editor.touch(MotionEvent.ACTION_MOVE, 100f, 5f)
        editor.timelineEditorView.computeScroll() // the frame it asked for (nothing draws here)
        editor.touch(MotionEvent.ACTION_UP, 200f, 5f)
        // 100 px is 2.5 s here (40 px per second), so the player lands within 100 ms of 2500.
        waitFor { player.mediaPositionMs in 2400L..2600L }
        assertEquals(100, editor.timelineEditorView.scrollX)
        editor.click(R.id.volume_control_button)
        assertTrue(player.isMuted)
        editor.click(R.id.full_screen_button)
        // Full screen starts VideoPlayerActivity with the mute state and the timeline as extras.
        val started = shadowOf(editor).nextStartedActivity
        assertEquals(VideoPlayerActivity::class.java.name, started.component!!.className)
        assertTrue(started.getBooleanExtra("Is volume muted", false))
        assertNotNull(started.getParcelableExtra<Timeline>("Timeline data"))
    }

    @Test
    fun trimmingTheStartHandleMovesTheClipWindowUndoAndRedo() {
        val timeline = formTimeline()
        val editor = open(timeline)
        val clip = timeline.videoTrack.mediaItems[0].mediaClip as VideoMediaClip
        val view = editor.itemView(timeline.videoTrack.mediaItems[0])
        // The start handle is grabbed at the left of the trimmable area and moved right by the
        // pixels for [ms]. The area is read at each call, so later drags start from the current
        // trim.
        fun trimStart(ms: Long) = editor.drag(PointF(view.trimmableBounds.left, view.bounds.centerY()), editor.pxFor(ms))
        editor.click(R.id.cut_button)
        trimStart(2000)
        // A 2000 ms drag moves the clip window to 2000..10000.
        assertEquals("2000..10000", "${clip.positionDataMs.startTime}..${clip.positionDataMs.endTime}")
        // The timeline can no longer scroll before the trimmed start.
        assertEquals(editor.pxFor(2000).toInt(), editor.timelineEditorView.uiController.minScrollX)
        // The player is rebuilt with the 8000 ms that remain.
        waitFor { editor.mediaPlayer!!.mediaDurationMs == 8000L }
        assertTrue(editor.enabled(R.id.done_button))

        editor.click(R.id.undo_button)
        assertEquals(0L, clip.positionDataMs.startTime)
        assertEquals(0, editor.timelineEditorView.uiController.minScrollX)
        // Undo back to the untouched timeline leaves nothing to save, so done is disabled again.
        assertFalse(editor.enabled(R.id.done_button))
        editor.click(R.id.redo_button)
        assertEquals(2000L, clip.positionDataMs.startTime)
        assertTrue(editor.enabled(R.id.done_button))
        // At least a second is kept.
        trimStart(20_000)
        // From 2000, a 20000 ms drag would pass the end, so the start stops at 10000 − 1000 =
        // 9000.
        assertEquals(9000L, clip.positionDataMs.startTime)
        // Each undo goes back to its own drag's start: 2 s, then the untrimmed clip.
        editor.click(R.id.undo_button)
        assertEquals(2000L, clip.positionDataMs.startTime)
        editor.click(R.id.undo_button)
        assertEquals(0L, clip.positionDataMs.startTime)
    }

    @Test
    fun draggingAnOverlayRetimesItWithinTheVideo() {
        val timeline = formTimeline()
        val editor = open(timeline)
        val mask = editor.addMask(timeline)
        // The mask is added at the playhead, 0, and lasts 3000 ms.
        assertEquals("TimeFrame(0..3000)", frame(mask))
        editor.dragMiddle(mask, editor.pxFor(1000))
        // Moving it by 1000 ms keeps its 3000 ms length.
        assertEquals("TimeFrame(1000..4000)", frame(mask))
        editor.dragMiddle(mask, editor.pxFor(20_000)) // far past the end: held at the video's end
        // The mask is held so that it ends with the video, at 10000 − 3000 = 7000.
        assertEquals("TimeFrame(7000..10000)", frame(mask))
        editor.click(R.id.undo_button)
        assertEquals("TimeFrame(1000..4000)", frame(mask))
        editor.click(R.id.redo_button)
        assertEquals("TimeFrame(7000..10000)", frame(mask))
    }

    @Test
    fun anOverlayLeftOutsideTheTrimmedVideoShowsThePositionError() {
        val timeline = formTimeline()
        val editor = open(timeline)
        editor.click(R.id.seek_to_end_button)
        val mask = editor.addMask(timeline)
        // From the end, the 3 s window is placed at 7000..10000.
        assertEquals("TimeFrame(7000..10000)", frame(mask))
        // Trim the video to 0..6 s: the mask now lies past its end.
        editor.click(R.id.cut_button)
        val video = editor.itemView(timeline.videoTrack.mediaItems[0])
        // The end handle is moved 4000 ms left, from 10000 to 6000.
        editor.drag(PointF(video.trimmableBounds.right, video.bounds.centerY()), -editor.pxFor(4000))
        assertEquals(6000L, (timeline.videoTrack.mediaItems[0].mediaClip as VideoMediaClip).positionDataMs.endTime)
        editor.dragMiddle(mask, editor.pxFor(1000))
        // The drag is refused: the mask keeps 7000..10000 and a tooltip says why.
        assertEquals("TimeFrame(7000..10000)", frame(mask))
        val tooltip = shadowOf(app).latestPopupWindow
        assertTrue(tooltip.isShowing)
        assertEquals(editor.getString(R.string.qz_editor_element_position_error), (tooltip.contentView as ViewGroup).text())
    }

    private fun View.text(): String? = when (this) {
        is TextView -> text.toString()
        is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).text() }
        else -> null
    }

    @Test
    fun deletingAnOverlayAndSavingReturnsTheEditedTimeline() {
        val timeline = formTimeline()
        val editor = open(timeline)
        val kept = editor.addMask(timeline)
        // The mask is moved to 1000..4000, and it is the one the saved result keeps.
        editor.dragMiddle(kept, editor.pxFor(1000))
        // A tapped video offers no delete; the tapped audio item is deleted and comes back on undo.
        editor.tap(timeline.videoTrack.mediaItems[0])
        assertFalse(editor.deleteShown())
        editor.tap(timeline.audioTrack.mediaItems[0])
        editor.click(R.id.delete_button)
        assertTrue(timeline.audioTrack.mediaItems.isEmpty())
        editor.click(R.id.undo_button)
        assertEquals(1, timeline.audioTrack.mediaItems.size)
        // The newly added mask is left selected, so delete is shown.
        editor.addMask(timeline)
        assertTrue(editor.deleteShown())
        editor.click(R.id.delete_button)
        // Deleting the mask takes its track away and leaves the kept mask's track.
        assertEquals(1, timeline.overlayMediaTracks.size)
        editor.click(R.id.undo_button)
        assertEquals(2, timeline.overlayMediaTracks.size)
        // Redo deletes the second mask again before saving.
        editor.click(R.id.redo_button)
        editor.click(R.id.done_button)
        assertEquals(Activity.RESULT_OK, shadowOf(editor).resultCode)
        assertTrue(editor.isFinishing)
        // As the form receives it, through a parcel.
        val parcel = Parcel.obtain()
        // The timeline is copied through a parcel, as another screen would receive it.
        parcel.writeParcelable(shadowOf(editor).resultIntent.getParcelableExtra<Timeline>("Timeline data"), 0)
        parcel.setDataPosition(0)
        val result = parcel.readParcelable<Timeline>(Timeline::class.java.classLoader)!!
        assertEquals("TimeFrame(1000..4000)", frame(result.overlayMediaTracks.single().mediaItems[0]))
        // Opened again from the form, the overlay has its own track.
        open(result).itemView(result.overlayMediaTracks[0].mediaItems[0])
    }

    @Test
    fun backAsksOnlyWhenThereAreEdits() {
        val timeline = formTimeline()
        val edited = open(timeline)
        edited.addMask(timeline)
        edited.click(R.id.back_button) // leaves the mask's property page
        assertNull(ShadowDialog.getLatestDialog())
        edited.click(R.id.back_button)
        // With an edit made, back shows a confirm dialog, and the editor stays open until the
        // positive button is pressed.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertFalse(edited.isFinishing)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(edited.isFinishing)

        val plain = open(formTimeline())
        // With no edits, back finishes at once and shows no dialog.
        plain.onBackPressedDispatcher.onBackPressed()
        assertTrue(plain.isFinishing)
    }

    @Test
    fun aTrimmedSilentRecordingPlaysItsRecordedAudioInPlaceAndEditsKeepThePlayhead() {
        // A silent video with recorded clips at 3000..4000 and 7000..8000. With no original audio,
        // audioTrack item 0 is the first recording.
        val timeline = EditorRecordingFixture.timeline(3000L..4000L, 7000L..8000L, hasAudio = false)
        val editor = open(timeline)
        val player = editor.mediaPlayer!!
        val video = editor.itemView(timeline.videoTrack.mediaItems[0])
        // Drags a handle by the pixels for [ms], waits until the player's duration differs from
        // [was], then gives its seek to the edge 200 ms, and returns the new duration.
        fun trimmed(from: PointF, ms: Long, was: Long): Long {
            editor.drag(from, editor.pxFor(ms))
            waitFor { player.mediaDurationMs != was }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)) // its seek to the edge
            return player.mediaDurationMs
        }
        editor.click(R.id.cut_button)
        // Dragging the left handle by +2000 takes the duration from 10000 to 8000, a window of
        // 2000..10000.
        assertEquals(8000L, trimmed(PointF(video.trimmableBounds.left, video.bounds.centerY()), 2000, 10000))
        // Dragging the right handle by −4000 takes the duration from 8000 to 4000, a window of
        // 2000..6000.
        assertEquals(4000L, trimmed(PointF(video.trimmableBounds.right, video.bounds.centerY()), -4000, 8000))
        // Played from 5.5 s, it stops at the trimmed end (a frame or two late at most, not 100 ms).
        EditorRecordingFixture.seek(editor, 5500)
        editor.click(R.id.play_pause_button)
        waitFor { player.isPlaying }
        // Playing from 5500 runs until the player stops by itself at the trimmed end.
        waitFor { !player.isPlaying }
        assertEquals(6000.0, player.timelinePositionMs.toDouble(), 50.0)
        // Deleting the first recording rebuilds the player, which stays at the playhead.
        editor.tap(timeline.audioTrack.mediaItems[0])
        EditorRecordingFixture.seek(editor, 5000)
        // The tapped recording, 3000..4000, is deleted with the playhead at 5000.
        editor.click(R.id.delete_button)
        // After the delete, the rebuilt player returns to 5000.
        waitFor { player.timelinePositionMs == 5000L }
    }
}
