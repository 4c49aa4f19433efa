/*
 * Drives the editor's audio recording through its buttons under Robolectric. The record button
 * starts and stops a recording, and the tests check the recorded-audio items on the edited
 * timeline, the player's state and any alert shown. EditorRecordingFixture opens the editor and
 * moves the playhead, and each click idles the main looper so that posted work runs before the
 * asserts. Microphone permission is granted or denied on the shadow application before the first
 * tap.
 */
package com.zoho.quartz.editor.ui

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.widget.TextView
import com.zoho.quartz.R
import com.zoho.quartz.editor.model.AudioMediaClip
import com.zoho.quartz.editor.model.AudioType
import com.zoho.quartz.editor.ui.EditorRecordingFixture.idle
import com.zoho.quartz.util.QuartzUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AudioRecordingTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    /**
     * Only items whose clip is RECORDED_AUDIO count, so the original audio item of the fixture's
     * timeline is left out.
     */
    private fun recorded(editor: VideoEditorActivity) =
        editor.editedTimeline.audioTrack.mediaItems.filter { (it.mediaClip as AudioMediaClip).audioType == AudioType.RECORDED_AUDIO }

    /** Plays for [ms], drawing a frame every 100 ms as the screen does. */
    private fun play(editor: VideoEditorActivity, ms: Long) {
        // One bitmap the size of the window's decor view is reused for every frame.
        val frame = Canvas(Bitmap.createBitmap(editor.window.decorView.width, editor.window.decorView.height, Bitmap.Config.ARGB_8888))
        // The step count is ms / 100 rounded down: 1500 gives 15 steps of 100 ms, and 150 gives 1.
        repeat((ms / 100).toInt()) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            editor.window.decorView.draw(frame)
        }
    }

    @Test
    fun recordingFromTwoSecondsLeavesOneUndoableItem() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val editor = EditorRecordingFixture.open()
        EditorRecordingFixture.seek(editor, 2000)
        editor.click(R.id.audio_button)
        editor.click(R.id.audio_record_button)
        // Robolectric's clock moves only as the looper is idled, so the time from here to the stop
        // tap is the recording's length on that clock.
        val started = SystemClock.elapsedRealtime()
        play(editor, 1500)
        // Playback runs muted while recording (the shadowed audio output plays faster than the clock).
        assertTrue(editor.mediaPlayer!!.isMuted)
        val recordedMs = SystemClock.elapsedRealtime() - started
        editor.click(R.id.audio_record_button)
        // single() fails unless exactly one recorded item was added.
        val item = recorded(editor).single()
        assertEquals(2000L, item.timelinePositionMs.startTime)
        // The item ends the recorded length after its start, within 100 ms. For this 1500 ms play
        // that is about 2000 + 1500 = 3500.
        assertEquals(2000.0 + recordedMs, item.timelinePositionMs.endTime.toDouble(), 100.0)
        val file = File((item.mediaClip as AudioMediaClip).filePath)
        assertEquals(QuartzUtil.getQuartzCacheDir(editor), file.parentFile)
        // Stopping leaves playback paused and the sound back on.
        assertTrue(!editor.mediaPlayer!!.isPlaying && !editor.mediaPlayer!!.isMuted)
        editor.click(R.id.undo_button)
        assertEquals(0, recorded(editor).size)
        // The closed panel leaves back to the screen, which has no edits left to ask about.
        editor.onBackPressedDispatcher.onBackPressed()
        assertTrue(editor.isFinishing)
    }

    @Test
    fun noRoomShowsItsAlertAndRecordsNothing() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The fixture's own recorded clip at 5000..6000 is the only recorded item, both before and
        // after each tap.
        val editor = EditorRecordingFixture.open(EditorRecordingFixture.timeline(5000L..6000L))
        editor.click(R.id.audio_button)
        // Each playhead position maps to the alert its tap must show: 5500 is inside the existing
        // recording, 4700 is before its start, and 9800 is near the video's 10 s end.
        mapOf(
            5500L to R.string.qz_audio_recording_at_another_audio_error,
            4700L to R.string.qz_audio_recording_starts_before_another_audio_error,
            9800L to R.string.qz_audio_recording_at_video_end_error
        ).forEach { (position, message) ->
            EditorRecordingFixture.seek(editor, position)
            editor.click(R.id.audio_record_button)
            assertEquals(editor.getString(message), ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
            // The alert is dismissed so that the next position's tap produces a new latest dialog.
            ShadowDialog.getLatestDialog().dismiss()
            assertEquals(1, recorded(editor).size)
            assertTrue(!editor.mediaPlayer!!.isPlaying)
        }
    }

    @Test
    fun withoutMicrophonePermissionTheTapAsksAndRecordsOnceGranted() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        val editor = EditorRecordingFixture.open()
        editor.click(R.id.audio_button)
        editor.click(R.id.audio_record_button)
        // With the permission denied, the tap asks for it instead of recording.
        val request = shadowOf(editor).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
        assertEquals(0, recorded(editor).size)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The result is delivered by hand with the request's own code and permissions. No second
        // tap follows, so the granted result alone leads to the recorded item.
        editor.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        idle()
        assertEquals(1, recorded(editor).size)
    }
}
