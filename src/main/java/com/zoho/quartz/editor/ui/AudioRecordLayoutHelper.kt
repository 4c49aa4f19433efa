/*
 * Runs a panel that slides up for recording audio. One button moves through a record stage, a stop
 * stage and, when confirmation is on, a done stage with cancel and retry beside it. A tap starts
 * an AudioRecorder after a permission check through the helper. The recorder's callbacks then
 * rewire the button's click handler, background, icon and tooltip for each stage. While a take
 * runs, the screen is kept on, back presses are swallowed, and a lifecycle observer ends the take
 * on stop. hide cancels any running take, removes the back callback and slides the panel away
 * before reporting dismissal.
 */
package com.zoho.quartz.editor.ui

import android.app.Activity
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import androidx.activity.OnBackPressedCallback
import androidx.activity.OnBackPressedDispatcher
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.zoho.quartz.R
import com.zoho.quartz.extensions.performConfirmHapticFeedback
import com.zoho.quartz.recorder.audio.AudioRecorder
import com.zoho.quartz.util.QuartzUtil
import com.zoho.quartz.util.permission.PermissionHandler

class AudioRecordLayoutHelper(
    private val activity : Activity,
    private val container: View,
    private val lifecycle: Lifecycle,
    private val helper: Helper,
    private val listener: Listener?
) : AudioRecorder.Listener, DefaultLifecycleObserver {
    private val context = container.context
    private val recordButton = container.findViewById<ImageView>(R.id.audio_record_button)
    private val cancelButton = container.findViewById<View>(R.id.cancel_button)
    private val retryButton = container.findViewById<View>(R.id.retry_button)
    /**
     * The distance the panel slides: it starts this far below its place and moves back down by it
     * on hide.
     */
    private val containerHeight =
        context.resources.getDimension(R.dimen.editor_audio_record_layout_height)
    private val animationDuration = 200L
    /**
     * Enabled from creation, but it only receives back presses while show has added it to a
     * dispatcher.
     */
    private val onBackPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            // Back is ignored while recording; otherwise discard the recording and dismiss the layout
            if (audioRecorder.isRecording()) {
                return
            }
            audioRecorder.cancel()
            hide()
            remove()
        }
    }
    /**
     * Built once and reused each time the button switches between its record and stop stages.
     */
    private val recordButtonBg = QuartzUtil.getGradientDrawable(
        ContextCompat.getColor(context, R.color.qz_primary_color),
        1
    )
    private val stopRecordButtonBg = QuartzUtil.getGradientDrawable(
        ContextCompat.getColor(context, R.color.editor_stop_button_color),
        1
    )
    /**
     * Chooses whether a finished take is delivered at once or waits for a done, cancel or retry
     * tap.
     */
    private var isConfirmationFlowEnabled = false
    /**
     * Created on first use; hide and the back callback query it, so either one may create it.
     */
    private val audioRecorder by lazy {
        AudioRecorder(context).apply {
            setListener(this@AudioRecordLayoutHelper)
        }
    }

    init {
        // A clickable panel consumes taps, so they do not reach the views behind it.
        container.isClickable = true
        // Each button's current background is wrapped in a circle selector with the ripple color.
        cancelButton.background = QuartzUtil.getCircleSelector(
            ContextCompat.getColor(context, R.color.editor_action_ripple_color),
            true, cancelButton.background
        )
        retryButton.background =
            QuartzUtil.getCircleSelector(
                ContextCompat.getColor(context, R.color.editor_action_ripple_color),
                true, retryButton.background
            )
    }

    fun show(onBackPressedDispatcher: OnBackPressedDispatcher) {
        // Resets the button to the record stage every time the panel is shown.
        prepareLayout()

        // Start the container shifted down by its height, then slide it into place
        container.translationY = containerHeight
        container.setVisibility(View.VISIBLE)
        container.animate().translationY(0f).setDuration(animationDuration).start()
        // Added on every show and removed on hide.
        onBackPressedDispatcher.addCallback(onBackPressedCallback)
    }

    private fun prepareLayout() {
        recordButton.background = recordButtonBg
        recordButton.setImageResource(R.drawable.qz_mic)
        ViewCompat.setTooltipText(recordButton, context.getString(R.string.qz_label_record_audio))

        // Drops handlers bound to a previous take's file path.
        cancelButton.setOnClickListener(null)
        retryButton.setOnClickListener(null)

        cancelButton.setVisibility(View.GONE)
        retryButton.setVisibility(View.GONE)

        recordButton.setOnClickListener { _->
            performHapticFeedback()
            if(helper.audioPermissionRequester.hasPermission()) {
                startRecording()
            } else {
                // This tap asks for permission; the screen calls startRecording once it is granted.
                helper.audioPermissionRequester.requestPermission()
            }
        }
    }

    /** Records from the playhead for the length the helper allows. */
    fun startRecording() {
        val duration = helper.audioRecordingDuration
        // A length of zero makes the tap do nothing.
        if (duration == 0L) return
        audioRecorder.startRecording(duration)
    }

    private fun performHapticFeedback() {
        recordButton.performConfirmHapticFeedback()
    }

    /**
     * Switches the button to its stop stage; the observer added here lets onStop end the take if
     * the screen stops.
     */
    override fun onAudioRecordStarted(filePath: String) {
        listener?.onAudioRecordStarted(filePath)
        setKeepScreenOn(true)
        lifecycle.addObserver(this)
        recordButton.background = stopRecordButtonBg
        recordButton.setImageResource(R.drawable.qz_stop)
        ViewCompat.setTooltipText(recordButton, context.getString(R.string.qz_label_stop_recording))
        recordButton.setOnClickListener { _->
            performHapticFeedback()
            audioRecorder.stopRecording()
            // The observer is removed after a manual stop, since no take is running any more.
            lifecycle.removeObserver(this);
        }
    }

    override fun onAudioRecordFinished(filePath: String) {
        setKeepScreenOn(false)

        // Without confirmation, finished and success are reported together and the panel closes.
        if(!isConfirmationFlowEnabled) {
            listener?.onAudioRecordFinished(filePath)
            listener?.onAudioRecordSuccess(filePath)
            hide()
            return
        } else {
            // Done accepts the take. Cancel discards it and closes the panel. Retry discards it
            // and returns to the record stage with the panel still open.
            recordButton.setOnClickListener { _->
                performHapticFeedback()
                listener?.onAudioRecordSuccess(filePath)
                hide()
            }
            cancelButton.setOnClickListener { _->
                performHapticFeedback()
                audioRecorder.cancel()
                hide()
            }
            retryButton.setOnClickListener { _->
                performHapticFeedback()
                audioRecorder.cancel()
                prepareLayout()
            }
            recordButton.background = recordButtonBg
            recordButton.setImageResource(R.drawable.qz_done)
            ViewCompat.setTooltipText(recordButton, context.getString(R.string.qz_label_done))
            cancelButton.setVisibility(View.VISIBLE)
            retryButton.setVisibility(View.VISIBLE)

            // Reported after the buttons are set up; success follows only from the done tap.
            listener?.onAudioRecordFinished(filePath)
        }
    }

    override fun onAudioRecordFailed() {
        setKeepScreenOn(false)
        // The take has ended, so observing stops, and prepareLayout lets the user record again.
        lifecycle.removeObserver(this)
        listener?.onAudioRecordFailed()
        prepareLayout()
    }

    fun hide(){
        // A running take is cancelled through the recorder before the panel leaves.
        if(audioRecorder.isRecording()){
            audioRecorder.cancel()
        }
        // Once hidden, back presses go to the screen again.
        onBackPressedCallback.remove()

        container.animate().translationY(containerHeight).setDuration(animationDuration)
            .withEndAction {
                // Hide the container once the exit animation ends.
                container.setVisibility(View.GONE)
                // Dismissal is reported only after the slide-out ends.
                listener?.onDismiss()
            }.start()
    }

    override fun onStop(owner: LifecycleOwner){
        super.onStop(owner)
        // Ends a running take once the lifecycle reaches onStop, and stops observing.
        if(audioRecorder.isRecording()){
            audioRecorder.stopRecording()
            lifecycle.removeObserver(this)
        }
    }

    fun getRecordingDuration() : Long {
        // Zero when no take is running.
        return if(audioRecorder.isRecording()){
            audioRecorder.getDuration()
        } else 0
    }

    private fun setKeepScreenOn(keepScreenOn: Boolean) {
        if(keepScreenOn){
            // Does nothing if the activity has no window.
            activity.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Supplies the permission handler and the allowed take length, both read at each record tap.
     */
    interface Helper {
        val audioPermissionRequester : PermissionHandler

        val audioRecordingDuration : Long
    }

    /**
     * Receives each stage of a take; the finished, success and started callbacks get the
     * recorder's file path.
     */
    interface Listener {
        fun onDismiss()

        fun onAudioRecordSuccess(filePath: String)

        fun onAudioRecordStarted(filePath: String)

        fun onAudioRecordFinished(filePath: String)

        /** A take that failed or was cancelled; it keeps nothing. */
        fun onAudioRecordFailed()
    }
}
