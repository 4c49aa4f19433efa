/*
 * Plays an editing timeline's video track with its audio track laid over it through a single
 * ExoPlayer, and reports playback state and position to listeners. The media source builder cuts
 * each video item into stretches at audio boundaries, and the stretches are concatenated in
 * timeline order. Each stretch is either a video-only clip merged with a clipped audio-only
 * source, or video played silent. prepare must run first: it builds the player, attaches the GL
 * surface, loads the sources and registers for lifecycle events, and any seek made before the
 * player reports READY is held and made on READY. While playing, a main-thread runnable polls the
 * position and sends media and timeline positions to frame-time listeners. Media positions are
 * sums over window lengths, and timeline positions add the single clip's trimmed start.
 */
package com.zoho.quartz.player

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.SurfaceTexture
import android.os.Handler
import android.os.Looper
import android.view.Surface
import android.view.WindowManager
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.util.Util
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.RenderersFactory
import androidx.media3.exoplayer.SeekParameters
import androidx.media3.exoplayer.source.ClippingMediaSource
import androidx.media3.exoplayer.source.ConcatenatingMediaSource
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.FilteringMediaSource
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.MergingMediaSource
import com.zoho.quartz.editor.model.AudioMediaClip
import com.zoho.quartz.editor.model.Timeline
import com.zoho.quartz.editor.model.TimelineMediaItem
import com.zoho.quartz.editor.model.TrimmableTimeFrame
import com.zoho.quartz.editor.model.VideoMediaClip
import com.zoho.quartz.editor.opengl.GlRenderer
import com.zoho.quartz.editor.opengl.PlayerSurfaceView
import com.zoho.quartz.extensions.displayCompat
import java.util.ArrayList
import java.util.Formatter
import kotlin.math.max
import kotlin.math.roundToLong

@SuppressLint("UnsafeOptInUsageError")
class QuartzMediaPlayer(val activity: Activity, val timeline: Timeline, val surfaceView: PlayerSurfaceView, private val lifecycle: Lifecycle) {

    private val context: Activity = activity
    /**
     * Lateinit: every member that touches the player, including the lifecycle callbacks, needs
     * prepare to have run first.
     */
    private lateinit var player: ExoPlayer

    /**
     * Scratch Window reused by every getWindow call, so each read must use its durationMs before
     * the next getWindow call overwrites it.
     */
    private val timelineWindow = androidx.media3.common.Timeline.Window()
    private val mediaSourceFactory = DefaultMediaSourceFactory(activity)

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself from runPlayerPositionUpdate, forming a loop that onIsPlayingChanged starts
     * with post and stops with removeCallbacks.
     */
    private val positionUpdateRunnable = Runnable { runPlayerPositionUpdate() }

    private val frameUpdateListeners = ArrayList<MediaPlayerFrameTimeListener>()
    private var isMediaPlaying = false
    /**
     * Read only by prepare's delayed seek, which goes to one ms before it, or to 1 ms when it is
     * 0.
     */
    private var lastKnownPauseTime = 0L

    /**
     * True from each prepareMediaSources call until the next STATE_READY; while it is set, seekTo
     * stores positions in pendingSeek instead of seeking.
     */
    private var isPlayerPreparationPending = true
    /** A media position and its releaseBuffer, to seek to once the sources are ready. */
    private var pendingSeek: Pair<Long, Boolean>? = null
    /**
     * Polls a bit faster than the display refreshes: at 60 Hz, 1000/60 = 16 ms, times 0.75 gives
     * 12 ms, and the 16 ms fallback also gives 12. It needs context, which is initialized above
     * it, since property initializers run in order.
     */
    private var frameUpdateInterval: Long = (getFrameUpdateInterval() * 0.75f).toLong()
    private var volume = 1.0f

    private var isSingleVideoFlow = false
    /**
     * In single-video flow this holds the clip's trimmed source range, and its startTime converts
     * between media and timeline positions.
     */
    private val timelinePositionData = TrimmableTimeFrame(0L, 0L, 0L)

    /**
     * Sum of all window lengths, refreshed on each STATE_READY.
     */
    var mediaDurationMs: Long = 0
        private set
    /**
     * Buffer and formatter reused by getFormattedTime, so formatting does not allocate per call.
     */
    private val stringBuilder = StringBuilder()
    private val formatter: Formatter = Formatter(stringBuilder)

    private var listener:MediaPlayerListener? = null
    private var videoSurface: Surface? = null

    fun setListener(listener: MediaPlayerListener?) {
        this.listener = listener
    }

    /**
     * Walks each video item from its timeline start, one stretch per pass: each pass either moves
     * currentTime to the stretch end and continues, or breaks to the next video item.
     */
    @SuppressLint("UnsafeOptInUsageError")
    private  fun createTimelineMediaSource(): MediaSource {
        isSingleVideoFlow = false
        timelinePositionData.reset()
        val mediaSourceChain = ArrayList<MediaSource>()
        val videoTrack = timeline.getVideoTrack().mediaItems
        val audioTrack = timeline.getAudioTrack().mediaItems
        for (i in videoTrack.indices) {
            val item = videoTrack[i]
            val videoMediaClip = item.mediaClip as VideoMediaClip
            val mediaItem = MediaItem.fromUri(videoMediaClip.filePath)
            var currentTime = item.timelinePositionMs.startTime
            var shiftTime = 0L

            // With exactly one video, the clip runs from its own trimmed start (videoStart 0,
            // videoEnd its trimmed length), and the audio items are shifted back by that start
            // while the walk runs.
            val videoEnd = if (videoTrack.size == 1 ) {
                isSingleVideoFlow = true
                val endTime = videoMediaClip.positionDataMs.endTime - videoMediaClip.positionDataMs.startTime
                timelinePositionData.set(videoMediaClip.positionDataMs)
                shiftTime = videoMediaClip.positionDataMs.startTime
                for (audioTrackMediaItem in audioTrack) {
                    audioTrackMediaItem.timelinePositionMs.shift(-shiftTime)
                }
                endTime
            } else {
                item.timelinePositionMs.endTime
            }

            // With several videos, currentTime minus videoStart is the offset into the item, which
            // is added to the clip's source start.
            val videoStart = if(videoTrack.size == 1 )  0L else item.timelinePositionMs.startTime

            while (true) {
                var audioMediaItemAtIndex: TimelineMediaItem? = null
                var lastReachedAudioIndex = -1

                // Last audio item that covers the current time
                for (index in audioTrack.lastIndex downTo 0) {
                    val candidateAudioItem = audioTrack[index]
                    if (currentTime >= candidateAudioItem.timelinePositionMs.startTime && currentTime < candidateAudioItem.timelinePositionMs.endTime) {
                        audioMediaItemAtIndex = candidateAudioItem
                        lastReachedAudioIndex = index
                        break
                    }
                }
                if (audioMediaItemAtIndex != null) {
                    // The stretch ends at the earlier of the video end and this audio's end;
                    // audioIncrementIndex 1 means the audio outlasts the video, so after this
                    // stretch the walk ends instead of continuing.
                    var endTimeFrameRefTime = videoEnd
                    var audioIncrementIndex =  0
                    if (audioMediaItemAtIndex.timelinePositionMs.endTime < videoEnd) {
                        endTimeFrameRefTime = audioMediaItemAtIndex.timelinePositionMs.endTime
                    } else {
                        audioIncrementIndex =  1
                    }
                    // A later audio item starting inside the stretch cuts it shorter, so the next
                    // pass picks that item up.
                    for (audioIndex in (lastReachedAudioIndex + 1) until audioTrack.size) {
                        val futureAudioMediaItem = audioTrack[audioIndex]
                        if (currentTime <= futureAudioMediaItem.timelinePositionMs.startTime && futureAudioMediaItem.timelinePositionMs.startTime < endTimeFrameRefTime) {
                            if (futureAudioMediaItem.timelinePositionMs.startTime < endTimeFrameRefTime) {
                                endTimeFrameRefTime = futureAudioMediaItem.timelinePositionMs.startTime
                                audioIncrementIndex = 0
                            }
                        }
                    }
                    val videoMediaSourceForCurrentTime =  mediaSourceFactory.createMediaSource(mediaItem)
                    val videoMediaSourceWithoutAudio = FilteringMediaSource(videoMediaSourceForCurrentTime, C.TRACK_TYPE_VIDEO)

                    // Example: video at timeline 0–10000, source start 2000, audio at 3000–6000.
                    // The first pass plays video 2000–5000 silent. At currentTime 3000 the audio
                    // ends before the video, so the stretch is 3000 long and the video plays
                    // 5000–8000, then currentTime becomes 6000.
                    val videoStartTime = (currentTime + (videoMediaClip.positionDataMs.startTime) - videoStart)
                    val endTimeOfVideo = endTimeFrameRefTime - currentTime
                    val startTimeInUs = Util.msToUs(videoStartTime)
                    val endTimeInUs = Util.msToUs(videoStartTime + endTimeOfVideo)
                    val clippedVideoWithoutAudio = ClippingMediaSource(videoMediaSourceWithoutAudio, startTimeInUs, endTimeInUs, false, false, false)
                    val audioMediaClip = audioMediaItemAtIndex.mediaClip as AudioMediaClip
                    val audioMediaItem = MediaItem.fromUri(audioMediaClip.filePath)
                    val audioMediaSource =  mediaSourceFactory.createMediaSource(audioMediaItem)
                    val audioOnlyMediaSource = FilteringMediaSource(audioMediaSource, C.TRACK_TYPE_AUDIO)
                    // Source offset into the audio clip: its source start plus how far currentTime
                    // is into the audio item; with source start 500 and currentTime 3000 it plays
                    // 500 to 3500.
                    val audioStartTime = (currentTime + (audioMediaClip.positionDataMs.startTime) - audioMediaItemAtIndex.timelinePositionMs.startTime)
                    val audioEndTime = audioStartTime + endTimeOfVideo
                    val audioStartTimeInUs = Util.msToUs(audioStartTime)
                    val audioEndTimeInUs = Util.msToUs(audioEndTime)
                    val audioOnlySourceWithClippingMediaSource = ClippingMediaSource(audioOnlyMediaSource, audioStartTimeInUs, audioEndTimeInUs, false, false, false)
                    // Merging plays the two filtered sources together as one period: picture from
                    // the video file, sound from the audio file.
                    mediaSourceChain.add(MergingMediaSource(true, clippedVideoWithoutAudio, audioOnlySourceWithClippingMediaSource))
                    if (audioIncrementIndex == 0) {
                        currentTime = endTimeFrameRefTime
                        continue
                    }
                } else {
                    // No audio covers currentTime, so every item ending later also starts later;
                    // the skip therefore keeps the first such item in list order as the next
                    // audio.
                    for (laterAudioItem in audioTrack) {
                        if (currentTime < laterAudioItem.timelinePositionMs.endTime) {
                            if (audioMediaItemAtIndex != null) {
                                if (laterAudioItem.timelinePositionMs.startTime > currentTime) continue
                            }
                            audioMediaItemAtIndex = laterAudioItem
                        }
                    }
                    val videoMediaSourceForCurrentTime =  mediaSourceFactory.createMediaSource(mediaItem)
                    val videoMediaSourceWithoutAudio = FilteringMediaSource(videoMediaSourceForCurrentTime, C.TRACK_TYPE_VIDEO)

                    val videoStartTime = (videoMediaClip.positionDataMs.startTime) + currentTime - videoStart
                    // Without a cut, the silent stretch runs to the video end; with source start
                    // 2000, currentTime 6000 and videoEnd 10000 it plays 8000 to 12000.
                    var mediaSourceEndTime = videoStartTime + videoEnd - currentTime
                    val nextAudioClip = audioMediaItemAtIndex

                    // Compared in timeline time: the silent stretch is cut where the next audio starts.
                    val cutAtNextAudio = nextAudioClip != null && videoEnd > nextAudioClip.timelinePositionMs.startTime
                    if (cutAtNextAudio) {
                        mediaSourceEndTime = videoStartTime + nextAudioClip!!.timelinePositionMs.startTime - currentTime
                    }
                    val startTimeInUs = Util.msToUs(videoStartTime)
                    val endTimeInUs = Util.msToUs(mediaSourceEndTime)
                    val clippedVideoWithoutAudio = ClippingMediaSource(videoMediaSourceWithoutAudio, startTimeInUs, endTimeInUs, true, false, false)
                    mediaSourceChain.add(clippedVideoWithoutAudio)

                    if (cutAtNextAudio) {
                        currentTime = nextAudioClip!!.timelinePositionMs.startTime
                        continue
                    }
                }
                // Undoes the single-video shift, so the timeline's audio items keep their
                // positions after the sources are built.
                if (shiftTime != 0L) {
                    for (it in audioTrack) {
                        it.timelinePositionMs.shift(shiftTime)
                    }
                }
                break
            }
        }
        // The true flag makes the chain one item for repeating and shuffling; each stretch is
        // still its own window, which seekTo and mediaPositionMs walk.
        return ConcatenatingMediaSource(true, *mediaSourceChain.toTypedArray())
    }

    private val playerListener = object : Player.Listener {

        override fun onPlaybackStateChanged(playbackState: Int) {

            // READY can come again after buffering; the duration is refreshed each time, but
            // listeners hear READY only once per preparation, while ENDED is passed on every time.
            val state = when (playbackState) {
                Player.STATE_IDLE -> null
                Player.STATE_BUFFERING -> null
                Player.STATE_READY -> {
                    mediaDurationMs = calculateTimelineDuration()
                    MediaPlayerState.READY
                }
                Player.STATE_ENDED -> MediaPlayerState.ENDED
                else -> null
            } ?: return

            if (state == MediaPlayerState.READY && isPlayerPreparationPending || state == MediaPlayerState.ENDED) {
                if (state == MediaPlayerState.READY) {
                    isPlayerPreparationPending = false
                    // A seek asked for while the windows had no lengths yet is made now.
                    pendingSeek?.let { (position, releaseBuffer) ->
                        pendingSeek = null
                        seekTo(position, releaseBuffer)
                    }
                }
                dispatchPlayerState(state)
                dispatchFrameTimeUpdate()
            }
        }

        override fun onPositionDiscontinuity(oldPosition: Player.PositionInfo, newPosition: Player.PositionInfo, reason: Int) {
            // Seeks move the position even while paused, when the poll loop is stopped, so an
            // update is pushed at once.
            if (reason == Player.DISCONTINUITY_REASON_SEEK || reason == Player.DISCONTINUITY_REASON_SEEK_ADJUSTMENT) {
                dispatchFrameTimeUpdate()
            }
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            isMediaPlaying = isPlaying
            listener?.onPlayingStateChanged(isPlaying)

            if (isPlaying) {
                handler.post(positionUpdateRunnable)
            } else {
                handler.removeCallbacks(positionUpdateRunnable)
            }
            if (isPlaying) {
                // The screen is kept on only while playing.
                activity.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
                activity.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }
    }

    private val lifecycleObserver = object : DefaultLifecycleObserver {

        @SuppressLint("UnsafeOptInUsageError")
        override fun onResume(owner: LifecycleOwner) {
            surfaceView.onResume()
        }

        override fun onStop(owner: LifecycleOwner) {
            // Pauses so playback does not go on in the background, and pauses the surface view,
            // which onResume resumes.
            player.pause()
            surfaceView.onPause()
        }

        override fun onDestroy(owner: LifecycleOwner) {
            player.release()
            videoSurface?.release()
            // The observer removes itself so the lifecycle keeps no reference to it after
            // destruction.
            lifecycle.removeObserver(this)
        }

    }

    @SuppressLint("UnsafeOptInUsageError")
    fun prepare() {

        // Decoder fallback lets ExoPlayer try another decoder when the preferred one fails to
        // initialize.
        val renderersFactory: RenderersFactory = DefaultRenderersFactory(context).setEnableDecoderFallback(true)

        // The player must exist before setSurfaceView and prepareMediaSources, which both use it.
        player = ExoPlayer.Builder(context, renderersFactory).build()
        player.apply {
            setVolume(this@QuartzMediaPlayer.volume)
            playWhenReady = false
            addListener(playerListener)
        }

        setSurfaceView(surfaceView)

        prepareMediaSources()
        lifecycle.addObserver(lifecycleObserver)

        // After 100 ms seeks to 1 ms at the nearest sync frame; if the sources are not READY yet,
        // seekTo holds the position until they are.
        handler.postDelayed({ seekToTimelinePosition(if (lastKnownPauseTime > 0) lastKnownPauseTime - 1 else 1, true) }, 100)
    }

    fun addFrameTimeUpdateListener(listener: MediaPlayerFrameTimeListener) {
        frameUpdateListeners.add(listener)
    }

    private fun dispatchPlayerState(state: MediaPlayerState) {
        listener?.onPlayerStateChanged(state)
    }

    private fun dispatchFrameTimeUpdate() {
        // Each listener gets media position and duration together with timeline position and
        // duration.
        frameUpdateListeners.forEach {
            it.onFrameTimeUpdate(mediaPositionMs, mediaDurationMs, timelinePositionMs, timelineDurationMs)
        }
    }

    private fun runPlayerPositionUpdate() {
        dispatchFrameTimeUpdate()
        handler.postDelayed(positionUpdateRunnable, frameUpdateInterval)
    }


    @SuppressLint("UnsafeOptInUsageError")
    private fun setSurfaceView(view: PlayerSurfaceView) {
        // A texture that already exists is used at once; textures created later arrive through the
        // listener below.
        val surfaceTexture = view.renderer.getCurrentSurfaceTexture()
        if (surfaceTexture != null) {
            player.setVideoSurface(Surface(surfaceTexture).also { videoSurface = it })
        }

        view.setSurfaceBufferListener(object : GlRenderer.SurfaceBufferListener {

            override fun onSurfaceBufferCreated(surfaceTexture: SurfaceTexture) {
                val handler = Handler(Looper.getMainLooper())
                // The swap is posted to the main thread, where the player is used.
                handler.post {
                    val previousSurface = videoSurface
                    player.setVideoSurface(Surface(surfaceTexture).also { videoSurface = it })
                    // The player has let go of the previous surface once setVideoSurface returns.
                    previousSurface?.release()
                }
            }

        })
        view.onResume()
    }

    fun setPlayWhenReady(playWhenReady: Boolean) {
        player.playWhenReady = playWhenReady
    }

    fun setVolumeMuted(value: Boolean) {
        // Stored so that a player built later by prepare starts at the same volume.
        volume = if (value) 0.0f else 1.0f
        player.volume = volume
    }

    val isMuted: Boolean
        get() = volume == 0.0f

    val isPlaying: Boolean
        get() = isMediaPlaying

    fun notifyTimelineMediaChanged() {
        // Read before the rebuild, since the rebuild resets the position; the seek is held until
        // the new sources are READY.
        val currentTimelinePosition = timelinePositionMs
        prepareMediaSources()

        // Rebuilding the media sources resets the playback position, so seek back to the previous position
        seekToTimelinePosition(currentTimelinePosition)
    }

    private fun prepareMediaSources() {
        player.apply {
            setMediaSource(createTimelineMediaSource(), true)
            prepare()
        }
        // Set after player.prepare(); READY is reported later through the listener, which clears
        // it.
        isPlayerPreparationPending = true
    }

    fun seekToTimelinePosition(positionMs: Long, releaseBuffer: Boolean = false) {
        if (isSingleVideoFlow) {
            // Timeline to media: subtract the clip's trimmed start and clamp at 0, so with start
            // 2000, 5000 becomes 3000 and 1500 becomes 0.
            seekTo(max(0L, positionMs - timelinePositionData.startTime ), releaseBuffer)
        } else {
            seekTo(positionMs, releaseBuffer)
        }
    }

    fun seekToMediaPosition(positionMs: Long, releaseBuffer: Boolean = false) {
        seekTo(positionMs, releaseBuffer)
    }

    private fun seekTo(positionMs: Long, releaseBuffer: Boolean) {
        // Until the sources are ready their windows have no lengths to map the position onto.
        if (isPlayerPreparationPending) {
            pendingSeek = Pair(positionMs, releaseBuffer)
            return
        }
        // releaseBuffer seeks to the nearest sync frame, which is quicker but less exact;
        // otherwise it seeks to the exact frame.
        if (releaseBuffer) {
            player.setSeekParameters(SeekParameters.CLOSEST_SYNC)
        }  else {
            player.setSeekParameters(SeekParameters.EXACT)
        }
        if( player.isCommandAvailable(Player.COMMAND_GET_TIMELINE) && player.isCommandAvailable(Player.COMMAND_SEEK_TO_MEDIA_ITEM)) {
            // Map the overall position to a window index and a position inside that window
            val currentTimeline = player.currentTimeline
            // Example: windows 3000, 3000 and 4000 with position 7500 go to window 1 at 4500, then
            // to window 2 at 1500, which fits, so it seeks to (2, 1500).
            val count = currentTimeline.windowCount
            var windowIndex = 0
            var newPosition = positionMs
            while(true) {
                val windowDuration = currentTimeline.getWindow(windowIndex, timelineWindow).durationMs
                if (newPosition < windowDuration) {
                    break
                }

                // A position past the end is clamped to the end of the last window.
                if (windowIndex == count - 1) {
                    newPosition = windowDuration
                    break
                }

                  newPosition -= windowDuration
                windowIndex++
            }
            player.seekTo(windowIndex, newPosition)
            return
        }
        // Without those commands the position is taken as a position inside the current item.
        player.seekTo(positionMs)
    }


    val mediaPositionMs: Long
        get() {
            // A held seek's position is where playback will be, so callers already see it.
            pendingSeek?.let { return it.first }
            // Inverse of the mapping in seekTo: the lengths of all windows before the current one
            // plus the position in it; at window 2, position 1500, after two 3000 windows, gives
            // 7500.
            val currentTimeline = player.currentTimeline
            val currentMediaItemIndex = player.currentMediaItemIndex
            var mediaItemOffsetMs = 0L

            for (i in 0 until currentMediaItemIndex) {
                val window = currentTimeline.getWindow(i, timelineWindow)
                mediaItemOffsetMs += window.durationMs
            }
            return mediaItemOffsetMs + player.currentPosition
        }

    val timelinePositionMs: Long
        get() = mediaPositionMs + timelinePositionData.startTime

    val mediaStartTimelinePositionMs: Long
        get() = timelinePositionData.startTime

    val mediaEndTimelinePositionMs: Long
        get() = mediaStartTimelinePositionMs + mediaDurationMs

    /**
     * In single-video flow the clip's rawDuration; otherwise the summed media length.
     */
    val timelineDurationMs: Long
        get() = if (isSingleVideoFlow) timelinePositionData.rawDuration else mediaDurationMs

    @SuppressLint("UnsafeOptInUsageError")
    fun handlePlayPause() {
        // Rewinds first when playback has ended, or when play would be the next action and the
        // position is within 50 ms of the end, such as 9960 of 10000.
        if (player.playbackState == Player.STATE_ENDED) {
            seekToMediaPosition(0 , true)
        } else if (Util.shouldShowPlayButton(player) && isPlayerAtAlmostEnd()) {
            seekToMediaPosition(0 , true)
        }
        // Plays or pauses, depending on what the player's current state calls for.
        Util.handlePlayPauseButtonAction(player)
    }

    private fun isPlayerAtAlmostEnd(): Boolean {
        return mediaPositionMs > mediaDurationMs - 50
    }

    fun play() {
        player.play()
    }

    fun pause() {
        player.pause()
    }

    @SuppressLint("UnsafeOptInUsageError")
    private  fun calculateTimelineDuration(): Long {
        var duration = 0L
        val timeline = player.currentTimeline
        // Sums every window length; the order of the sum does not affect the total.
        for (index in timeline.windowCount - 1 downTo 0) {
            val mediaDuration = timeline.getWindow(index, timelineWindow).durationMs
            duration += mediaDuration
        }
        return duration
    }

    private  fun getFrameUpdateInterval(): Long {
        val displayCompat = context.displayCompat
        // The refresh rate is rounded first, so 59.94 Hz becomes 60 and gives 1000/60 = 16 ms.
        return if(displayCompat != null) 1000/displayCompat.refreshRate.roundToLong() else 16
    }

    fun getFormattedTime(timeMs: Long): String {
        // Uses the shared builder, which is why the builder and formatter are fields.
        return Util.getStringForTime(stringBuilder, formatter, timeMs)
    }
}
