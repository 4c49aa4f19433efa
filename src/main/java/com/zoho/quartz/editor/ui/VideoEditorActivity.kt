/*
 * Hosts an editor for a timeline made of one trimmable video clip, recorded audio items and
 * overlay items (masks, shapes and text), and returns the edited timeline to the caller. The
 * timeline arrives as the "Timeline data" intent extra. prepareViews wires the controls first, and
 * a posted preparePlayer then creates the player and builds the video, audio and overlay tracks.
 * Adds, deletes and drags change both the Timeline model and the editor views, and each registers
 * an undo/redo EditEvent with the shared EditorEventTracker, whose onEventExecuted callback
 * refreshes the undo, redo, save and back-confirm states. Player frame updates move the timeline,
 * time labels and overlay visibility, while user scrolls of the timeline seek the player through a
 * throttler.
 */
package com.zoho.quartz.editor.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.util.Size
import android.view.View
import android.view.ViewStub
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.util.Util
import androidx.media3.ui.AspectRatioFrameLayout
import com.zoho.quartz.R
import com.zoho.quartz.core.model.DeviceType
import com.zoho.quartz.editor.model.ArrowOverlay
import com.zoho.quartz.editor.model.AudioMediaClip
import com.zoho.quartz.editor.model.AudioType
import com.zoho.quartz.editor.model.HorizontalEdge
import com.zoho.quartz.editor.model.MaskOverlay
import com.zoho.quartz.editor.model.MediaClip
import com.zoho.quartz.editor.model.MediaType
import com.zoho.quartz.editor.model.OvalOverlay
import com.zoho.quartz.editor.model.Overlay
import com.zoho.quartz.editor.model.OverlayMediaClip
import com.zoho.quartz.editor.model.RectBoundScaleTransformationData
import com.zoho.quartz.editor.model.RectangleOverlay
import com.zoho.quartz.editor.model.ShapeOverlay
import com.zoho.quartz.editor.model.TextOverlay
import com.zoho.quartz.editor.model.TimeFrame
import com.zoho.quartz.editor.model.Timeline
import com.zoho.quartz.editor.model.TimelineMediaItem
import com.zoho.quartz.editor.model.TimelineTrack
import com.zoho.quartz.editor.model.TransformationData
import com.zoho.quartz.editor.model.TranslationTransformationData
import com.zoho.quartz.editor.model.TrimmableTimeFrame
import com.zoho.quartz.editor.model.VideoMediaClip
import com.zoho.quartz.editor.opengl.PlayerSurfaceView
import com.zoho.quartz.editor.ui.events.EditEvent
import com.zoho.quartz.editor.ui.events.EditorEventTracker
import com.zoho.quartz.editor.ui.overlay.MaskOverlayWidget
import com.zoho.quartz.editor.ui.overlay.OverlayEditorView
import com.zoho.quartz.editor.ui.overlay.OverlayWidget
import com.zoho.quartz.editor.ui.overlay.OverlayWidgetFactory
import com.zoho.quartz.editor.ui.overlay.TextOverlayWidget
import com.zoho.quartz.editor.ui.timeline.DefaultTimelineMediaItemRenderer
import com.zoho.quartz.editor.ui.timeline.DefaultTimelineTrackItemRenderer
import com.zoho.quartz.editor.ui.timeline.TimelineEditorView
import com.zoho.quartz.editor.ui.timeline.TimelineMediaItemSelectListener
import com.zoho.quartz.editor.ui.timeline.TimelineMediaItemSelectionUiProperties
import com.zoho.quartz.editor.ui.timeline.TimelineMediaItemUiProperties
import com.zoho.quartz.editor.ui.timeline.TimelineMediaItemView
import com.zoho.quartz.editor.ui.timeline.TimelinePositionUpdateListener
import com.zoho.quartz.editor.ui.timeline.TimelineScrollListener
import com.zoho.quartz.editor.ui.timeline.TimelineScroller
import com.zoho.quartz.editor.ui.timeline.TimelineTrackUiProperties
import com.zoho.quartz.editor.ui.timeline.TimelineTrackView
import com.zoho.quartz.editor.ui.timeline.TimelineVideoItemUiProperties
import com.zoho.quartz.editor.ui.timeline.TimelineVideoTrackRenderer
import com.zoho.quartz.editor.ui.timeline.VideoFrameRetriever
import com.zoho.quartz.extensions.getDeviceType
import com.zoho.quartz.extensions.getParcelableCompat
import com.zoho.quartz.extensions.performConfirmHapticFeedback
import com.zoho.quartz.player.MediaPlayerFrameTimeListener
import com.zoho.quartz.player.MediaPlayerListener
import com.zoho.quartz.player.MediaPlayerState
import com.zoho.quartz.player.QuartzMediaPlayer
import com.zoho.quartz.ui.QuartzBaseActivity
import com.zoho.quartz.ui.VideoPlayerActivity
import com.zoho.quartz.util.QuartzUtil
import com.zoho.quartz.util.Throttler
import com.zoho.quartz.util.permission.AudioPermissionRequest
import com.zoho.quartz.util.permission.PermissionHandler
import com.zoho.quartz.core.interfaces.PermissionResultListener
import kotlin.jvm.internal.Ref
import java.util.Formatter
import kotlin.math.abs
import kotlin.math.max

/**
 * Implements EditorToolbarHelper so that tool choices made in the toolbar manager come back to the
 * overrides below. Implements EventExecutionListener so the event tracker, built with this
 * activity as its listener, can ask it to refresh the edit buttons.
 */
class VideoEditorActivity : QuartzBaseActivity(), EditorToolbarHelper,
    EditorEventTracker.EventExecutionListener {

    /**
     * Created in onCreate before any view exists. It is handed to the audio record helper as its
     * permission requester, and onRequestPermissionsResult forwards results to it.
     */
    private lateinit var permissionHandler: PermissionHandler

    // UI
    private lateinit var saveButton: View
    private lateinit var undoButton: View
    private lateinit var redoButton: View
    private lateinit var deleteButton: View
    private lateinit var playPauseButton: ImageView
    private lateinit var seekStartButton: View
    private lateinit var seekEndButton: View
    private lateinit var volumeControlButton: ImageView
    private lateinit var fullScreenButton: View
    private lateinit var overlayContainer: AspectRatioFrameLayout
    private lateinit var overlayEditorView: OverlayEditorView
    private lateinit var timelineItemActionsContainer: View
    private lateinit var playerSecondaryActionsContainer: View
    /**
     * Holds every track view. Its scroll position follows the player during playback, and user
     * scrolls of it seek the player through onTimelineScrolled.
     */
    lateinit var timelineEditorView: TimelineEditorView
    private lateinit var currentTimeTextView: TextView
    private lateinit var totalTimeTextView: TextView
    private lateinit var editorToolbarContainer: ViewFlipper
    private lateinit var editorActionbarContainer: View
    private lateinit var toolbarManager: EditorToolbarManager

    // Internal UI renderers
    private var videoLayerView: TimelineTrackView? = null
    /**
     * Set in createAudioTrack, which runs inside preparePlayer. Until then it is null, and the
     * safe calls in addMediaItemToTimelineEditor add audio item views to nothing.
     */
    private var audioLayerView: TimelineTrackView? = null

    // Players & adapters
    private lateinit var playerSurfaceView: PlayerSurfaceView
    /**
     * Stays null until the runnable posted in onCreate runs preparePlayer, and is cleared again in
     * onDestroy. Every use goes through a null check, so taps on play, seek or volume before that
     * point do nothing.
     */
    var mediaPlayer: QuartzMediaPlayer? = null
    /**
     * Created at most once by createVideoFrameRetriever for the video track's thumbnails, and
     * released in onDestroy.
     */
    private var videoFrameRetriever: VideoFrameRetriever? = null

    // Data
    private lateinit var timeline: Timeline
    /**
     * Starts as an all-zero frame. onMediaSourcesUpdated overwrites it with the video clip's
     * trimmed position data, or resets it when there is no video clip.
     */
    private var timelinePositionData: TrimmableTimeFrame = TrimmableTimeFrame(0, 0, 0)
    /**
     * A 10 ms nudge used to land the playhead just inside an item's edge
     * (seekPositionOnTransformation, onTimelineMediaItemViewSelected). It is also the media
     * position the seek-to-start button must pass before it is enabled.
     */
    private val timelineScrollToleranceDuration = 10
    /**
     * Built on first use by SeekThrottlerProvider. onTimelineScrolled posts every scroll-driven
     * seek through it instead of calling the player directly.
     */
    private val seekThrottler: Throttler by lazy(SeekThrottlerProvider)

    // Time Textview
    private val stringBuilder: StringBuilder = StringBuilder()
    private val formatter: Formatter = Formatter(stringBuilder)

    /**
     * Created lazily the first time the audio record tool is chosen. The setter is private, so
     * other code can read it but not replace it.
     */
    var audioRecordLayoutHelper: AudioRecordLayoutHelper? = null
        private set

    /**
     * A new overlay lasts 3000 ms. getTimelinePositionForNewOverlay shortens it when it would run
     * past the media end.
     */
    private val defaultOverlayDurationMs = 3 * 1000L
    /**
     * Passed to the video item's timeline params as its 1000 ms lower bound.
     */
    private val minVideoDurationMs = 1 * 1000L
    /**
     * audioRecordingDuration refuses, with an alert, any take whose available room is below 500
     * ms.
     */
    private val minAudioDurationMs = 500L

    /**
     * True from onAudioRecordStarted until onAudioRecordFinished. While it is true,
     * onTimelineScrolled neither pauses nor seeks the player, because the timeline is being moved
     * along with the take.
     */
    private var isAudioRecording: Boolean = false
    /**
     * Never set in the code here, so it stays false. When true, audioRecordingDuration lets a take
     * run to the media end and ignores existing recordings.
     */
    private var isOverlappedAudioRecordingEnabled: Boolean = false
    /**
     * Set in onTimelineMediaItemTransformStart and cleared when the drag completes. While it is
     * true, the scroll listener in prepareViews drops timeline scroll events, so dragging an item
     * does not seek the player.
     */
    var isTimelineItemTransformInProgress = false

    /**
     * Names the activity inside anonymous objects, where this refers to the object itself.
     */
    private val context: VideoEditorActivity = this

    /**
     * Holds the undo/redo EditEvents for every edit. Because it is built with this activity as its
     * listener, onEventExecuted runs after events execute.
     */
    val editorEventTracker: EditorEventTracker = EditorEventTracker(this)

    /**
     * The permission handler is created before the orientation lock and the intent check, so it
     * exists even when the activity finishes at once for lack of timeline data. Player creation is
     * posted on the overlay container, so it runs only after onCreate returns and the container is
     * attached. The posted code can therefore rely on every view that prepareViews looked up.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.qz_video_editor_layout)
        permissionHandler =
            PermissionHandler(this, AudioPermissionRequest(), object : PermissionResultListener {
                // Once granted, the record tap that asked goes on to record.
                override fun onPermissionGranted() {
                    audioRecordLayoutHelper?.startRecording()
                }

                override fun onPermissionDenied() {}
            })

        // Portrait orientation is forced on all devices except tablets.
        if (getDeviceType() != DeviceType.TABLET) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        // The same key is used for the result in the save handler and for the full-screen player
        // intent. When the extra is missing, the activity finishes without building any views.
        intent.getParcelableCompat("Timeline data", Timeline::class.java)?.let { data ->
            timeline = data

            // The back callback is registered only when there is data.
            // updateEditorEventButtonsState later turns it on and off.
            onBackPressedDispatcher.addCallback(onBackPressedCallback)
            prepareViews()
            overlayContainer.post {
                preparePlayer(data)
            }
        } ?: run {
            finish()
        }
    }

    /**
     * Reads timeline.targetSize, so timeline must already be assigned. Every view looked up here
     * is used by preparePlayer and by the listeners, which is why onCreate calls this before
     * posting player creation.
     */
    private fun prepareViews() {
        playPauseButton = findViewById(R.id.play_pause_button)
        seekStartButton = findViewById(R.id.seek_to_start_button)
        seekEndButton = findViewById(R.id.seek_to_end_button)
        volumeControlButton = findViewById(R.id.volume_control_button)
        playerSecondaryActionsContainer = findViewById(R.id.player_secondary_actions_container)
        timelineItemActionsContainer = findViewById(R.id.timeline_media_item_actions_container)
        playerSurfaceView = findViewById(R.id.gl_surface_view)
        overlayContainer = findViewById(R.id.player_surface_container)
        overlayEditorView = overlayContainer.findViewById(R.id.overlay_editor_view)
        timelineEditorView = findViewById(R.id.timeline_view)
        currentTimeTextView = findViewById(R.id.current_time_text_view)
        totalTimeTextView = findViewById(R.id.total_time_text_view)
        editorToolbarContainer = findViewById(R.id.editor_toolbar_container)
        editorActionbarContainer = findViewById(R.id.editor_actionbar_container)
        undoButton = findViewById(R.id.undo_button)
        redoButton = findViewById(R.id.redo_button)
        deleteButton = findViewById(R.id.delete_button)
        fullScreenButton = findViewById(R.id.full_screen_button)

        // Match the overlay container's aspect ratio to the timeline target size
        overlayContainer.setAspectRatio(timeline.targetSize.width / timeline.targetSize.height.toFloat())
        // The overlay editor gets the same target size that sets the container's aspect ratio
        // above.
        overlayEditorView.setTargetSize(timeline.targetSize)

        // Receives the activity as its EditorToolbarHelper, whose tool callbacks are the overrides
        // near the end of this class, and shares the one event tracker.
        toolbarManager = EditorToolbarManager(
            this,
            editorToolbarContainer,
            onBackPressedDispatcher,
            supportFragmentManager,
            context,
            editorEventTracker
        )


        // Goes through the dispatcher rather than finishing directly. When edits exist, the
        // enabled onBackPressedCallback therefore shows its exit confirmation first.
        findViewById<View>(R.id.back_button).setOnClickListener {
            onBackPressedDispatcher.onBackPressed()
        }

        // Pauses, returns the edited timeline under the same key it arrived under, and finishes.
        // updateEditorEventButtonsState enables this button only while there is something to undo.
        saveButton = findViewById<View>(R.id.done_button)
            .apply {
                setOnClickListener {
                    pauseVideo()
                    val resultData = Intent()
                    resultData.putExtra("Timeline data", timeline)
                    setResult(Activity.RESULT_OK, resultData)
                    finish()
                }
            }

        playPauseButton.setOnClickListener {
            handlePlayPause()
        }
        // Seeks the player to media position 0 and scrolls the timeline to 0%. notify = false is
        // passed because the player has already been seeked.
        seekStartButton.setOnClickListener {
            mediaPlayer?.let {
                pauseVideo()
                it.seekToMediaPosition(0, false)
                timelineEditorView.scrollToDuration(0f, notify = false)
            }
        }
        // Seeks to the media duration and scrolls the timeline to 100%, again with notify = false.
        seekEndButton.setOnClickListener {
            mediaPlayer?.let {
                pauseVideo()
                val positionMs = it.mediaDurationMs
                it.seekToMediaPosition(positionMs, false)
                timelineEditorView.scrollToDuration(1f, notify = false)
            }
        }
        // Starts with the unmuted icon, matching setVolumeMuted(false) in preparePlayer.
        updateVolumeControlButtonState(false)

        // Flips the player's own mute flag rather than reading the icon, then redraws the icon
        // from the new value.
        volumeControlButton.setOnClickListener {
            mediaPlayer?.let {
                val muted = !it.isMuted
                it.setVolumeMuted(muted)
                updateVolumeControlButtonState(muted)
            }
        }

        // While an item is being dragged or trimmed, scroll events from the timeline are dropped,
        // so they do not seek the player.
        timelineEditorView.setTimelineScrollListener(object : TimelineScrollListener {
            override fun onTimeLineScrolled(newTimelinePositionPercent: Float) {
                if (!isTimelineItemTransformInProgress) {
                    onTimelineScrolled(newTimelinePositionPercent)
                }
            }
        })
        // Only touch-driven selection changes arrive here. Selecting an item shows its actions and
        // syncs the overlay editor, and deselecting resets the whole UI, toolbar included.
        timelineEditorView.setTimelineMediaItemSelectionListener(object :
            TimelineMediaItemSelectListener {
            override fun onTimelineMediaItemSelectionChangedByTouch(
                timelineMediaItemView: TimelineMediaItemView,
                selected: Boolean
            ) {
                if (selected) {
                    onTimelineMediaItemViewSelected(timelineMediaItemView)
                } else {
                    resetUiToDefaultState()
                }
            }
        })

        // Mirrors widget selection into the timeline. The widget's tag must be its
        // TimelineMediaItemView, as set in addMediaItemToTimelineEditor, otherwise check throws
        // IllegalStateException.
        overlayEditorView.setSelectionListener(object :
            OverlayEditorView.OverlayWidgetSelectionListener {
            override fun onOverlayWidgetSelectionChanged(
                overlayWidget: OverlayWidget,
                selected: Boolean
            ) {
                val timelineMediaItemView = overlayWidget.tag
                check(timelineMediaItemView is TimelineMediaItemView) { "Unable to get timeline item for overlay" }
                if (selected) {
                    // The item is selected in the timeline first, and
                    // onTimelineMediaItemViewSelected then moves the playhead inside the item if
                    // needed. Finally the timeline scrolls so that the item's view is in sight.
                    timelineEditorView.selectTimelineMediaItem(timelineMediaItemView)
                    onTimelineMediaItemViewSelected(timelineMediaItemView)
                    (overlayWidget.tag as? TimelineMediaItemView)?.let { timelineItemView ->
                        timelineEditorView.scrollToTimelineMediaItemView(timelineItemView)
                    }
                } else {
                    timelineEditorView.unselectTimelineMediaItem(timelineMediaItemView)
                    resetUiToDefaultState()
                }
            }

            // A second tap on an already selected text widget opens text editing in the toolbar.
            // Other widget kinds ignore it.
            override fun onOverlayWidgetReselectedOnTap(overlayWidget: OverlayWidget) {
                if (overlayWidget is TextOverlayWidget) {
                    toolbarManager.startOverlayTextEdit(overlayWidget)
                }
            }
        })
        // A tap on the empty player area clears selection only when a widget or timeline item is
        // selected, so a tap with nothing selected leaves the toolbar where it is.
        findViewById<View>(R.id.player_container).setOnClickListener {
            if (overlayEditorView.selectedWidget != null || timelineEditorView.selectedTimelineMediaItemView != null) {
                resetUiToDefaultState()
            }
        }
        editorActionbarContainer.setOnClickListener {
            if (overlayEditorView.selectedWidget != null || timelineEditorView.selectedTimelineMediaItemView != null) {
                resetUiToDefaultState()
            }
        }
        // Sets the starting enabled states from the tracker, before any edit is made here.
        updateEditorEventButtonsState()
        // Pauses before undoing, so playback does not run over a timeline that is changing. The
        // haptic tick fires only when an event was available.
        undoButton.setOnClickListener {
            if (editorEventTracker.isEventsAvailableToUndo()) {
                pauseVideo()
                editorEventTracker.undoEvent()
                undoButton.performConfirmHapticFeedback()
            }
        }
        redoButton.setOnClickListener {
            if (editorEventTracker.isEventsAvailableToRedo()) {
                pauseVideo()
                editorEventTracker.redoEvent()
                redoButton.performConfirmHapticFeedback()
            }
        }
        // Hands the current timeline and mute state to the player activity. This editor is not
        // finished, so returning brings back the same state.
        fullScreenButton.setOnClickListener {
            val intent = Intent(this, VideoPlayerActivity::class.java)
            intent.putExtra("Timeline data", timeline)
            intent.putExtra("Is volume muted", mediaPlayer?.isMuted ?: false)
            startActivity(intent)
        }
    }

    /**
     * Turns a scroll fraction into a timeline time and seeks there: with a 60000 ms timeline, 0.25
     * becomes 15000 ms. It does nothing without a player or during a recording, and pauses
     * playback first so the scroll position wins over playback.
     */
    private fun onTimelineScrolled(newTimelinePositionPercent: Float) {
        mediaPlayer?.let {
            if (!isAudioRecording) {
                if (it.isPlaying) {
                    pauseVideo()
                }
                val newTimelinePositionMs: Long =
                    (it.timelineDurationMs * newTimelinePositionPercent).toLong()
                seekThrottler.post {
                    it.seekToTimelinePosition(newTimelinePositionMs)
                }
            }
        }
    }


    /**
     * Enabled only while there is something to undo, so with no edits back leaves at once. The
     * positive button removes this callback before re-dispatching; without that order the
     * dispatcher would land here again and show the dialog in a loop. The negative button only
     * dismisses.
     */
    private val onBackPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            pauseVideo()

            val alertDialog = QuartzUtil.showTwoButtonAlert(
                context,
                getString(R.string.qz_warn_video_editor_back_navigation),
                getString(R.string.qz_label_exit)
            )
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                alertDialog.dismiss()
                remove()
                onBackPressedDispatcher.onBackPressed()
            }
            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener {
                alertDialog.dismiss()
            }
        }
    }

    /**
     * Muted shows the sound-off icon and tooltip, unmuted the sound-on pair. ViewCompat sets the
     * tooltip on every API level.
     */
    private fun updateVolumeControlButtonState(mute: Boolean) {
        if (mute) {
            volumeControlButton.setImageResource(R.drawable.qz_sound_off)
            ViewCompat.setTooltipText(volumeControlButton, getString(R.string.qz_label_volume_off))

        } else {
            volumeControlButton.setImageResource(R.drawable.qz_sound_on)
            ViewCompat.setTooltipText(volumeControlButton, getString(R.string.qz_label_volume_on))
        }
    }

    /**
     * Save and the back confirmation follow undo availability. With no undoable edit there is
     * nothing to save and nothing to lose by leaving.
     */
    private fun updateEditorEventButtonsState() {
        undoButton.isEnabled = editorEventTracker.isEventsAvailableToUndo()
        redoButton.isEnabled = editorEventTracker.isEventsAvailableToRedo()
        saveButton.isEnabled = undoButton.isEnabled
        onBackPressedCallback.isEnabled = undoButton.isEnabled
    }

    /**
     * Puts a new overlay at the playhead for 3000 ms, clamped to the media end. Without a player
     * it uses 0..3000.
     */
    private fun getTimelinePositionForNewOverlay(): TimeFrame {
        return mediaPlayer?.let {
            getTimelinePositionForMediaItem(it, defaultOverlayDurationMs)
        } ?: TimeFrame(0, defaultOverlayDurationMs)
    }

    /**
     * A new recording starts as a zero-length frame at the playhead, which the recording then
     * grows.
     */
    private fun getTimelinePositionForNewAudio(): TimeFrame {
        return mediaPlayer?.let {
            getTimelinePositionForMediaItem(it, 0)
        } ?: TimeFrame(0, 0)
    }

    /**
     * Places a frame of the given length at the playhead, shifted back when it would pass the
     * media end. Example: media 0..10000, playhead 9000, length 3000 gives an end of 12000, which
     * is past 10000, so the frame becomes 7000..10000. When the length exceeds the whole media,
     * the start is clamped to the media start and the frame comes out shorter than asked.
     */
    private fun getTimelinePositionForMediaItem(
        mediaPlayer: QuartzMediaPlayer,
        durationMs: Long
    ): TimeFrame {
        val mediaStartMs = mediaPlayer.mediaStartTimelinePositionMs
        val mediaEndMs = mediaPlayer.mediaEndTimelinePositionMs
        val startPositionMs = mediaPlayer.timelinePositionMs
        val endPositionMs = startPositionMs + durationMs
        if (endPositionMs > mediaEndMs) {
            // Shift the frame back so that it ends at the media end
            val startTime = max(mediaStartMs, mediaEndMs - durationMs)
            val endTime = mediaEndMs
            return TimeFrame(startTime, endTime)
        } else {
            return TimeFrame(startPositionMs, endPositionMs)
        }
    }

    /**
     * Ref holders are shared mutable state between the listener and the lazily built scroller:
     * onAudioRecordStarted fills them and the scroller reads them. timelineDuration starts at 1,
     * like the fallback in getTimelineDurationMs. The ViewStub can be inflated only once, which is
     * why onAudioRecordToolSelected builds this helper a single time.
     */
    private fun createAudioRecordLayoutHelper(): AudioRecordLayoutHelper {
        val recordingStartPosition = Ref.LongRef()
        val timelineDuration = Ref.LongRef().apply { element = 1L }
        val recordedAudioItem = Ref.ObjectRef<TimelineMediaItem?>()
        val recordingAudioItemView = Ref.ObjectRef<TimelineMediaItemView?>()

        val helper = object : AudioRecordLayoutHelper.Helper {
            // Computes how long a take starting at the playhead may run, returning 0 after an
            // alert when it is refused. In overlapped mode the take runs up to the media end.
            // Otherwise it is refused when the playhead lies inside a recorded item, and cut to
            // end 1 ms before the nearest later recording. Only RECORDED_AUDIO items limit it;
            // other audio items are skipped.
            override val audioRecordingDuration: Long get() {
                val mediaPlayer = mediaPlayer ?: return 0L
                val recordingStartPositionMs = mediaPlayer.timelinePositionMs
                var recordingEndPositionMs = mediaPlayer.mediaEndTimelinePositionMs
                if (isOverlappedAudioRecordingEnabled) {
                    val duration = recordingEndPositionMs - recordingStartPositionMs
                    if (duration < minAudioDurationMs) {
                        QuartzUtil.showAlert(
                            context,
                            context.resources.getString(R.string.qz_audio_recording_at_video_end_error)
                        )
                        return 0L
                    }
                    return duration
                } else {
                    val audioTrack: TimelineTrack = timeline.audioTrack

                    var isRecordingBeforeAnotherAudio = false
                    var isAtAnotherAudio = false
                    for (audio in audioTrack.mediaItems) {
                        val audioMediaClip = audio.mediaClip
                        if (audioMediaClip !is AudioMediaClip || audioMediaClip.audioType != AudioType.RECORDED_AUDIO) {
                            continue
                        }
                        // The end only ever shrinks, because an item counts only when it starts
                        // before the current end. The nearest later recording therefore wins,
                        // whatever its order in the list. Example: playhead 2000, media end 10000,
                        // recordings at 5000 and 3000: the end goes to 4999 and then 2999, giving
                        // 999 ms, which is allowed. With the playhead at 2800 the room would be
                        // 199 ms, which is refused.
                        if (audio.timelinePositionMs.contains(recordingStartPositionMs)) {
                            isAtAnotherAudio = true
                            recordingEndPositionMs = recordingStartPositionMs
                            break
                        } else if (recordingStartPositionMs <= audio.timelinePositionMs.startTime
                            && audio.timelinePositionMs.startTime < recordingEndPositionMs
                        ) {
                            isRecordingBeforeAnotherAudio = true
                            recordingEndPositionMs = audio.timelinePositionMs.startTime - 1
                        }
                    }
                    val duration = max(0L, recordingEndPositionMs - recordingStartPositionMs)
                    if (isAtAnotherAudio || isRecordingBeforeAnotherAudio) {
                        if (duration == 0L) {
                            QuartzUtil.showAlert(
                                context,
                                context.resources.getString(R.string.qz_audio_recording_at_another_audio_error)
                            )
                            return 0L
                        } else if (duration < minAudioDurationMs) {
                            QuartzUtil.showAlert(
                                context,
                                context.resources.getString(R.string.qz_audio_recording_starts_before_another_audio_error)
                            )
                            return 0L
                        }
                    } else if (duration < minAudioDurationMs) {
                        QuartzUtil.showAlert(
                            context,
                            context.resources.getString(R.string.qz_audio_recording_at_video_end_error)
                        )
                        return 0L
                    }
                    return duration
                }
            }

            // The helper asks for permission through the activity's handler, so the results
            // forwarded in onRequestPermissionsResult reach the grant callback set in onCreate.
            override val audioPermissionRequester: PermissionHandler get() {
                return permissionHandler
            }
        }

        // Grows the recording audio item with the take and keeps the timeline following it
        val timelineScroller by lazy {
            // Receives the Ref holders themselves, not their values, so it sees the start
            // position, duration and item that onAudioRecordStarted sets later.
            AudioRecordTimelineScroller(this, recordingStartPosition, timelineDuration, recordedAudioItem, recordingAudioItemView)
        }
        val listener = object : AudioRecordLayoutHelper.Listener {
            // Keeps the user's mute choice, since the player is muted during a take and restored
            // from this afterwards.
            private var isMutedOnRecodingStart = false

            // Clears selection without moving the toolbar, and locks both editors against touch.
            // It then adds a zero-length recorded item as an undoable edit, which becomes the last
            // tracker event that success or failure may discard. The timeline duration is captured
            // before the scroller is attached, and the player plays muted so the video advances
            // with the take.
            override fun onAudioRecordStarted(audioFilePath: String) {
                isAudioRecording = true
                isMutedOnRecodingStart = mediaPlayer?.isMuted ?: false
                resetTimelineAndOverlayEditor()
                timelineEditorView.isTouchable = false
                overlayEditorView.isTouchable = false
                val audioMediaClip = AudioMediaClip(
                    audioFilePath,
                    AudioType.RECORDED_AUDIO,
                    TrimmableTimeFrame(0, 0, 0)
                )
                val audioPosition = getTimelinePositionForNewAudio()
                val audioItem = TimelineMediaItem(audioMediaClip, audioPosition)
                recordedAudioItem.element = audioItem
                // recordEditEvent = true also skips the immediate player notification in
                // addMediaItemToTimelineEditor. The player learns of the new audio only in
                // onAudioRecordSuccess.
                recordingAudioItemView.element = addMediaItemToTimeline(audioItem, recordEditEvent = true)
                onMediaSourcesUpdated()
                mediaPlayer?.let {
                    timelineDuration.element = getTimelineDurationMs()
                    it.setVolumeMuted(true)
                    // Taken from the item's start, which getTimelinePositionForMediaItem may have
                    // clamped to the media end, rather than from the raw playhead.
                    recordingStartPosition.element = audioItem.timelinePositionMs.startTime
                    timelineEditorView.setTimelineScroller(timelineScroller)
                    timelineEditorView.postInvalidateOnAnimation()
                    it.play()
                }
            }

            // Shared cleanup, also run by onAudioRecordFailed. It stops playback, restores the
            // mute state, detaches the scroller and unlocks the timeline. The overlay editor stays
            // locked until onDismiss.
            override fun onAudioRecordFinished(audioFilePath: String) {
                isAudioRecording = false
                pauseVideo()
                mediaPlayer?.setVolumeMuted(isMutedOnRecodingStart)
                timelineEditorView.setTimelineScroller(null)
                timelineEditorView.isTouchable = true
            }

            override fun onAudioRecordSuccess(audioFilePath: String) {
                // A take stopped before any time passed has nothing to play: it goes, with its undo entry.
                val position = recordedAudioItem.element?.timelinePositionMs
                if (position != null && position.endTime <= position.startTime) {
                    editorEventTracker.discardLastEvent()
                    return
                }
                // Only a take with length reaches here, so the player is told to pick up the new
                // audio.
                mediaPlayer?.notifyTimelineMediaChanged()
            }

            // Only a take that started has an item to take back, with its undo entry (the last).
            override fun onAudioRecordFailed() {
                if (!isAudioRecording) return
                // Runs the same cleanup a normal finish would, with no file path to pass.
                onAudioRecordFinished("")
                editorEventTracker.discardLastEvent()
            }

            // Undoes what onAudioRecordToolSelected and onAudioRecordStarted locked: the vertical
            // scroll and touch on both editors.
            override fun onDismiss() {
                timelineEditorView.setTimelineScroller(null)
                timelineEditorView.isVerticalScrollEnabled = true
                timelineEditorView.isTouchable = true
                overlayEditorView.isTouchable = true
            }
        }
        // Inflating replaces the stub in the layout, so a second inflate of this stub would throw.
        // onAudioRecordToolSelected calls this method only while audioRecordLayoutHelper is null.
        val view =
            (findViewById<ViewStub>(R.id.audio_record_container_view_stub)).inflate()

        return AudioRecordLayoutHelper(
            this,
            view,
            lifecycle,
            helper,
            listener
        )
    }

    /**
     * The player is stored before the tracks are built because createAudioTrack and the overlay
     * tracks size themselves with getTimelineDurationMs, which falls back to 1 without a player.
     * The video track becomes the main track, and the editor is laid out and scrolled to the start
     * last, once every track is added.
     */
    private fun preparePlayer(timeline: Timeline) {
        val player = QuartzMediaPlayer(context, timeline, playerSurfaceView, lifecycle)

        player.setListener(object : MediaPlayerListener {
            override fun onPlayerStateChanged(playerState: MediaPlayerState) {
                // When playback ends the player is paused, so the play/pause icon returns to play.
                if (playerState == MediaPlayerState.ENDED) {
                    pauseVideo()
                }
            }

            override fun onPlayingStateChanged(isPlaying: Boolean) {
                updatePlayPauseButton(player)
            }
        })
        player.addFrameTimeUpdateListener(object : MediaPlayerFrameTimeListener {
            override fun onFrameTimeUpdate(
                mediaPositionMs: Long,
                mediaDurationMs: Long,
                timelinePositionMs: Long,
                timelineDurationMs: Long
            ) {
                this@VideoEditorActivity.onVideoPositionChanged(
                    mediaPositionMs,
                    mediaDurationMs,
                    timelinePositionMs,
                    timelineDurationMs
                )
            }
        })
        player.prepare()
        // The editor opens paused and unmuted, matching the initial volume icon.
        player.setPlayWhenReady(false)
        player.setVolumeMuted(false)
        this.mediaPlayer = player
        createVideoTrack(timeline)
        createAudioTrack(timeline)
        createOverlayTracks(timeline)
        timelineEditorView.uiController.setMainTimelineTrack(timeline.videoTrack)
        timelineEditorView.uiController.requestTimelineUpdate()
        timelineEditorView.requestTimelineLayout()
        timelineEditorView.scrollToStart()
    }

    /**
     * Called for each player frame update. The timeline follows the playhead only while playing or
     * after a user seek, so it does not fight a user's own scroll; at 15000 of 60000 ms it scrolls
     * to 0.25. Seek-to-start is enabled past 10 ms of media time, and seek-to-end until 50 ms
     * before the media end.
     */
    fun onVideoPositionChanged(mediaPositionMs: Long,
                               mediaDurationMs: Long,
                               timelinePositionMs: Long,
                               timelineDurationMs: Long,
                               isUserSeeked: Boolean = false) {
        if (isUserSeeked || mediaPlayer?.isPlaying == true) {
            timelineEditorView.scrollToDuration(
                timelinePositionMs.toFloat() / timelineDurationMs,
                notify = false
            )
        }
        updateTimeTextView(timelinePositionMs, timelineDurationMs)
        seekStartButton.isEnabled = mediaPositionMs > timelineScrollToleranceDuration
        seekEndButton.isEnabled = mediaPositionMs < (mediaDurationMs - 50)
        updateOverlayWidgetsVisibility(timelinePositionMs)
    }

    /**
     * Without a player the playhead reads as 0.
     */
    private fun getTimelinePositionMs(): Long {
        return mediaPlayer?.timelinePositionMs ?: 0L
    }

    /**
     * Falls back to 1 rather than 0, because callers divide by it to get scroll fractions.
     */
    private fun getTimelineDurationMs(): Long {
        return mediaPlayer?.timelineDurationMs ?: 1L
    }

    /**
     * Shows each overlay widget only while the given time lies in its item's frame, ends included:
     * an item at 2000..5000 is visible at 5000 and hidden at 5001. Widgets without a timeline item
     * tag are skipped, and the overlay editor is redrawn only when some widget changed state.
     */
    fun updateOverlayWidgetsVisibility(timelinePositionMs: Long) {
        var requiresInvalidate = false
        for (overlayWidget in overlayEditorView.overlayWidgets) {
            val timelineMediaItemView = overlayWidget.tag as? TimelineMediaItemView ?: continue
            val overlayWidgetStartTimeMs = timelineMediaItemView.params.timelinePosition.startTime
            val overlayWidgetEndTimeMs = timelineMediaItemView.params.timelinePosition.endTime
            val shouldHideWidget = !(timelinePositionMs in overlayWidgetStartTimeMs..overlayWidgetEndTimeMs)
            if (shouldHideWidget != overlayWidget.isHidden) {
                overlayWidget.isHidden = shouldHideWidget
                requiresInvalidate = true
            }
        }
        if (requiresInvalidate) {
            overlayEditorView.invalidate()
        }
    }

    /**
     * Callers pass timeline position and duration despite the parameter names. The total is drawn
     * as " / " followed by the time.
     */
    @SuppressLint("SetTextI18n")
    private fun updateTimeTextView(mediaPositionMs: Long, mediaDurationMs: Long) {
        val durationTimeStr = Util.getStringForTime(stringBuilder, formatter, mediaDurationMs)
        totalTimeTextView.text = " / $durationTimeStr"
        currentTimeTextView.text =
            Util.getStringForTime(stringBuilder, formatter, mediaPositionMs)
    }

    /**
     * Releases the thumbnail retriever and drops the player reference, so later null checks treat
     * the player as gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        videoFrameRetriever?.release()
        mediaPlayer = null
    }

    /**
     * Refreshes the icon at once instead of waiting for the player's playing-state callback, which
     * refreshes it again.
     */
    private fun handlePlayPause() {
        mediaPlayer?.let {
            it.handlePlayPause()
            updatePlayPauseButton(it)
        }
    }

    /**
     * Tooltips set through View need API 26, hence the guards; the volume button uses ViewCompat
     * instead.
     */
    private fun updatePlayPauseButton(player: QuartzMediaPlayer) {
        if (player.isPlaying) {
            playPauseButton.setImageResource(R.drawable.qz_pause)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                playPauseButton.setTooltipText(getString(R.string.qz_label_pause))
            }

        } else {
            playPauseButton.setImageResource(R.drawable.qz_play_arrow)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                playPauseButton.setTooltipText(getString(R.string.qz_label_play))
            }
        }
    }

    /**
     * Builds an untouchable container track spanning the given frame. Touch goes to its child item
     * views, and the default track renderer draws it.
     */
    private fun createTimelineTrackView(timelineFrame: TimeFrame, height: Int, topMargin: Int, bottomMargin: Int) : TimelineTrackView {
        val params = TimelineMediaItemView.TimelineParams(
            timelineFrame,
            height
        ).apply {
            margin.top = topMargin
            margin.bottom = bottomMargin
        }
        val trackView = TimelineTrackView(this.context, params)
        trackView.isTouchable = false
        trackView.setRenderer(
            DefaultTimelineTrackItemRenderer(
                trackView, TimelineTrackUiProperties(
                    context
                )
            )
        )
        return trackView
    }

    /**
     * Item views get the default track height and are touchable. With attachRenderer false no
     * renderer is set.
     */
    private fun createTimelineMediaItemView(timelineMediaItem: TimelineMediaItem, uiProperties: TimelineMediaItemUiProperties, attachRenderer: Boolean = true) : TimelineMediaItemView {
        val params = TimelineMediaItemView.TimelineParams(
            timelineMediaItem.timelinePositionMs,
            this@VideoEditorActivity.resources.getDimension(R.dimen.editor_timeline_track_default_height).toInt()
        )
        return TimelineMediaItemView(context, params, timelineMediaItem)
            .also {
                it.isTouchable = true
                it.setRenderer(if (attachRenderer) DefaultTimelineMediaItemRenderer(it, uiProperties) else null)
            }
    }

    /**
     * The audio track spans the whole timeline, is pinned to the bottom, and draws itself in the
     * empty-audio colour. Existing items are added as loading, so no undo events, selection or
     * per-item player notifications happen. onMediaSourcesUpdated then sets the no-audio label
     * when the track is empty.
     */
    private fun createAudioTrack(timeline: Timeline) {
        val itemMargin = this@VideoEditorActivity.resources.getDimension(R.dimen.editor_timeline_media_item_margin).toInt()
        val timeFrame = TimeFrame(0, getTimelineDurationMs())
        val trackView = createTimelineTrackView(
            timeFrame,
            height = this@VideoEditorActivity.resources.getDimension(R.dimen.editor_timeline_track_default_height).toInt(),
            topMargin = QuartzUtil.dpToPx(1f, context),
            bottomMargin = itemMargin
        )

        val uiProperties = TimelineMediaItemUiProperties(
            context = this@VideoEditorActivity,
            mediaItemBackgroundColor = ContextCompat.getColor(
                this@VideoEditorActivity,
                R.color.editor_timeline_empty_audio_track_color
            )
        )
        trackView.setRenderer(DefaultTimelineMediaItemRenderer(trackView, uiProperties))
        this.audioLayerView = trackView

        timelineEditorView.addMediaTrackView(trackView, pinToBottom = true)
        timeline.audioTrack.mediaItems.forEach { item ->
            addMediaItemToTimelineEditor(item, recordEditEvent = false, loadingTimeline = true)
        }
        onMediaSourcesUpdated()
    }

    /**
     * Requires the video track's first item to be a VideoMediaClip: an empty list throws
     * IndexOutOfBoundsException and any other clip throws ClassCastException. The item view gets
     * the clip's trim data and the 1000 ms minimum, and is wired to
     * MediaItemTimelinePositionListener rather than setMediaItemTimelinePositionListener.
     */
    private fun createVideoTrack(timeline: Timeline) {
        val itemMargin = this@VideoEditorActivity.resources.getDimension(R.dimen.editor_timeline_media_item_margin).toInt()
        val timelineDuration = timeline.duration
        val videoMediaItem = timeline.videoTrack.mediaItems[0]
        val videoMediaClip = videoMediaItem.mediaClip as VideoMediaClip
        val trackView = createTimelineTrackView(
            timelineFrame = videoMediaItem.timelinePositionMs,
            height = this@VideoEditorActivity.resources.getDimension(R.dimen.editor_timeline_video_track_height).toInt(),
            topMargin =  itemMargin,
            bottomMargin = 0
        )

        val videoMediaItemView = TimelineMediaItemView(
            context,
            TimelineMediaItemView.TimelineParams(
                videoMediaItem.timelinePositionMs,
                this@VideoEditorActivity.resources.getDimension(R.dimen.editor_timeline_track_default_height).toInt(),
                videoMediaClip.positionDataMs,
                minVideoDurationMs
            ),
            videoMediaItem
        )
        videoMediaItemView.setTimelinePositionUpdateListener(MediaItemTimelinePositionListener(this, videoMediaItem, videoMediaItemView))
        videoMediaItemView.isTouchable = true

        videoMediaItemView.setRenderer(
            TimelineVideoTrackRenderer(
                videoMediaItemView,
                timelineDuration,
                createVideoFrameRetriever(videoMediaClip.filePath),
                TimelineVideoItemUiProperties(
                    context = this@VideoEditorActivity,
                    selectionUiProperties = TimelineMediaItemSelectionUiProperties(
                        context = this@VideoEditorActivity,
                        trimHandleSize = Size(
                            this@VideoEditorActivity.resources.getDimension(R.dimen.editor_timeline_video_drag_handle_width).toInt(),
                            this@VideoEditorActivity.resources.getDimension(R.dimen.editor_timeline_drag_handle_height).toInt()
                        )
                    )
                )
            )
        )
        // Unlike the audio and overlay tracks, the video track is not pinned to the bottom.
        trackView.addChild(videoMediaItemView)
        timelineEditorView.addMediaTrackView(trackView, pinToBottom = false)
    }

    /**
     * Each overlay item gets its own track through addMediaItemToTimelineEditor, loaded without
     * undo events or selection.
     */
    private fun createOverlayTracks(timeline: Timeline) {
        timeline.overlayMediaTracks.forEach { editorTrack ->
            editorTrack.mediaItems.forEach { timelineItem ->
                addMediaItemToTimelineEditor(timelineItem, recordEditEvent = false, loadingTimeline = true)
            }
        }
    }

    /**
     * Returns the existing retriever when there is one; in that case the path argument is not
     * applied, since setDataSource runs only when the retriever is created.
     */
    private fun createVideoFrameRetriever(videoFilePath: String): VideoFrameRetriever {
        val videoFrameRetriever = videoFrameRetriever ?: VideoFrameRetriever(
            context,
            lifecycleScope
        ).also {
            it.setDataSource(videoFilePath)
            it.setDestinationFrameSize(
                context.resources.getDimension(R.dimen.editor_timeline_video_thumbnail_width).toInt(),
                context.resources.getDimension(R.dimen.editor_timeline_video_track_height).toInt()
            )
            this.videoFrameRetriever = it
        }
        return videoFrameRetriever
    }

    /**
     * Picks the colour, stroke, icon and label from the clip kind. Recorded audio gets its own
     * colour, and every audio item a stroke. Masks and shapes get an icon by type, while text
     * overlays show their text as the label and have no icon.
     */
    private fun getMediaItemUiProperties(mediaClip: MediaClip): TimelineMediaItemUiProperties {
        var itemColor = ContextCompat.getColor(
            this,
            R.color.editor_timeline_media_item_color
        )
        var strokeWidth = 0f
        var leading: Int? = null
        var trailing: Drawable? = null
        var bodyText: String? = null
        when (mediaClip) {
            is VideoMediaClip -> {
                leading = R.drawable.qz_video
            }

            is AudioMediaClip -> {
                leading = R.drawable.qz_mic
                if (mediaClip.audioType == AudioType.RECORDED_AUDIO) {
                    itemColor = ContextCompat.getColor(
                        this,
                        R.color.editor_timeline_media_recorded_audio_color
                    )
                }
                strokeWidth = resources.getDimension(R.dimen.editor_timeline_media_item_stroke_width)
            }

            is OverlayMediaClip -> {
                when (mediaClip.overlay) {
                    is MaskOverlay -> {
                        val drawable = when (mediaClip.overlay.type) {
                            MaskOverlay.MaskType.BLOCK -> R.drawable.qz_block_rectangle

                            MaskOverlay.MaskType.BLUR -> R.drawable.qz_blur
                        }
                        leading = drawable
                    }

                    is ShapeOverlay -> {
                        val icon = when (mediaClip.overlay) {
                            is RectangleOverlay -> {
                                R.drawable.qz_rectangle
                            }

                            is OvalOverlay -> {
                                R.drawable.qz_circle
                            }

                            is ArrowOverlay -> {
                                R.drawable.qz_shape_arrow
                            }
                        }
                        leading = icon
                    }

                    is TextOverlay -> {
                        bodyText = mediaClip.overlay.text
                    }
                }
            }
        }

        return TimelineMediaItemUiProperties(
            context = this,
            label = bodyText,
            mediaItemBackgroundColor = itemColor,
            leadingIcon = leading?.let { ContextCompat.getDrawable(context, it) },
            trailingIcon = trailing,
            strokeWidth = strokeWidth
        )
    }

    /**
     * Updates the model first and then the views. Every overlay goes into a new overlay track of
     * its own, while audio and video join the existing tracks. Undo and redo of adds and deletes
     * call this with recordEditEvent false.
     */
    private fun addMediaItemToTimeline(timelineMediaItem: TimelineMediaItem, recordEditEvent: Boolean): TimelineMediaItemView {
        val mediaClip = timelineMediaItem.mediaClip

        //Add media item to the appropriate track
        when (mediaClip) {
            is OverlayMediaClip -> {
                this.timeline.addTrack(TimelineTrack(MediaType.OVERLAY).apply {
                    addMediaItem(timelineMediaItem)
                })
            }
            is AudioMediaClip -> {
                this.timeline.audioTrack.addMediaItem(timelineMediaItem)
            }
            is VideoMediaClip -> {
                this.timeline.videoTrack.addMediaItem(timelineMediaItem)
            }
        }
        return addMediaItemToTimelineEditor(timelineMediaItem, recordEditEvent)
    }

    /**
     * For overlays it builds the widget, a full-width track and an item view, and links the widget
     * and the item view through each other's tag. That link is what selection syncing, visibility
     * and deletion look up. loadingTimeline suppresses selection and player notification for items
     * that already existed.
     */
    private fun addMediaItemToTimelineEditor(timelineMediaItem: TimelineMediaItem, recordEditEvent: Boolean, loadingTimeline: Boolean = false) : TimelineMediaItemView {
        val timelineDuration = getTimelineDurationMs()
        val timelineMediaItemView: TimelineMediaItemView
        val mediaClip = timelineMediaItem.mediaClip
        when(mediaClip) {
            is OverlayMediaClip -> {
                val overlayWidget = OverlayWidgetFactory.getWidget(this, mediaClip)
                if (overlayWidget is MaskOverlayWidget) {
                    // Mask widgets are given the surface view's renderer.
                    overlayWidget.setShaderRenderer(playerSurfaceView.renderer)
                }

                val timelineItemView: TimelineMediaItemView

                val timelineTrackView = createTimelineTrackView(
                    timelineFrame = TimeFrame(0, timelineDuration),
                    height = resources.getDimension(R.dimen.editor_timeline_track_default_height).toInt(),
                    topMargin = resources.getDimension(R.dimen.editor_timeline_media_item_margin).toInt(),
                    bottomMargin = resources.getDimension(R.dimen.editor_timeline_media_item_margin).toInt()
                )
                // While a widget is being transformed on the player, its timeline item's own
                // transform actions are disabled. Each change redraws the item.
                overlayWidget.setTransformationStateListener(object : OverlayWidget.ItemTransformationStateListener {
                    override fun onStartTransformation() {
                        (overlayWidget.tag as? TimelineMediaItemView)?.isTransformationActionsEnabled = false
                    }

                    override fun onStopTransformation() {
                        (overlayWidget.tag as? TimelineMediaItemView)?.isTransformationActionsEnabled = true
                    }

                    override fun onItemTransformed() {
                        (overlayWidget.tag as? TimelineMediaItemView)?.invalidate()
                    }
                })
                overlayWidget.setOverlayTransformationStateListener(MediaItemOverlayListener(overlayWidget, this))

                timelineItemView = createTimelineMediaItemView(timelineMediaItem, getMediaItemUiProperties(mediaClip))
                setMediaItemTimelinePositionListener(timelineItemView, timelineMediaItem)

                timelineTrackView.addChild(timelineItemView)
                timelineItemView.tag = overlayWidget
                overlayWidget.timelineMediaItem = timelineMediaItem
                overlayWidget.tag = timelineItemView

                //add track to the main timeline editor and add the widget to the overlay editor view
                timelineEditorView.addMediaTrackView(timelineTrackView)

                overlayEditorView.addOverlayWidget(overlayWidget)

                // A newly added overlay is selected and scrolled to. The scroll is posted, so it
                // runs after the new track has been added to the editor.
                if (!loadingTimeline) {
                    timelineEditorView.selectTimelineMediaItem(timelineItemView)
                    onTimelineMediaItemViewSelected(timelineItemView)
                    timelineEditorView.post {
                        timelineEditorView.scrollToTimelineMediaItemView(timelineItemView)
                    }
                }

                timelineMediaItemView = timelineTrackView
            }
            is AudioMediaClip -> {
                timelineMediaItemView = createTimelineMediaItemView(timelineMediaItem, getMediaItemUiProperties(mediaClip))
                // Audio items have their transformation actions turned off.
                timelineMediaItemView.isTransformationActionsEnabled = false
                setMediaItemTimelinePositionListener(timelineMediaItemView, timelineMediaItem)

                audioLayerView?.addChild(timelineMediaItemView)
                audioLayerView?.requestChildLayout(timelineMediaItemView)
                // Only plain re-adds, such as undoing a delete, notify the player here. New
                // recordings notify it on success, and items added while loading do not notify it
                // at all.
                if (!recordEditEvent && !loadingTimeline) {
                    timelineEditorView.invalidate(timelineMediaItemView)
                    mediaPlayer?.notifyTimelineMediaChanged()
                    onMediaSourcesUpdated()
                }
            }
            is VideoMediaClip -> {
                timelineMediaItemView = createTimelineMediaItemView(timelineMediaItem, getMediaItemUiProperties(mediaClip))
                setMediaItemTimelinePositionListener(timelineMediaItemView, timelineMediaItem)

                videoLayerView?.addChild(timelineMediaItemView)
                videoLayerView?.requestChildLayout(timelineMediaItemView)
                timelineEditorView.invalidate(timelineMediaItemView)
            }
        }
        // Undo deletes the item and redo re-adds it, both with recordEditEvent false, so replaying
        // an event adds no new events to the tracker.
        if (recordEditEvent) {
            val editEvent = object : EditEvent {
                override fun undo() {
                    deleteTimelineMediaItem(timelineMediaItem, recordEditEvent = false)
                }

                override fun redo() {
                    addMediaItemToTimeline(timelineMediaItem, recordEditEvent = false)
                }
            }
            editorEventTracker.addEvent(editEvent)
        }
        return timelineMediaItemView
    }

    fun seekPositionOnTransformation(data: TransformationData, positionFrame: TimeFrame, animate: Boolean = false) {
        seekPositionOnTransformation(data, positionFrame.startTime, positionFrame.endTime, animate)
    }

    /**
     * Moves the playhead to match a drag: a left-edge resize goes to start + 10 ms, a right-edge
     * resize to end − 10 ms, and a move to start + 10 ms. Example: a 60000 ms timeline and a right
     * edge at 15000 give 14990 / 60000 ≈ 0.2498. onTimelineScrolled only seeks the player, so
     * animate also scrolls the timeline over 800 ms. Any other change only refreshes overlay
     * visibility.
     */
    fun seekPositionOnTransformation(data: TransformationData, startTime: Long, endTime: Long, animate: Boolean) {
        var seekTime: Long? = null
        var tolerance = 0L
        when (data) {
            is RectBoundScaleTransformationData -> {
                when (data.horizontalEdge) {
                    HorizontalEdge.LEFT -> {
                        seekTime = startTime
                        tolerance = 1
                    }
                    HorizontalEdge.RIGHT -> {
                        seekTime = endTime
                        tolerance = -1
                    }
                    else -> {
                        // no op
                    }
                }
            }
            is TranslationTransformationData -> {
                seekTime = startTime
                tolerance = 1
            }
            else -> {
                //no op
            }
        }
        if (seekTime != null) {
            val timelinePositionPercent = (seekTime + (timelineScrollToleranceDuration * tolerance)).toFloat() / getTimelineDurationMs()
            onTimelineScrolled(timelinePositionPercent)
            if (animate) {
                timelineEditorView.scrollToDuration(timelinePositionPercent, durationMs = 800, notify = false)
            }
        } else {
            mediaPlayer?.timelinePositionMs?.let {
                updateOverlayWidgetsVisibility(it)
            }
        }
    }

    /**
     * Snapshots the frame when a drag starts and writes each live update into the model. On
     * completion it records an undo/redo pair of the old and new frames, which calls
     * reconfigureParams so the view follows the model. Overlay items refresh widget visibility
     * during the drag.
     */
    private fun setMediaItemTimelinePositionListener(timelineItemView: TimelineMediaItemView, timelineMediaItem: TimelineMediaItem) {
        timelineItemView.setTimelinePositionUpdateListener(object : TimelinePositionUpdateListener {
            private var startTimePosition: Long = 0
            private var endTimePosition: Long = 0

            override fun onTimelineMediaItemTransformStart() {
                startTimePosition = timelineMediaItem.timelinePositionMs.startTime
                endTimePosition = timelineMediaItem.timelinePositionMs.endTime
                isTimelineItemTransformInProgress = true
            }

            override fun onTimelinePositionUpdated(timelinePosition: TimeFrame) {
                // Writes into the item's existing frame rather than replacing it, so the model and
                // the view share the same values.
                timelineMediaItem.timelinePositionMs.set(timelinePosition.startTime, timelinePosition.endTime)

                if (timelineItemView.tag is OverlayWidget) {
                    updateOverlayWidgetsVisibility(getTimelinePositionMs())
                }
            }

            override fun onTimelineItemTransformationCompleted() {
                val oldStartTime = startTimePosition
                val oldEndTime = endTimePosition
                val newStartTime = timelineMediaItem.timelinePositionMs.startTime
                val newEndTime = timelineMediaItem.timelinePositionMs.endTime
                editorEventTracker.addEvent(object : EditEvent {
                    override fun undo() {
                        timelineMediaItem.timelinePositionMs.set(oldStartTime, oldEndTime)
                        timelineItemView.reconfigureParams()
                    }

                    override fun redo() {
                        timelineMediaItem.timelinePositionMs.set(newStartTime, newEndTime)
                        timelineItemView.reconfigureParams()
                    }
                })
                isTimelineItemTransformInProgress = false
            }
        })
    }

    private fun pauseVideo() {
        this.mediaPlayer?.pause()
    }

    /**
     * The audio track's renderer is the DefaultTimelineMediaItemRenderer set in createAudioTrack.
     * Its label is cleared when any audio item exists and shows the no-audio message otherwise.
     */
    fun onMediaSourcesUpdated() {
        // Sync the trimmed position data of the video clip
        val videoMediaItem = timeline.videoTrack.mediaItems.getOrNull(0)
        val videoMediaClip = videoMediaItem?.mediaClip as? VideoMediaClip
        val videoCropPositions = videoMediaClip?.positionDataMs
        if (videoCropPositions != null) {
            videoCropPositions.copyTo(timelinePositionData)
        } else {
            timelinePositionData.reset()
        }

        audioLayerView?.let {
            if (timeline.audioTrack.mediaItems.count() > 0) {
                (it.renderer as DefaultTimelineMediaItemRenderer).properties.label = null
            } else {
                (it.renderer as DefaultTimelineMediaItemRenderer).properties.label =
                    context.getString(R.string.qz_no_audio_track_message)
            }
            it.invalidate()
        }
    }

    /**
     * Pauses and selects the video clip's item view from code, since the cut tool works on that
     * item.
     */
    override fun onVideoCutToolSelected() {
        pauseVideo()
        timeline.videoTrack.mediaItems.getOrNull(0)?.let { timelineItem ->
            timelineEditorView.findMediaItemView(timelineItem)?.let { view ->
                timelineEditorView.selectTimelineMediaItem(view, true, true)
            }
        }
    }

    /**
     * Builds the helper once, as its ViewStub can be inflated only once, then shows it with the
     * back dispatcher. Vertical scroll stays disabled until the helper's onDismiss.
     */
    override fun onAudioRecordToolSelected() {
        pauseVideo()
        if (audioRecordLayoutHelper == null) {
            audioRecordLayoutHelper = createAudioRecordLayoutHelper()
        }
        audioRecordLayoutHelper?.show(onBackPressedDispatcher)
        timelineEditorView.scrollVertically(0, 200)
        timelineEditorView.isVerticalScrollEnabled = false
    }

    /**
     * Adds the overlay at the playhead as an undoable edit. addMediaItemToTimelineEditor then
     * selects it and scrolls it into view.
     */
    override fun onOverlayToolSelected(overlay: Overlay) {
        pauseVideo()
        val timelinePositionMs = getTimelinePositionForNewOverlay()
        addMediaItemToTimeline(TimelineMediaItem(OverlayMediaClip(overlay), timelinePositionMs), true)
    }

    /**
     * Returns the view bounds when the scale factor should be left out, and the overlay parent
     * bounds otherwise.
     */
    override fun getOverlayContainerBounds(withoutScaleFactor: Boolean): Rect {
        return if (withoutScaleFactor) {
            overlayEditorView.viewBounds
        } else {
            overlayEditorView.overlayParentBounds
        }
    }

    override fun getCurrentOverlayScaleFactor(): Float {
        return overlayEditorView.overlayScaleFactor
    }

    override fun onNavigatedBackToMainToolbar() {
        resetUiToDefaultState()
    }

    /**
     * Copies a text overlay's text into its timeline item's label so both show the same text.
     * Widgets without an item view, or with another renderer, are ignored.
     */
    override fun onTextOverlayLabelChanged(overlayWidget: OverlayWidget) {
        val timelineItemView = overlayWidget.tag as? TimelineMediaItemView ?: return
        if (overlayWidget.overlay is TextOverlay) {
            val timelineItemRenderer = timelineItemView.renderer
            if (timelineItemRenderer is DefaultTimelineMediaItemRenderer) {
                timelineItemRenderer.properties.label = overlayWidget.overlay.text
                timelineItemView.invalidate()
            }
        }
    }

    /**
     * Deletes through the timeline item view linked in the widget's tag, as an undoable edit.
     */
    override fun deleteOverlayWidget(overlayWidget: TextOverlayWidget) {
        val timelineMediaItemView = overlayWidget.tag as? TimelineMediaItemView
        timelineMediaItemView?.let { itemView ->
            deleteTimelineMediaItemView(itemView, recordEditEvent = true)
        }
    }

    /**
     * The full reset, which also returns the toolbar to its main page.
     */
    private fun resetUiToDefaultState() {
        toolbarManager.navigateToMainToolbar(true)
        resetTimelineAndOverlayEditor()
    }

    /**
     * Clears selection in both editors and swaps back to the player actions without touching the
     * toolbar. onAudioRecordStarted relies on this so the recording toolbar stays up.
     */
    private fun resetTimelineAndOverlayEditor() {
        overlayEditorView.clearWidgetSelection(true)
        timelineEditorView.clearTimelineMediaItemSelection(true)
        timelineItemActionsContainer.visibility = View.GONE
        playerSecondaryActionsContainer.visibility = View.VISIBLE
    }

    /**
     * For an overlay it selects the widget and opens its toolbar. When the playhead lies outside
     * the item, it scrolls to 10 ms inside the nearer edge: item 20000..23000 with the playhead at
     * 10000 gives 20010, or about 0.3335 of a 60000 ms timeline over 400 ms. Items without a media
     * item reset the UI instead.
     */
    private fun onTimelineMediaItemViewSelected(timelineItemView: TimelineMediaItemView) {
        if (timelineItemView.mediaItem == null) {
            resetUiToDefaultState()
            return
        }
        when (timelineItemView.mediaItem.mediaClip) {
            is OverlayMediaClip -> {
                val overlayWidget = timelineItemView.tag as? OverlayWidget
                if (overlayWidget == null) return
                overlayEditorView.setOverlayWidgetSelection(overlayWidget, true)
                toolbarManager.onOverlayWidgetSelected(overlayWidget)
                val timelineMediaItemPositionMs = timelineItemView.mediaItem.timelinePositionMs
                val timelinePositionMs = getTimelinePositionMs()
                if (!timelineMediaItemPositionMs.contains(timelinePositionMs)) {
                    val startTimeDiff = abs(timelineMediaItemPositionMs.startTime - timelinePositionMs)
                    val endTimeDiff = abs(timelineMediaItemPositionMs.endTime - timelinePositionMs)
                    val scrollPositionTime = if (startTimeDiff < endTimeDiff) {
                        timelineMediaItemPositionMs.startTime + timelineScrollToleranceDuration
                    } else {
                        timelineMediaItemPositionMs.endTime - timelineScrollToleranceDuration
                    }
                    timelineEditorView.scrollToDuration(scrollPositionTime.toFloat() / getTimelineDurationMs(), 400)
                }

            }
            is AudioMediaClip, is VideoMediaClip -> {
                toolbarManager.navigateToMainToolbar(true)
            }
            else -> {}
        }
        // Every item but the video clip can be deleted, and the delete is recorded as undoable.
        // The click listener is replaced on each selection so it acts on the item just selected.
        if (timelineItemView.mediaItem.mediaClip.type != MediaType.VIDEO) {
            deleteButton.isEnabled = true
            deleteButton.visibility = View.VISIBLE
            deleteButton.setOnClickListener {
                pauseVideo()
                deleteTimelineMediaItem(timelineItemView.mediaItem, recordEditEvent = true)
            }
        } else {
            deleteButton.visibility = View.GONE
            deleteButton.isEnabled = false
            deleteButton.setOnClickListener(null)

        }
        playerSecondaryActionsContainer.visibility = View.GONE
        timelineItemActionsContainer.visibility = View.VISIBLE
    }

    /**
     * Finds the view for a model item. When none exists, nothing is removed and no event is
     * recorded.
     */
    private fun deleteTimelineMediaItem(timelineMediaItem: TimelineMediaItem, recordEditEvent: Boolean) {
        timelineEditorView.findMediaItemView(timelineMediaItem)?.let { view ->
            deleteTimelineMediaItemView(timelineMediaItemView = view, recordEditEvent = recordEditEvent)
        }
    }

    /**
     * An overlay goes with its whole track: the track view, the widget and the model track. An
     * audio item is removed only from its track, and the model changes only when the view removal
     * succeeded, after which the player and the audio label are refreshed. A video item falls into
     * the empty branch.
     */
    private fun deleteTimelineMediaItemView(timelineMediaItemView: TimelineMediaItemView, recordEditEvent: Boolean) {
        val timelineItem = timelineMediaItemView.mediaItem
        if (timelineItem == null) {
            return
        }
        when (timelineItem.mediaClip.type) {
            MediaType.OVERLAY -> {
                val timelineTrackView = timelineMediaItemView.parent as? TimelineTrackView
                val overlayWidget = timelineMediaItemView.tag
                if (timelineTrackView != null) {
                    timelineEditorView.removeMediaTrackView(timelineTrackView)
                    if (overlayWidget is OverlayWidget) {
                        overlayEditorView.removeOverlayWidget(overlayWidget)
                    }
                    timeline.findTrackByMediaItem(timelineItem)?.let { track ->
                        timeline.removeTrack(track)
                    }
                    resetUiToDefaultState()
                }
            }
            MediaType.AUDIO -> {
                val timelineTrackView = timelineMediaItemView.parent as? TimelineTrackView
                if (timelineTrackView != null) {
                    timelineEditorView.clearTimelineMediaItemSelection(false)
                    if (timelineTrackView.removeChild(timelineMediaItemView)) {
                        timeline.findTrackByMediaItem(timelineItem)?.removeMediaItem(timelineItem)
                        timelineEditorView.invalidate()
                        resetUiToDefaultState()
                        mediaPlayer?.notifyTimelineMediaChanged()
                        onMediaSourcesUpdated()
                    }
                }
            }
            else -> {

            }
        }
        // Undo re-adds the item through the model and redo deletes it again, neither recording a
        // new event.
        if (recordEditEvent) {
            val editEvent = object : EditEvent {
                override fun undo() {
                    addMediaItemToTimeline(timelineItem, recordEditEvent = false)
                }

                override fun redo() {
                    deleteTimelineMediaItem(timelineItem, recordEditEvent = false)
                }
            }
            editorEventTracker.addEvent(editEvent)
        }
    }

    /**
     * Forwarded to the permission handler, whose grant callback set in onCreate starts the
     * recording.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        permissionHandler.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Called by the tracker when an event runs; refreshes the undo, redo, save and back-confirm
     * states.
     */
    override fun onEventExecuted() {
        updateEditorEventButtonsState()
    }
}
