/*
 * Builds the test timeline around a silent 10 s WAV file and opens VideoEditorActivity on it under
 * Robolectric, then brings the player to a known position. The video's metadata comes from
 * ShadowMediaMetadataRetriever, registered under one fixed data-source key, while the player reads
 * the real file. Opening sets a system property, builds and sets up the activity, waits for the
 * player to load and seeks to 0. seek and waitFor advance the main looper in small steps, which is
 * also what moves the player's clock. Extension helpers read the editor's private timeline and
 * click views followed by an idle.
 */
package com.zoho.quartz.editor.ui

import android.content.Intent
import android.media.MediaMetadataRetriever
import android.os.Looper
import android.view.View
import com.welvivan.microonda.idleUntil
import com.zoho.quartz.editor.model.AudioMediaClip
import com.zoho.quartz.editor.model.AudioType
import com.zoho.quartz.editor.model.TimeFrame
import com.zoho.quartz.editor.model.Timeline
import com.zoho.quartz.editor.model.TimelineMediaItem
import com.zoho.quartz.editor.model.TrimmableTimeFrame
import com.zoho.quartz.editor.model.VideoMediaClip
import com.zoho.quartz.util.MediaUtil
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.TimeUnit

/** A 10 s, 360 x 640 recording opened in the editor as the submit form opens it. */
internal object EditorRecordingFixture {
    /**
     * The timeline as QuartzFormFragment.createTimelineModel builds it from the recording's metadata;
     * [recorded] adds recorded-audio clips (start..end ms); without [hasAudio] it is silent.
     */
    fun timeline(vararg recorded: LongRange, hasAudio: Boolean = true): Timeline {
        // The player reads the file (PCM in a WAV box); its metadata comes from the shadow retriever.
        val file = File.createTempFile("recording", ".wav").apply { deleteOnExit(); writeBytes(silentWav(10)) }
        // Every data source given by file descriptor is keyed as "recording", so the metadata
        // registered next answers for the temp file whatever its path.
        DataSource.setFileDescriptorTransform { _, _ -> "recording" }
        mapOf(
            MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO to "yes", MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO to "yes",
            MediaMetadataRetriever.METADATA_KEY_DURATION to "10000",
            MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH to "360", MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT to "640"
        ).forEach { (key, value) -> ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("recording"), key, value) }
        val retriever = MediaUtil.crateMediaMetaDataRetriever(RuntimeEnvironment.getApplication(), file.path)
        // Throws if a key has no registered value, and parses each value as an Int.
        fun meta(key: Int) = retriever.extractMetadata(key)!!.toInt()
        // d is the registered duration, 10000 ms, and the video clip and any original audio span
        // 0..d.
        val d = meta(MediaMetadataRetriever.METADATA_KEY_DURATION).toLong()
        val timeline = Timeline.createDefaultTimeline(meta(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH), meta(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT))
        // The video clip's own hasAudio flag also follows [hasAudio].
        timeline.videoTrack.addMediaItem(TimelineMediaItem(VideoMediaClip(file.path, TrimmableTimeFrame(0, d, d), hasAudio), TimeFrame(0, d)))
        if (hasAudio) timeline.audioTrack.addMediaItem(TimelineMediaItem(AudioMediaClip(file.path, AudioType.ORIGINAL, TrimmableTimeFrame(0, d, d)), TimeFrame(0, d)))
        recorded.forEach {
            // The range's last value is used as the end time: 3000L..4000L gives a 1000 ms clip
            // placed at 3000..4000. All recorded clips read the same temp file.
            val length = it.last - it.first
            timeline.audioTrack.addMediaItem(TimelineMediaItem(AudioMediaClip(file.path, AudioType.RECORDED_AUDIO, TrimmableTimeFrame(0, length, length)), TimeFrame(it.first, it.last)))
        }
        return timeline
    }

    /** Opens the editor on [timeline], with the playhead at 0. */
    fun open(timeline: Timeline = timeline()): VideoEditorActivity = controller(timeline).get()

    /**
     * Unlike open, this returns the controller, so tests can recreate or destroy the activity.
     */
    fun controller(timeline: Timeline): ActivityController<VideoEditorActivity> {
        // Activities get a display-bound context, as on a device (the player reads the refresh rate).
        System.setProperty("robolectric.createActivityContexts", "true")
        val intent = Intent(RuntimeEnvironment.getApplication(), VideoEditorActivity::class.java).putExtra("Timeline data", timeline)
        // setup() takes the activity through create, start and resume, so its views and player
        // exist afterwards.
        val controller = Robolectric.buildActivity(VideoEditorActivity::class.java, intent).setup()
        val editor = controller.get()
        // The player's own first seek (to 1 ms) lands before the test moves the playhead.
        waitFor { (editor.mediaPlayer?.mediaDurationMs ?: 0) > 0 }
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
        seek(editor, 0)
        return controller
    }

    /** Moves the playhead as a seek does, and waits for the player to get there. */
    fun seek(editor: VideoEditorActivity, positionMs: Long) {
        // Returns only when the timeline position equals [positionMs] exactly. waitFor keeps
        // polling while the position differs, even by one millisecond.
        editor.mediaPlayer!!.seekToTimelinePosition(positionMs)
        waitFor { editor.mediaPlayer!!.timelinePositionMs == positionMs }
    }

    /** Lets the player's thread work (its clock moves only with the main looper's) until [done]. */
    fun waitFor(done: () -> Boolean) = idleUntil(60_000) { ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS); done() }

    /**
     * Runs the tasks already due on the main looper without moving its clock.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}

/** The timeline the editor edits in place (the one it returns on save). */
internal val VideoEditorActivity.editedTimeline: Timeline
    get() = VideoEditorActivity::class.java.getDeclaredField("timeline").apply { isAccessible = true }.get(this) as Timeline

/**
 * The idle after performClick runs the work the click posted, so callers can assert right away.
 */
internal fun VideoEditorActivity.click(id: Int) { findViewById<View>(id).performClick(); EditorRecordingFixture.idle() }

/** [seconds] of silent 8 kHz PCM in a WAV box: a file media3's own extractors read (Robolectric has no video decoder). */
internal fun silentWav(seconds: Int): ByteArray {
    // 16,000 bytes a second is 8000 samples of 2 bytes each, so 10 s gives 160,000 data bytes
    // after the 44-byte header.
    val size = 16_000 * seconds
    // ByteBuffer.allocate fills with zeros, so every sample after the header is silence, and WAV
    // fields are little-endian. The RIFF size is 36 + size, which is the file length minus its
    // first 8 bytes. The fmt fields follow in order: PCM format 1, one channel, 8000 Hz, 16000
    // bytes/s, 2-byte blocks and 16 bits.
    return ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".toByteArray()).putInt(36 + size).put("WAVEfmt ".toByteArray()).putInt(16)
        .putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
        .put("data".toByteArray()).putInt(size).array()
}
