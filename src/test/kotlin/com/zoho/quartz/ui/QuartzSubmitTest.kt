/*
 * Drives the recording form under Robolectric: submitting an edited recording with attachments,
 * the form's validation rules, the player's overlay timing, and sending an existing ticket id.
 * Each test starts a session through QuartzViewModel against ReporterRoutes, writes a recording
 * file and registers it with the metadata shadow through registerVideo. It then opens
 * QuartzActivity with the "Recording file path" extra, as the recorder does. Attachments come
 * through PickedFiles, which setUp registers under the "picked" authority, with per-URI streams
 * supplied by pick. What the server received is read back from ReporterRoutes.lastSession.
 */
package com.zoho.quartz.ui

import android.app.Activity
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.RectF
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.OpenableColumns
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.os.Looper
import com.welvivan.microonda.AppQuartzClientHelper
import com.welvivan.microonda.idleUntil
import com.welvivan.microonda.pointAppAtStandInServer
import com.welvivan.microonda.stubs.ReporterRoutes
import com.zoho.quartz.Quartz
import com.zoho.quartz.R
import com.zoho.quartz.core.di.QuartzCore
import com.zoho.quartz.core.model.QuartzClient
import com.zoho.quartz.core.model.Status
import com.zoho.quartz.editor.model.AudioMediaClip
import com.zoho.quartz.editor.model.AudioType
import com.zoho.quartz.editor.model.MediaType
import com.zoho.quartz.editor.model.OverlayMediaClip
import com.zoho.quartz.editor.model.RectShape
import com.zoho.quartz.editor.model.RectangleOverlay
import com.zoho.quartz.editor.model.Stroke
import com.zoho.quartz.editor.model.TimeFrame
import com.zoho.quartz.editor.model.TimelineMediaItem
import com.zoho.quartz.editor.model.TimelineTrack
import com.zoho.quartz.editor.model.TrimmableTimeFrame
import com.zoho.quartz.editor.ui.silentWav
import com.zoho.quartz.viewmodel.QuartzViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.io.FileInputStream
import java.io.FilterInputStream

/** Registers [file] (any bytes) with the metadata shadow as a video; a file descriptor is known by its content. */
internal fun registerVideo(file: File, durationMs: Long) {
    // Every file descriptor is keyed by its full content read as a string, after rewinding to
    // position 0. Two separate opens of the same bytes therefore match one data source, even when
    // the code under test opens the file again.
    DataSource.setFileDescriptorTransform { fd, _ ->
        FileInputStream(fd).channel.let { it.position(0); String(java.nio.channels.Channels.newInputStream(it).readBytes()) }
    }
    // The key is taken while the stream is open; later opens of the file match it through its
    // content.
    val source = FileInputStream(file).use { DataSource.toDataSource(it.fd) }
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes")
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, durationMs.toString())
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "720")
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1280")
    // The 72x128 frame is a tenth of the 720x1280 size registered above, and serves as the frame
    // at time 0.
    ShadowMediaMetadataRetriever.addFrame(source, 0, Bitmap.createBitmap(72, 128, Bitmap.Config.ARGB_8888))
}

/** The system picker's documents: files of the test's cache dir, by name. */
class PickedFiles : ContentProvider() {
    private fun file(uri: Uri) = File(context!!.cacheDir, uri.lastPathSegment!!)
    override fun onCreate() = true
    /**
     * The type is chosen by extension: "png" and "txt" are known, and anything else, such as
     * "a.zip", reports application/zip.
     */
    override fun getType(uri: Uri) = when (uri.lastPathSegment!!.substringAfterLast('.')) {
        "png" -> "image/png"; "txt" -> "text/plain"; else -> "application/zip"
    }
    /**
     * One row with the name and size only, whatever projection or selection is asked for. This is
     * the only place the size can come from, because the stream reports none.
     */
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(file(uri).name, file(uri).length())) }
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class QuartzSubmitTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        pointAppAtStandInServer()
        Robolectric.setupContentProvider(PickedFiles::class.java, "picked")
    }

    private fun pick(name: String, size: Int): Uri {
        // Byte values 0, 1, 2 and so on, wrapping past 255, so the file is exactly size bytes
        // long.
        val file = File(app.cacheDir, name).apply { writeBytes(ByteArray(size) { it.toByte() }) }
        // Its content as the picker's provider serves it (a stream, not a descriptor, that like a pipe tells no length ahead).
        return Uri.parse("content://picked/$name").also { shadowOf(app.contentResolver).registerInputStreamSupplier(it) { object : FilterInputStream(file.inputStream()) { override fun available() = 0 } } }
    }

    /** A session started on the server, and the form opened for its finished recording (as the recorder opens it). */
    private fun openFormForRecording(content: ByteArray = "recorded video".toByteArray()): QuartzActivity {
        val viewModel = QuartzViewModel()
        // The session must be Success on the server before onQuartzSessionStarted ties the
        // recording file to it.
        viewModel.startQuartzRecordingSession()
        idleUntil { viewModel.sessionFetchEvent.value?.peekContent() is Status.Success }
        val video = File(app.filesDir, "Recording_1.mp4").apply { writeBytes(content) }
        // 8000 ms leaves room for the 1 s to 4 s overlay used in the tests.
        registerVideo(video, 8000)
        viewModel.onQuartzSessionStarted(video.path)
        val intent = Intent(app, QuartzActivity::class.java).putExtra("Recording file path", video.path)
        return Robolectric.buildActivity(QuartzActivity::class.java, intent).setup().get()
    }

    private fun QuartzActivity.form() = supportFragmentManager.findFragmentById(R.id.fragment_container) as QuartzFormFragment

    /**
     * One URI goes in the result's data. Several go in ClipData, the first through the constructor
     * and the rest added after it, as a multi-select picker returns them.
     */
    private fun QuartzActivity.attach(vararg uris: Uri) {
        findViewById<View>(R.id.attach_file_button).performClick()
        val picker = shadowOf(this).nextStartedActivityForResult
        val data = Intent()
        if (uris.size == 1) data.data = uris[0]
        else data.clipData = ClipData("files", arrayOf("*/*"), ClipData.Item(uris[0])).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        shadowOf(this).receiveResult(picker.intent, Activity.RESULT_OK, data)
    }

    @Test
    fun editedRecordingWithAttachmentsIsSubmitted() {
        val activity = openFormForRecording()
        val session = ReporterRoutes.lastSession!!

        // The editor returns the timeline with one rectangle overlay, 1-4 s, and a clip recorded at 2 s
        // (its bytes written here, as the microphone would).
        activity.findViewById<View>(R.id.edit_recording_button).performClick()
        val editor = shadowOf(activity).nextStartedActivityForResult
        val timeline = activity.form().timeline
        // In the 720x1280 video, a left of 72 is 72/720 = 10% and a top of 128 is 128/1280 = 10%,
        // which the leftPos and topPos asserts expect.
        val overlay = RectangleOverlay(RectShape(RectF(72f, 128f, 288f, 384f)), Stroke())
        timeline.addTrack(TimelineTrack(MediaType.OVERLAY).apply { addMediaItem(TimelineMediaItem(OverlayMediaClip(overlay), TimeFrame(1000, 4000))) })
        val take = File(app.cacheDir, "take.mp4").apply { writeText("recorded voice") }
        // TrimmableTimeFrame(0, 1500, 1500) keeps the whole 1.5 s take, placed from 2000 ms to
        // 3500 ms on the timeline.
        timeline.audioTrack.addMediaItem(TimelineMediaItem(AudioMediaClip(take.path, AudioType.RECORDED_AUDIO, TrimmableTimeFrame(0, 1500, 1500)), TimeFrame(2000, 3500)))
        // The form's own timeline, changed in place, comes back in the "Timeline data" extra.
        shadowOf(activity).receiveResult(editor.intent, Activity.RESULT_OK, Intent().putExtra("Timeline data", timeline))

        activity.attach(pick("screen.png", 2000), pick("notes.txt", 300))
        activity.findViewById<EditText>(R.id.subject_edittext).setText("Crash on save")
        activity.findViewById<EditText>(R.id.description_edittext).setText("It closes")
        activity.findViewById<View>(R.id.submit_button).performClick()
        // The upload runs off the main thread; formDetails being set marks the form as the last
        // part received.
        idleUntil { session.formDetails != null }

        assertEquals("recorded video", String(session.video!!.bytes))
        val element = session.editDetails!!.getJSONObject("imageInfo").getJSONObject("Element_1.png")
        assertEquals("rectangle", element.getString("type"))
        assertEquals(10.0, element.getDouble("leftPos"), 0.01)
        assertEquals(10.0, element.getDouble("topPos"), 0.01)
        // Times are sent in seconds: 1000 ms gives 1 and 4000 ms gives 4.
        assertEquals(1, element.getInt("startTime"))
        assertEquals(4, element.getInt("endTime"))
        val png = session.editFiles["Element_1.png"]!!.bytes
        // Bytes 1 to 3 of the PNG signature read "PNG", so the overlay was rendered as an image.
        assertEquals("PNG", String(png, 1, 3))
        assertEquals("recorded voice", String(session.editFiles["Audio_1.mp4"]!!.bytes))
        assertEquals("Crash on save", session.formDetails!!.getJSONObject("userDetails").getString("subject"))
        assertEquals("1.0", session.formDetails!!.getJSONObject("environmentDetails").getString("appVersion"))
        assertEquals(listOf("screen.png", "notes.txt"), session.attachments.map { it.fileName })
        // The 300-byte file arrives whole although its stream reported no length ahead.
        assertEquals(300, session.attachments[1].bytes.size)

        // After the success dialog appears, two more seconds pass before the activity must be
        // finishing.
        idleUntil { (ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.title_textview)?.text ?: "") == app.getString(R.string.qz_form_submit_success_title) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun formRulesShowTheirMessageAndSendNothing() {
        Quartz.initialize(app, AppQuartzClientHelper(), QuartzClient("microonda", "support"))  // no email known
        val activity = openFormForRecording()
        val session = ReporterRoutes.lastSession!!
        val submit = activity.findViewById<View>(R.id.submit_button)
        val email = activity.findViewById<EditText>(R.id.email_address_edit_text)
        val subject = activity.findViewById<EditText>(R.id.subject_edittext)
        // Returns a view's text only while it is visible, so a hidden message compares as null.
        fun shown(id: Int) = activity.findViewById<TextView>(id).takeIf { it.visibility == View.VISIBLE }?.text?.toString()

        email.setText("sam@")
        subject.setText("Subject")
        submit.performClick()
        // "sam@" has no domain, so the email format error shows.
        assertEquals(app.getString(R.string.qz_warn_email_format_error), shown(R.id.error_text_for_email))

        email.setText("sam@example.com")
        subject.setText("")
        submit.performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.mandatory_text_for_subject).visibility)

        // 3 * 1024 * 1024 + 1 is 3145729 bytes, one byte over the 3 MB named in the message.
        activity.attach(pick("big.png", 3 * 1024 * 1024 + 1))
        assertEquals(app.getString(R.string.qz_warn_file_size_limitation, 3), shown(R.id.attach_file_error))
        // Six files in one pick are one more than the limit of 5.
        activity.attach(*Array(6) { pick("f$it.txt", 10) })
        assertEquals(app.getString(R.string.qz_warn_file_count_limit, 5), shown(R.id.attach_file_error))
        activity.attach(pick("a.zip", 10))
        assertEquals(app.getString(R.string.qz_warn_attached_file_format_limitation), shown(R.id.attach_file_error))
        // None of the rejected picks was added to the list.
        assertEquals(0, activity.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.file_recycle_view).adapter!!.itemCount)

        // Ending the session in the core manager leaves the form without one, so submit shows the
        // generic error.
        QuartzCore.sessionManager.onQuartzSessionEnd()  // ended elsewhere: submit shows the error
        subject.setText("Subject")
        submit.performClick()
        idleUntil { ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString() == app.getString(R.string.qz_error_an_error_occurred) }

        // Gives any background upload time to run before the asserts show that nothing reached the
        // server.
        Thread.sleep(300)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertNull(session.video)
        assertNull(session.formDetails)
    }

    @Test
    fun playerShowsTheOverlayInsideItsTimeFrame() {
        // The recording's content comes from silentWav, so the player has media it can play and
        // its position advances.
        val activity = openFormForRecording(silentWav(8))
        val timeline = activity.form().timeline
        val overlay = RectangleOverlay(RectShape(RectF(72f, 128f, 288f, 384f)), Stroke())
        timeline.addTrack(TimelineTrack(MediaType.OVERLAY).apply { addMediaItem(TimelineMediaItem(OverlayMediaClip(overlay), TimeFrame(1000, 4000))) })
        // The thumbnail loads asynchronously; it is tapped only once it is drawn.
        idleUntil { activity.findViewById<android.widget.ImageView>(R.id.screen_record_preview).drawable != null }
        activity.findViewById<View>(R.id.recording_thumbnail_container).performClick()
        val player = Robolectric.buildActivity(VideoPlayerActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val looper = shadowOf(android.os.Looper.getMainLooper())
        idleUntil { player.overlayEditorView.overlayWidgets.isNotEmpty() }
        val widget = player.overlayEditorView.overlayWidgets.single()
        val button = player.findViewById<android.widget.ImageView>(R.id.play_pause_button)
        fun icon() = shadowOf(button.drawable).createdFromResId
        // At most 100 rounds of 100 ms looper time plus a 10 ms real sleep, stopping early once
        // done holds; that is about 10 s of playback.
        fun playUntil(done: () -> Boolean) = repeat(100) { if (!done()) { looper.idleFor(java.time.Duration.ofMillis(100)); Thread.sleep(10) } }

        assertTrue(widget.isHidden)  // 0 s: before the overlay's frame
        // Playback starts on open, so the button shows the pause icon.
        assertEquals(R.drawable.qz_pause, icon())
        playUntil { !widget.isHidden }
        assertFalse(widget.isHidden)  // 1-4 s
        playUntil { widget.isHidden }
        assertTrue(widget.isHidden)  // after 4 s
        button.performClick()
        looper.idle()
        // The tap pauses playback and swaps in the play icon.
        assertEquals(R.drawable.qz_play_arrow, icon())
    }

    @Test
    fun existingTicketIdIsSentAsTheSubject() {
        val activity = openFormForRecording()
        val session = ReporterRoutes.lastSession!!
        // Tapping the container checks the box and enables the ticket id field.
        activity.findViewById<View>(R.id.existing_ticket_id_checkbox_container).performClick()
        activity.findViewById<EditText>(R.id.existing_ticket_id_edittext).setText("4711")
        activity.findViewById<View>(R.id.submit_button).performClick()
        idleUntil { session.formDetails != null }
        // The ticket id replaces the subject in userDetails.
        assertEquals("4711", session.formDetails!!.getJSONObject("userDetails").getString("subject"))
    }
}
