/*
 * Drives the start and stop screens of a screen-recording session and walks the user through
 * consent, an audio choice, the overlay and audio permissions, and the system screen-capture
 * prompt. When the view is created, the fragment shows either the start layout or the end layout,
 * depending on whether the current recorder is running. The start path runs in this order: the
 * record button, then the audio dialog, then viewModel.startQuartzRecordingSession, then a Success
 * status on sessionFetchEvent, then startScreenCaptureIntent, then onActivityResult, then
 * recorder.startRecording. The audio choice is stored in the shared activity-scoped view model
 * between the dialog and the capture result. The recorder listener is registered in onResume and
 * removed in onStop.
 */
package com.zoho.quartz.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Typeface
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.Html
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.StyleSpan
import android.text.style.URLSpan
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ProgressBar
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.zoho.quartz.R
import com.zoho.quartz.core.di.QuartzCore
import com.zoho.quartz.core.interfaces.PermissionResultListener
import com.zoho.quartz.core.model.Status
import com.zoho.quartz.extensions.getApplicationName
import com.zoho.quartz.extensions.observerEvent
import com.zoho.quartz.extensions.setLayoutEnabled
import com.zoho.quartz.recorder.QuartzRecorder
import com.zoho.quartz.recorder.QuartzRecorderListener
import com.zoho.quartz.recorder.model.RecorderState
import com.zoho.quartz.util.CustomClickableSpan
import com.zoho.quartz.util.QuartzUtil
import com.zoho.quartz.util.permission.AudioPermissionRequest
import com.zoho.quartz.util.permission.PermissionHandler
import com.zoho.quartz.util.permission.PermissionHandlerHelper
import com.zoho.quartz.viewmodel.QuartzViewModel
import kotlinx.coroutines.launch

/**
 * getPermissionHandler returns the handler built in onCreate, so it must not be called before
 * onCreate has run.
 */
internal class QuartzHomeFragment : Fragment(), PermissionHandlerHelper {

    internal lateinit var mActivity: AppCompatActivity
    private lateinit var viewModel: QuartzViewModel
    private lateinit var startRecordLayout: View
    private lateinit var endRecordLayout: View
    private lateinit var videoEditTipLayout: View
    private lateinit var audioPermissionHandler: PermissionHandler
    /**
     * Optional host callback. It is notified only when the recorder reports INITIATED, and if it
     * is null nothing is notified.
     */
    var fragmentContainer: FragmentContainer? = null

    /**
     * Looks up the session manager's current recorder on every access instead of keeping a
     * reference, so each use acts on whichever recorder is current at that moment.
     */
    private val recorder: QuartzRecorder
        get() = QuartzCore.sessionManager.currentQuartzRecorder

    /**
     * Only the INITIATED state is forwarded, and every other state is ignored here. At INITIATED
     * the view model receives the recording path and the host container is told that recording
     * started.
     */
    private val recorderListener : QuartzRecorderListener = object : QuartzRecorderListener{
        override fun onRecorderStateUpdated(state : RecorderState,recordingPath : String){
            if(state == RecorderState.INITIATED) {
                viewModel.onQuartzSessionStarted(recordingPath)
                fragmentContainer?.onScreenRecordingInitiated()
            }
        }

        override fun onRecorderFailed() {
            viewModel.onQuartzSessionEnd()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws if the host is not an AppCompatActivity. Scoping the ViewModel to the
        // activity lets it outlive this fragment's view and be shared with other fragments of the
        // same activity.
        mActivity = activity as AppCompatActivity
        viewModel = ViewModelProvider(mActivity).get(QuartzViewModel::class.java)
        val audioPermissionRequest = AudioPermissionRequest()
        // audioPermissionRequestListener is declared further down, but property initializers run
        // during construction, before onCreate, so it is already set here.
        audioPermissionHandler = PermissionHandler(mActivity, audioPermissionRequest, audioPermissionRequestListener)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.qz_home_fragment_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        startRecordLayout = view.findViewById(R.id.start_record_layout)
        endRecordLayout = view.findViewById(R.id.end_record_layout)
        videoEditTipLayout = view.findViewById(R.id.video_edit_tip_layout)
        val helpTipText = mActivity.getString(R.string.qz_record_tip4)
        val tipSpanned = fromHtml(helpTipText)
        // setSpan needs a Spannable. If fromHtml returns a plain Spanned, the help text view is
        // left with its layout text and gets no links.
        if (tipSpanned is Spannable) {
            val spannable = tipSpanned
            val spans: Array<URLSpan> = spannable.getSpans(0, spannable.length, URLSpan::class.java)
            for (urlSpan in spans) {
                // Drops the underline of the help links
                spannable.setSpan(object : UnderlineSpan() {
                    override fun updateDrawState(ds: TextPaint) {
                        ds.isUnderlineText = false
                    }
                }, spannable.getSpanStart(urlSpan), spannable.getSpanEnd(urlSpan), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            val helpTipTextView = view.findViewById<TextView>(R.id.help_documentation_tip_textview)
            // Without LinkMovementMethod the URLSpans are drawn but do not respond to taps.
            helpTipTextView.movementMethod = LinkMovementMethod.getInstance()
            helpTipTextView.text = tipSpanned
        }

        // Picks the layout from the recorder's live state, so a view recreated during a recording
        // shows the stop button again.
        if(recorder.isRunning) showEndRecordLayout() else showStartRecordLayout()

    }

    /**
     * The single-argument fromHtml is deprecated from API 24 (N), so newer devices use the
     * legacy-mode overload, which parses the same way.
     */
    private fun fromHtml(html: String): Spanned = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
    }else Html.fromHtml(html)

    override fun onResume() {
        super.onResume()
        // The listener is active only between onResume and onStop, so recorder state changes
        // outside that window are not seen by this fragment.
        recorder.registerRecorderListener(recorderListener)
    }

    private fun showStartRecordLayout() {
        val startButton = startRecordLayout.findViewById<View>(R.id.start_recording_button_container)
        val recordButton = startRecordLayout.findViewById<View>(R.id.record_button)
        val progressBar = startRecordLayout.findViewById<ProgressBar>(R.id.progress_bar)

        val consentContainer = startRecordLayout.findViewById<View>(R.id.consent_layout_container)
        val consentCheckBox = consentContainer.findViewById<CheckBox>(R.id.consent_checkbox)
        val messageView = consentContainer.findViewById<TextView>(R.id.consent_message_textview)

        consentContainer.setLayoutEnabled(true)
        // Each time the start layout is shown, both buttons begin disabled until the consent
        // container is tapped.
        startButton.isEnabled = false
        recordButton.isEnabled = false
        setSpannedConsentMessage(consentContainer, messageView)

        consentContainer.background = QuartzUtil.getRoundedSelector(ContextCompat.getColor(mActivity, R.color.qz_default_ripple_color), QuartzUtil.dpToPx(5, mActivity), true, null)
        // Each tap flips the checkbox and copies its new state to both buttons. The consent
        // message span also calls performClick, so tapping the text has the same effect.
        consentContainer.setOnClickListener {
            val isChecked = !consentCheckBox.isChecked
            consentCheckBox.isChecked = isChecked
            startButton.isEnabled = isChecked
            recordButton.isEnabled = isChecked
        }

        recordButton.setOnClickListener {
            checkRequiredPermissionsAndStartRecordingSession()
        }

        endRecordLayout.visibility = View.GONE
        startRecordLayout.visibility = View.VISIBLE
        videoEditTipLayout.visibility = View.VISIBLE

        // The observer is bound to viewLifecycleOwner, so it stops when the view is destroyed.
        // Loading swaps the record button for the spinner, Success restores the button and opens
        // the capture prompt, and Error restores the button and shows the error UI.
        viewModel.sessionFetchEvent.observerEvent(viewLifecycleOwner) { status ->
            if (status is Status.Loading) {
                recordButton.visibility = View.INVISIBLE
                progressBar.visibility = View.VISIBLE
            } else if (status is Status.Success) {
                recordButton.visibility = View.VISIBLE
                progressBar.visibility = View.GONE
                startScreenCaptureIntent()
            } else if (status is Status.Error) {
                recordButton.visibility = View.VISIBLE
                progressBar.visibility = View.GONE
                QuartzUtil.showDefaultErrorUi(mActivity, status, false)
            }
        }
    }

    private fun showEndRecordLayout() {
        val endButton = endRecordLayout.findViewById<View>(R.id.end_record_button)
        endButton.setOnClickListener {
            recorder.stopRecording()
        }
        startRecordLayout.visibility = View.GONE
        videoEditTipLayout.visibility = View.GONE
        endRecordLayout.visibility = View.VISIBLE
    }

    /**
     * Returns true when it had to show the overlay prompt, so the caller abandons this attempt.
     * Returns false below API 23 or when overlay drawing is already allowed. Continue opens the
     * system overlay settings for this package.
     */
    private fun requestOverlayPermission(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(mActivity)) {
                val message = mActivity.getString(R.string.qz_permission_appear_on_top, mActivity.getApplicationName())
                val posLabel = mActivity.getString(R.string.qz_label_continue)
                val negLabel = mActivity.getString(R.string.qz_label_not_now)
                val dialog = QuartzUtil.showTwoButtonAlert(mActivity, message, posLabel, negLabel)
                val positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                positiveButton.setOnClickListener {
                    dialog.dismiss()
                    val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + mActivity.applicationContext.packageName))
                    startActivity(intent)
                }
                return true
            }
        }
        return false
    }

    /**
     * Returns true when a permission request was issued. The outcome then arrives through
     * audioPermissionRequestListener rather than through this return value.
     */
    private fun requestAudioPermission(): Boolean {
        return if (!audioPermissionHandler.hasPermission()) {
            audioPermissionHandler.requestPermission()
            true
        } else false
    }

    /**
     * Checks the overlay permission again because this is reached asynchronously from the
     * session-fetch Success status.
     */
    internal fun startScreenCaptureIntent() {
        if (requestOverlayPermission()) return
        val mediaProjectionManager = mActivity.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        // The system returns the user's answer to onActivityResult under REQUEST_CODE.
        startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), REQUEST_CODE)
    }

    @SuppressLint("InflateParams")
    private fun checkRequiredPermissionsAndStartRecordingSession() {
        if (requestOverlayPermission()) return
        val builder = AlertDialog.Builder(mActivity)
        val view = LayoutInflater.from(mActivity).inflate(R.layout.qz_audio_consent_layout, null)
        view.findViewById<View>(R.id.limitation_info_textview).visibility = if(QuartzUtil.isMultipleAudioRecordingAllowed()) View.GONE else View.VISIBLE
        builder.setView(view)
        builder.setPositiveButton(R.string.qz_label_start) { dialog, _ ->
            val radioGroup = view.findViewById<RadioGroup>(R.id.record_audio_consent_options_group)
            val checkedRadioButtonId = radioGroup.checkedRadioButtonId
            // Any selection other than the yes option turns audio off, including no selection at
            // all, where checkedRadioButtonId is -1.
            val isAudioRecordEnabled = checkedRadioButtonId == R.id.record_audio_consent_yes
            dialog.dismiss()
            // Stored before any permission request, so onActivityResult later reads this choice.
            viewModel.isAudioRecordingEnabled = isAudioRecordEnabled
            if (isAudioRecordEnabled) {
                // When a request was issued, the session start is deferred to the permission
                // listener so that it happens only once.
                if (!requestAudioPermission()) viewModel.startQuartzRecordingSession()
            } else viewModel.startQuartzRecordingSession()
        }
        builder.show()
    }

    private fun startRecordingSession() {
        // Runs after the audio permission result and checks the overlay permission again before
        // starting the session.
        if (!requestOverlayPermission()) viewModel.startQuartzRecordingSession()
    }

    /**
     * @param consentContainer The view that holds consent ui
     * @param messageView  TextView holds the consent message
     */
    private fun setSpannedConsentMessage(consentContainer: View, messageView: TextView) {
        // Builds the message plus a bold "view details" label. The whole message forwards taps to
        // the consent container, and only the label opens the details bottom sheet.
        val messageText = mActivity.getString(R.string.qz_consent_message)
        val spannableBuilder = SpannableStringBuilder(messageText)
        val clickListener = object : CustomClickableSpan.SpanClickListener {
            override fun onSpanClicked(view: View) {
                consentContainer.performClick()
            }
        }
        spannableBuilder.setSpan(CustomClickableSpan(messageView.currentTextColor, false, clickListener), 0, spannableBuilder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableBuilder.append(" ")
        // start is taken after the separating space, so the label spans cover only the label. For
        // example, a 20-character message gives start = 21.
        var start = spannableBuilder.length
        spannableBuilder.append(mActivity.getString(R.string.qz_label_view_details))
        val viewDetailClickListener = object : CustomClickableSpan.SpanClickListener {
            override fun onSpanClicked(view: View) {
                val consentDetailsBottomSheet = ConsentDetailsBottomSheet.getInstance()
                consentDetailsBottomSheet.show(childFragmentManager, null)
            }
        }
        spannableBuilder.setSpan(CustomClickableSpan(ContextCompat.getColor(mActivity, R.color.qz_primary_color), false, viewDetailClickListener), start, spannableBuilder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableBuilder.setSpan(StyleSpan(Typeface.BOLD), start, spannableBuilder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableBuilder.append(" ")
        messageView.movementMethod = LinkMovementMethod.getInstance()
        messageView.text = spannableBuilder
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Acts only on this fragment's own request when the user accepted and data is present. A
        // cancelled prompt does nothing and leaves the view model as it was.
        if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
            // Recording starts in a coroutine tied to the fragment's lifecycle, so it is cancelled
            // if the fragment is destroyed.
            lifecycleScope.launch {
                recorder.startRecording(resultCode, data, viewModel.isAudioRecordingEnabled)
            }
        }
    }

    override fun getPermissionHandler(): PermissionHandler = audioPermissionHandler

    override fun onStop() {
        super.onStop()
        recorder.unregisterRecorderListener(recorderListener)
    }

    companion object {
        /**
         * Links the screen-capture intent started in startScreenCaptureIntent to its result in
         * onActivityResult.
         */
        private const val REQUEST_CODE = 10001
    }

    /**
     * Both outcomes continue to startRecordingSession, so denying the audio permission does not
     * stop the session from starting.
     */
    private val audioPermissionRequestListener = object : PermissionResultListener{
        override fun onPermissionGranted() {
            startRecordingSession()
        }

        override fun onPermissionDenied() {
            startRecordingSession()
        }

    }

    /**
     * Implemented by the host so it can react once the recorder reports that recording has been
     * initiated.
     */
    interface FragmentContainer {
        fun onScreenRecordingInitiated()
    }

}
