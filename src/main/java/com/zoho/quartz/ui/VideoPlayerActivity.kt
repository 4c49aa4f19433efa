/*
 * Plays a Timeline passed in the launching intent full screen, with its overlays drawn on top, a
 * seek bar, play/pause and mute controls. onCreate reads the timeline and mute flag, makes the
 * window draw behind the system bars, binds the views in prepareViews and then builds a
 * QuartzMediaPlayer in preparePlayer. Player callbacks drive the play/pause icon, the progress
 * texts and the seek bar, whose 0..100000 range is scaled to milliseconds. Immersive mode hides
 * the system bars, and the window-insets listener on the container shows or hides the top and
 * bottom bars to match. While playing, a delayed runnable on the main-thread handler enters
 * immersive mode after 1 s from playback start, or 3 s after a touch or after the bars reappear.
 */
package com.zoho.quartz.ui

import android.annotation.SuppressLint
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.media3.ui.AspectRatioFrameLayout

import com.zoho.quartz.R
import com.zoho.quartz.core.model.DeviceType
import com.zoho.quartz.editor.model.Timeline
import com.zoho.quartz.editor.opengl.PlayerSurfaceView
import com.zoho.quartz.editor.ui.overlay.OverlayEditorView
import com.zoho.quartz.extensions.getDeviceType
import com.zoho.quartz.extensions.getParcelableCompat
import com.zoho.quartz.extensions.performConfirmHapticFeedback
import com.zoho.quartz.player.MediaPlayerFrameTimeListener
import com.zoho.quartz.player.MediaPlayerListener
import com.zoho.quartz.player.MediaPlayerState
import com.zoho.quartz.player.OverlayController
import com.zoho.quartz.player.QuartzMediaPlayer
import com.zoho.quartz.util.Throttler

/**
 * Full-screen video player activity that plays a timeline together with its overlays.
 *
 * Features:
 * - Video playback with seek-bar control
 * - Overlay rendering for the timeline
 * - Immersive mode support
 */
class VideoPlayerActivity : QuartzBaseActivity() {

    // Constants
    private val seekBarSmoothFactor = 100000f
    /**
     * Delay from the start of playback until immersiveModeRunnable fires; the longer value below
     * is used after a touch release and whenever the overlay bars are shown again.
     */
    private val minImmersiveSwitchTime = 1000L
    private val maxImmersiveSwitchTime = 3000L

    // Core dependencies
    private val context = this
    private val seekThrottler by lazy { Throttler(120L) } // Min time per seek operation
    /**
     * Main-looper handler, so posted runnables may touch views; it carries both the immersive
     * auto-hide and the delayed resume after a seek-bar drag.
     */
    private val handler by lazy { Handler(Looper.getMainLooper()) }

    // Runnables
    private val immersiveModeRunnable by lazy {
        // Checked when it fires rather than when posted, so a video paused during the delay keeps
        // its bars; hideOverlayLayout also removes any other pending copy of this runnable.
        Runnable {
            quartzPlayer?.let {
                if (!it.isPlaying) return@Runnable
                updateImmersiveMode(true)
                hideOverlayLayout()
            }
        }
    }

    // UI Components
    private lateinit var playPauseButton: ImageView
    private lateinit var volumeControlButton: ImageView
    private lateinit var seekBar: SeekBar
    private lateinit var durationTextView: TextView
    private lateinit var progressTextView: TextView
    private lateinit var container: ViewGroup
    private lateinit var foregroundContainer: ViewGroup
    private lateinit var topBarContainer: ViewGroup
    private lateinit var bottomBarContainer: ViewGroup
    private lateinit var playerSurfaceContainer: AspectRatioFrameLayout
    private lateinit var playerSurfaceView: PlayerSurfaceView
    internal lateinit var overlayEditorView: OverlayEditorView
    private lateinit var insetsController: WindowInsetsControllerCompat

    // State
    private var quartzPlayer: QuartzMediaPlayer? = null
    /**
     * Set by the seek bar listener and read by updateProgressInfo, so frame-time updates don't
     * move the thumb out from under the user's finger.
     */
    private var isSeekBarDragInProgress = false
    /**
     * Written both by updateImmersiveMode and by the insets listener, so it follows the bar
     * visibility the system actually reports, and the foreground tap toggles from that.
     */
    private var isInImmersiveMode = false
    /**
     * Chooses how hasNavigationBar decides: by hardware keys when true, by the platform config
     * resource when false.
     */
    private var checkNavBarWithKeyMap = false

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Lock to portrait on phones; tablets can rotate freely.
        if (getDeviceType() != DeviceType.TABLET) {
            // Any device type other than TABLET is held in portrait.
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        // Extract data from intent
        val timelineData = intent.getParcelableCompat(
            "Timeline data",
            Timeline::class.java,
        )
        // The extra keys must match the strings used by whoever starts this activity; a missing
        // mute flag means sound on.
        val isVolumeMuted = intent.getBooleanExtra("Is volume muted", false)

        // Edge-to-edge with transparent system bars.
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        window.navigationBarColor = Color.TRANSPARENT
        window.statusBarColor = Color.TRANSPARENT
        // With the decor no longer fitting system windows, content lies under the bars and the
        // container's insets listener supplies the padding.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.attributes.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }

        // BEHAVIOR_DEFAULT lets bars hidden by updateImmersiveMode come back on a swipe; both
        // appearance flags false keep the bar icons light-colored.
        insetsController = WindowCompat
            .getInsetsController(window, window.decorView)
            .apply {
                systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_DEFAULT
                isAppearanceLightStatusBars = false
                isAppearanceLightNavigationBars = false
            }
        // Must run before prepareViews, whose findViewById calls need this layout inflated.
        setContentView(R.layout.qz_video_player_layout)

        // Initialize UI
        prepareViews()

        // Set content and initialize player
        if (timelineData != null) {
            // Width over height as a float, e.g. 1920x1080 gives about 1.778, so the surface
            // container keeps the timeline's shape.
            playerSurfaceContainer.setAspectRatio(timelineData.targetSize.let { it.width / it.height.toFloat() })
            overlayEditorView.setTargetSize(timelineData.targetSize)
            preparePlayer(timelineData, isVolumeMuted)
        } else {
            // With no timeline no player is built and quartzPlayer stays null, which is why the
            // rest of the class reaches the player only through null-safe calls.
            finish()
        }
    }

    /**
     * Binds every view and installs all listeners; must run after setContentView and before
     * preparePlayer, which needs playerSurfaceView and volumeControlButton.
     */
    private fun prepareViews() {
        // Container views
        container = findViewById(R.id.player_container)
        foregroundContainer = findViewById(R.id.foreground_container)
        playPauseButton = findViewById(R.id.play_pause_button)
        topBarContainer = findViewById(R.id.top_bar_container)
        bottomBarContainer = findViewById(R.id.bottom_bar_container)

        // Player UI views
        seekBar = findViewById(R.id.seekbar)
        progressTextView = findViewById(R.id.progress_textview)
        durationTextView = findViewById(R.id.duration_textview)

        // Player surface
        playerSurfaceContainer = findViewById(R.id.player_surface_container)
        playerSurfaceView = findViewById(R.id.player_surface_view)

        // Overlay editor view
        overlayEditorView = findViewById(R.id.overlay_editor_view)

        // Runs on every insets change, including those caused by updateImmersiveMode, and decides
        // whether the overlay bars are shown, with which padding, or hidden.
        container.setOnApplyWindowInsetsListener { v, windowInsets ->
            val windowInsetsCompat = WindowInsetsCompat.toWindowInsetsCompat(windowInsets)
            // Either visible bar counts as normal mode; `or` evaluates both checks.
            if (windowInsetsCompat.isVisible(WindowInsetsCompat.Type.navigationBars()) or
                windowInsetsCompat.isVisible(WindowInsetsCompat.Type.statusBars())
            ) {
                val systemBarsInset = windowInsetsCompat.getInsets(WindowInsetsCompat.Type.systemBars())
                // Bars visible means not immersive, whatever state was requested before.
                isInImmersiveMode = false
                showOverlayLayout(systemBarsInset)
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && isFullScreenModeInBelowApi30()) {
                // Below API 30, fall back to the system bar heights taken from the resources.
                val systemBarsInset = getSystemInsetsInBelowApi30()
                isInImmersiveMode = false
                showOverlayLayout(systemBarsInset)
            } else {
                // No bars reported and no pre-30 fallback, so the controls are hidden along with
                // them.
                isInImmersiveMode = true
                hideOverlayLayout()
            }
            windowInsets
        }

        // Set up click listeners
        foregroundContainer.setOnClickListener {
            // A tap flips the system bars; the insets listener then shows or hides the controls.
            updateImmersiveMode(!isInImmersiveMode)
        }

        playPauseButton.setOnClickListener {
            quartzPlayer?.let {
                it.handlePlayPause()
                performConfirmHapticFeedback(playPauseButton)
            }
        }

        // Returns false so the click listener above still receives the tap. A press cancels the
        // pending auto-hide, and the release re-arms it for 3 s only if the video was playing when
        // the press began.
        foregroundContainer.setOnTouchListener(object : View.OnTouchListener {
            private var isVideoPlayedOnTouchDown = false

            @SuppressLint("ClickableViewAccessibility")
            override fun onTouch(view: View, event: MotionEvent): Boolean {
                if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                    isVideoPlayedOnTouchDown = quartzPlayer?.isPlaying ?: false
                    handler.removeCallbacks(immersiveModeRunnable)
                } else if (event.actionMasked == MotionEvent.ACTION_UP) {
                    if (isVideoPlayedOnTouchDown) {
                        handler.postDelayed(immersiveModeRunnable, maxImmersiveSwitchTime)
                    }
                }
                return false
            }
        })

        findViewById<View>(R.id.back_button).setOnClickListener {
            onBackPressedDispatcher.onBackPressed()
        }

        findViewById<View>(R.id.edit_button).apply {
            visibility = View.GONE
            setOnClickListener {
            }
        }

        // Reads the current mute state from the player and flips it, then syncs the icon and
        // tooltip.
        volumeControlButton = findViewById<ImageView>(R.id.volume_control_button).apply {
            visibility = View.VISIBLE
            setOnClickListener {
                quartzPlayer?.let {
                    val newState = !it.isMuted
                    it.setVolumeMuted(newState)
                    updateVolumeControlButtonState(newState)
                }
            }
        }

        // A fine 0..100000 scale lets progress map smoothly onto any duration.
        seekBar.max = seekBarSmoothFactor.toInt()

        // Set up seekbar change listener
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            private var isVideoPlayedOnTouchDown = false
            private var duration = 0L

            // Only user drags seek; progress set by updateProgressInfo arrives with fromUser false
            // and is ignored here.
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    seekToMediaPosition(progress, duration, true)
                }
            }

            // Duration is captured once per drag and reused by every seek in it; playback pauses
            // for the drag and the prior playing state is kept for the resume.
            override fun onStartTrackingTouch(seekBar: SeekBar) {
                isSeekBarDragInProgress = true
                isVideoPlayedOnTouchDown = quartzPlayer?.isPlaying ?: false
                duration = quartzPlayer?.timelineDurationMs ?: 0L
                quartzPlayer?.pause()
            }

            // A last seek with isDragging false settles the final position before any resume.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                isSeekBarDragInProgress = false
                seekToMediaPosition(seekBar.progress, duration, false)
                if (isVideoPlayedOnTouchDown) {
                    // Resumes after 500 ms instead of at once, and only when the video was playing
                    // at touch down and the activity is still visible.
                    handler.postDelayed({
                        // The lifecycle check stops playback from resuming if the activity was
                        // stopped during the 500 ms.
                        quartzPlayer?.takeIf { lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) }?.let {
                            it.play()
                        }
                    }, 500L)
                }
            }
        })
    }

    /**
     * Seeks to a specific media position based on seekbar progress.
     * @param progress The current progress value of the seekbar
     * @param duration The total duration of the media
     * @param isDragging Whether this is a real-time drag operation
     */
    private fun seekToMediaPosition(progress: Int, duration: Long, isDragging: Boolean) {
        // Converts progress to milliseconds and hands the seek to seekThrottler; e.g. progress
        // 25000 with duration 8000 ms gives 25000 / 100000 * 8000 = 2000 ms. Does nothing when no
        // player exists.
        quartzPlayer?.let {
            seekThrottler.post {
                it.seekToMediaPosition((progress / seekBarSmoothFactor * duration).toLong(), isDragging)
            }
        }
    }

    /**
     * Initializes the media player with the provided timeline.
     */
    private fun preparePlayer(timeline: Timeline, isVolumeMuted: Boolean) {
        // Listeners are attached before prepare so no early state change is missed; the field
        // quartzPlayer is set only at the end, so callbacks use freshQuartzPlayer directly.
        val freshQuartzPlayer = QuartzMediaPlayer(
            context,
            timeline,
            playerSurfaceView,
            this.lifecycle,
        )

        // Set up player listeners
        freshQuartzPlayer.setListener(object : MediaPlayerListener {
            // Ensures the OverlayController is built and prepared only on the first READY state,
            // however many follow.
            var isOverlayPrepared = false

            override fun onPlayerStateChanged(state: MediaPlayerState) {
                if (state == MediaPlayerState.READY) {
                    if (!isOverlayPrepared) {
                        isOverlayPrepared = true
                        OverlayController(context, freshQuartzPlayer, overlayEditorView).prepare()
                    }
                } else if (state == MediaPlayerState.ENDED) {
                    freshQuartzPlayer.pause()
                    freshQuartzPlayer.seekToMediaPosition(0L)
                    updateImmersiveMode(false)
                }
            }

            // Each change to playing schedules the immersive runnable for 1 s, using the player's
            // own isPlaying rather than the callback argument.
            override fun onPlayingStateChanged(isPlaying: Boolean) {
                updatePlayPauseButton(freshQuartzPlayer)
                if (freshQuartzPlayer.isPlaying) {
                    handler.postDelayed(immersiveModeRunnable, minImmersiveSwitchTime)
                }
            }
        })

        // Each frame-time update refreshes the time labels and the seek bar; the start and end
        // positions are not used.
        freshQuartzPlayer.addFrameTimeUpdateListener(object : MediaPlayerFrameTimeListener {
            override fun onFrameTimeUpdate(
                currentPositionMs: Long,
                durationMs: Long,
                startPositionMs: Long,
                endPositionMs: Long,
            ) {
                updateProgressInfo(freshQuartzPlayer, currentPositionMs, durationMs)
            }
        })

        // Prepare the player
        freshQuartzPlayer.prepare()
        // Playback starts on its own once the player is ready. The initial mute state is applied
        // right after prepare, and the volume button shows it.
        freshQuartzPlayer.setPlayWhenReady(true)
        // The mute flag is applied after prepare, and the button is set from the same value so
        // both agree.
        freshQuartzPlayer.setVolumeMuted(isVolumeMuted)
        updateVolumeControlButtonState(isVolumeMuted)
        quartzPlayer = freshQuartzPlayer
    }

    /**
     * Updates UI and system bars based on full-screen mode state.
     * @param isInImmersiveMode true for full-screen mode, false for normal mode
     */
    private fun updateImmersiveMode(isInImmersiveMode: Boolean) {
        // Only the system bars are changed here; control visibility follows through the
        // container's insets listener.
        this.isInImmersiveMode = isInImmersiveMode
        if (isInImmersiveMode) {
            insetsController.apply {
                hide(WindowInsetsCompat.Type.systemBars())
            }
        } else {
            insetsController.apply {
                show(WindowInsetsCompat.Type.systemBars())
            }
        }
    }

    /** Updates the volume control button state. */
    private fun updateVolumeControlButtonState(isVolumeMuted: Boolean) {
        if (isVolumeMuted) {
            volumeControlButton.setImageResource(R.drawable.qz_sound_off)
            ViewCompat.setTooltipText(volumeControlButton, getString(R.string.qz_label_volume_off))
        } else {
            volumeControlButton.setImageResource(R.drawable.qz_sound_on)
            ViewCompat.setTooltipText(volumeControlButton, getString(R.string.qz_label_volume_on))
        }
    }

    /**
     * Padding from the bar insets keeps the controls clear of the status and navigation bars; if
     * the video is playing, it schedules the next auto-hide in 3 s.
     */
    private fun showOverlayLayout(systemBarsInset: Insets) {
        topBarContainer.setPadding(0, systemBarsInset.top, 0, 0)
        bottomBarContainer.setPadding(0, 0, 0, systemBarsInset.bottom)
        topBarContainer.visibility = View.VISIBLE
        bottomBarContainer.visibility = View.VISIBLE
        playPauseButton.visibility = View.VISIBLE

        if (quartzPlayer?.isPlaying == true) {
            handler.postDelayed(immersiveModeRunnable, maxImmersiveSwitchTime)
        }
    }

    private fun hideOverlayLayout() {
        topBarContainer.visibility = View.GONE
        bottomBarContainer.visibility = View.GONE
        // With no player the comparison `null == false` is false, so the button is hidden; a
        // paused video keeps it visible so playback can be resumed.
        playPauseButton.visibility = if (quartzPlayer?.isPlaying == false) {
            View.VISIBLE
        } else {
            View.GONE
        }
        // Leaving the overlay hidden cancels any auto-hide still pending.
        handler.removeCallbacks(immersiveModeRunnable)
    }

    /**
     * Updates the progress time and seek bar.
     * @param quartzPlayer The media player
     * @param currentPositionMs Current playback position in milliseconds
     * @param durationMs Total media duration in milliseconds
     */
    private fun updateProgressInfo(
        quartzPlayer: QuartzMediaPlayer,
        currentPositionMs: Long,
        durationMs: Long,
    ) {
        // Labels are formatted by the player from the raw millisecond values.
        progressTextView.text = quartzPlayer.getFormattedTime(currentPositionMs)
        durationTextView.text = quartzPlayer.getFormattedTime(durationMs)

        if (!isSeekBarDragInProgress) {
            // E.g. 3000 ms of 12000 ms gives 0.25 * 100000 = 25000. A zero duration makes the
            // float division NaN or infinity, which toInt turns into 0 or Int.MAX_VALUE.
            seekBar.progress =
                ((currentPositionMs.toFloat() / durationMs) * seekBarSmoothFactor).toInt()
        }
    }

    /**
     * Updates the play/pause button UI based on the current player state.
     * @param freshQuartzPlayer The media player
     */
    internal fun updatePlayPauseButton(freshQuartzPlayer: QuartzMediaPlayer) {
        // Driven by the player's current isPlaying; pause icon while playing, play icon otherwise.
        val isMediaPlaying = freshQuartzPlayer.isPlaying

        if (isMediaPlaying) {
            playPauseButton.setImageResource(R.drawable.qz_pause)
            // View.tooltipText exists only from API 26.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                playPauseButton.tooltipText = getString(R.string.qz_label_pause)
            }
        } else {
            playPauseButton.setImageResource(R.drawable.qz_play_arrow)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                playPauseButton.tooltipText = getString(R.string.qz_label_play)
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // After any configuration change such as a tablet rotation the system bars are shown
        // again.
        updateImmersiveMode(false)
    }

    override fun onStop() {
        super.onStop()
        // Stops a pending auto-hide from firing while stopped; the delayed resume instead checks
        // the lifecycle itself.
        handler.removeCallbacks(immersiveModeRunnable)
    }

    /**
     * True only below API 30 while SYSTEM_UI_FLAG_FULLSCREEN is clear in the decor view's flags.
     */
    private fun isFullScreenModeInBelowApi30(): Boolean {
        return (
            Build.VERSION.SDK_INT < Build.VERSION_CODES.R &&
                (window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN) == 0
            )
    }

    /**
     * Built from the platform dimension resources below API 30; from API 30 on it is Insets.NONE.
     */
    private fun getSystemInsetsInBelowApi30(): Insets {
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            Insets.of(0, getStatusBarHeight(), 0, getNavigationBarHeight())
        } else {
            Insets.NONE
        }
    }

    @SuppressLint("InternalInsetResource", "DiscouragedApi")
    private fun getStatusBarHeight(): Int {
        // Looked up by name in the android package; a missing resource yields id 0 and a height of
        // 0.
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resourceId > 0) resources.getDimensionPixelSize(resourceId) else 0
    }

    @SuppressLint("InternalInsetResource", "DiscouragedApi")
    fun hasNavigationBar(): Boolean {
        // The key-map path counts a navigation bar present unless both hardware back and home keys
        // exist.
        if (checkNavBarWithKeyMap) {
            // Without hardware back and home keys a navigation bar is assumed.
            val hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK)
            val hasHomeKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME)
            return !(hasBackKey && hasHomeKey)
        }
        // Validate if the config is present
        var hasNavBar = false
        // Without the config resource the result stays false.
        val id = resources.getIdentifier("config_showNavigationBar", "bool", "android")
        if (id > 0) {
            hasNavBar = resources.getBoolean(id)
        }
        return hasNavBar
    }

    @SuppressLint("InternalInsetResource", "DiscouragedApi")
    private fun getNavigationBarHeight(): Int {
        var result = 0
        // The navigation bar height is counted only when hasNavigationBar reports one; otherwise
        // the bottom padding is 0.
        if (hasNavigationBar()) {
            val resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
            if (resourceId > 0) {
                result = resources.getDimensionPixelSize(resourceId)
            }
        }
        return result
    }
}
