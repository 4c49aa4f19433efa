/*
 * Turns a finished screen recording into an issue report: the user fills in the form, attaches
 * files and submits, and the shared view model uploads everything. onCreate reads the recording
 * path from the arguments and builds a Timeline from the video's metadata. If that works, it
 * registers a back-press guard; if not, it tells the host. onViewCreated binds the views, fills in
 * a known email, wires the listeners and watches submitEvent to drive a loader dialog. The
 * Timeline goes to the editor and player activities, is replaced by the editor's result, and is
 * passed to the upload with a TimelineMediaProvider that turns overlays and URIs into streams.
 * Files picked with the system picker pass format, size, count and duplicate checks before they
 * join selectedFiles. The host must set fragmentContainer to receive the success, cancel and
 * video-error callbacks.
 */
package com.zoho.quartz.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.Animatable
import android.graphics.drawable.ColorDrawable
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.transition.Explode
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zoho.quartz.R
import com.zoho.quartz.core.ClientDataRepository
import com.zoho.quartz.core.interfaces.TimelineMediaProvider
import com.zoho.quartz.core.model.FileInfo
import com.zoho.quartz.core.model.IssueDetails
import com.zoho.quartz.core.model.Status
import com.zoho.quartz.editor.model.AudioMediaClip
import com.zoho.quartz.editor.model.AudioType
import com.zoho.quartz.editor.model.OverlayMediaClip
import com.zoho.quartz.editor.model.TimeFrame
import com.zoho.quartz.editor.model.Timeline
import com.zoho.quartz.editor.model.TimelineMediaItem
import com.zoho.quartz.editor.model.TrimmableTimeFrame
import com.zoho.quartz.editor.model.VideoMediaClip
import com.zoho.quartz.editor.ui.VideoEditorActivity
import com.zoho.quartz.editor.ui.overlay.OverlayWidget
import com.zoho.quartz.editor.ui.overlay.OverlayWidgetFactory
import com.zoho.quartz.extensions.getParcelableCompat
import com.zoho.quartz.extensions.observerEvent
import com.zoho.quartz.util.MediaUtil
import com.zoho.quartz.util.QuartzUtil
import com.zoho.quartz.viewmodel.QuartzViewModel
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.InputStream
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Key that getInstance uses to store the recording path in the arguments bundle, and that onCreate
 * uses to read it back.
 */
private const val RECORDING_FILE_PATH = "Recording file path"

class QuartzFormFragment : Fragment() {

    private lateinit var emailAddress: EditText
    private lateinit var emailErrorText: TextView
    private lateinit var subjectMandatoryText: TextView
    private lateinit var ticketIDMandatoryText: TextView
    private lateinit var existingIDEditText: EditText
    private lateinit var descriptionEditText: EditText
    private lateinit var subjectEditText: EditText
    private lateinit var subjectTextView: LinearLayout
    private lateinit var existingIDTextView: LinearLayout
    private lateinit var existingCheckBox: CheckBox
    private lateinit var existingCheckBoxContainer: View
    private lateinit var fileRecyclerView: RecyclerView
    private lateinit var editRecordingButton: LinearLayout
    private lateinit var newRecordingButton: LinearLayout
    private lateinit var thumbnailContainer: View
    private lateinit var attachFile: LinearLayout
    /**
     * Assigned in onCreate and used as the context for dialogs, intents, strings and the content
     * resolver, so nothing may read it before onCreate runs.
     */
    lateinit var mActivity: AppCompatActivity
    /**
     * Host callback. Every use goes through a safe call, so while it is unset, success, cancel and
     * video-error events are simply dropped.
     */
    var fragmentContainer: FragmentContainer? = null
    private lateinit var viewModel: QuartzViewModel
    /**
     * Holds the submit loader returned by showSubmitLoader, so the Success and Error branches can
     * update or dismiss that same dialog. The local alertDialog values inside the click listeners
     * shadow this field.
     */
    private var alertDialog: AlertDialog? = null
    lateinit var videoFilePath: String
    /**
     * Built in onCreate only when the recording's metadata can be read. It is replaced by the
     * editor's result and passed to the editor, the player and the upload.
     */
    lateinit var timeline: Timeline
    private lateinit var imagePreview: ImageView
    private lateinit var attachFileErrorTextView: TextView
    /**
     * Mirrors the checked state of existingCheckBox. It decides which of the two fields is
     * validated and sent as the subject.
     */
    private var isCheckBoxClicked: Boolean = false
    private lateinit var submitButton: View
    /**
     * Attachments in pick order. The list is handed to AttachedFileAdapter once, and every change
     * to it is followed by notifyDataSetChanged and checkFileCount.
     */
    private val selectedFiles = mutableListOf<FileInfo>()
    private var fileAdapter: AttachedFileAdapter? = null

    /**
     * Enabled from the start, but registered only when a timeline was built. It asks for
     * confirmation before leaving the form and ends the session only when the user confirms.
     */
    private val onBackPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            // Show an alert dialog to confirm the back navigation
            val alertDialog = QuartzUtil.showTwoButtonAlert(
                context = mActivity,
                message = mActivity.getString(R.string.qz_warn_form_back_navigation),
                positiveButtonLabel = mActivity.getString(R.string.qz_label_proceed),
            )
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                alertDialog.dismiss()
                // remove() has to come before the dispatch below. Otherwise the dispatcher would
                // call this same callback again and reopen the dialog instead of going back.
                remove() // This removes the callback so future back presses work normally
                viewModel.onQuartzSessionEnd()
                mActivity.onBackPressedDispatcher.onBackPressed() //Follow default back press behaviour
            }
            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener {
                alertDialog.dismiss()
            }
        }
    }

    companion object {
        /**
         * The recording path travels in the arguments bundle, which the system keeps when it
         * re-creates the fragment with its no-argument constructor.
         */
        fun getInstance(videoFilePath: String): QuartzFormFragment {

            val quartzFormFragment = QuartzFormFragment()
            val bundle = Bundle()
            bundle.putString(RECORDING_FILE_PATH, videoFilePath)
            quartzFormFragment.arguments = bundle
            return quartzFormFragment
        }
    }

    /**
     * Created on first use, which is the getUserInfo call in onViewCreated.
     */
    private val dataRepository: ClientDataRepository by lazy {
        ClientDataRepository()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mActivity = requireActivity() as AppCompatActivity
        // The view model is scoped to the activity, so this fragment shares its submitEvent and
        // session state with the host activity.
        viewModel = ViewModelProvider(mActivity)[QuartzViewModel::class.java]
        videoFilePath = arguments?.getString(RECORDING_FILE_PATH)
            ?: throw IllegalStateException("Recorded video file path is missing")
        // Must run after mActivity is assigned, because createTimelineModel reads metadata through
        // it. A null result means the file could not be opened or has no usable video track.
        val timelineObject = createTimelineModel(videoFilePath)
        if (timelineObject != null) {
            timeline = timelineObject
            // The callback is added without a lifecycle owner, so it stays registered until
            // onDestroy or the confirm path removes it.
            mActivity.onBackPressedDispatcher.addCallback(onBackPressedCallback)
        } else {
            // This reaches the host only if fragmentContainer was assigned before onCreate ran.
            fragmentContainer?.onVideoError()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.qz_submit_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        existingCheckBoxContainer = view.findViewById(R.id.existing_ticket_id_checkbox_container)
        existingCheckBox = view.findViewById(R.id.existing_ticket_id_checkbox)
        existingIDTextView = view.findViewById(R.id.existing_ticket_id)
        existingIDEditText = view.findViewById(R.id.existing_ticket_id_edittext)
        subjectTextView = view.findViewById(R.id.subject_textview)
        subjectEditText = view.findViewById(R.id.subject_edittext)
        descriptionEditText = view.findViewById(R.id.description_edittext)
        fileRecyclerView = view.findViewById(R.id.file_recycle_view)
        attachFile = view.findViewById(R.id.attach_file_button)
        newRecordingButton = view.findViewById(R.id.new_recording_button)
        editRecordingButton = view.findViewById(R.id.edit_recording_button)
        thumbnailContainer = view.findViewById(R.id.recording_thumbnail_container)
        imagePreview = view.findViewById(R.id.screen_record_preview)
        attachFileErrorTextView = view.findViewById(R.id.attach_file_error)
        submitButton = view.findViewById(R.id.submit_button)
        emailAddress = view.findViewById(R.id.email_address_edit_text)
        emailErrorText = view.findViewById(R.id.error_text_for_email)
        subjectMandatoryText = view.findViewById(R.id.mandatory_text_for_subject)
        ticketIDMandatoryText = view.findViewById(R.id.mandatory_text_for_ticket_id)


        // If the repository has a non-blank email for the user, the field is filled in and locked.
        // checkMandatoryFields still validates whatever it holds.
        dataRepository.getUserInfo()?.takeIf { it.email.isNotBlank() }?.let { userInfo ->
            emailAddress.setText(userInfo.email)
            emailAddress.isEnabled = false
            emailAddress.isFocusable = false
            emailAddress.clearFocus()
        }

        // Must run before any picker result arrives, because it creates fileAdapter, which
        // onActivityResult refreshes.
        viewFileList()
        attachFile.setOnClickListener {
            openFilePicker() // Open the file selection window when clicking the "attach file" button
            attachFileErrorTextView.visibility = View.GONE
        }
        // Only the positive button gets a listener here. Confirming tells the host through
        // onSubmitCancelled that this recording is being dropped.
        newRecordingButton.setOnClickListener {
            // Show an alert dialog to confirm the delete recording
            val alertDialog = QuartzUtil.showTwoButtonAlert(
                context = mActivity,
                message = mActivity.getString(R.string.qz_warn_recording_deletion),
                positiveButtonLabel = mActivity.getString(R.string.qz_label_proceed),
            )
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                alertDialog.dismiss()
                fragmentContainer?.onSubmitCancelled()
            }
        }
        editRecordingButton.setOnClickListener {
            // The editor receives the current timeline under "Timeline data". onActivityResult
            // reads an edited timeline back under the same key for request code 2000.
            val intent = Intent(mActivity, VideoEditorActivity::class.java)
            intent.putExtra("Timeline data", timeline)
            startActivityForResult(intent, 2000)
        }

        submitButton.setOnClickListener {
            // Giving the button focus takes focus away from the field being edited, so that
            // field's focus listener runs first (for example, the email format check).
            // Focusability is turned off again afterwards so the button does not keep taking focus
            // on later taps.
            submitButton.isFocusableInTouchMode = true
            submitButton.requestFocus()
            // checkMandatoryFields returns true when something is missing, so the issue is
            // submitted only when it returns false.
            if (!checkMandatoryFields()) {
                submitIssue()
            }
            submitButton.isFocusableInTouchMode = false
        }

        existingCheckBoxContainer.setOnClickListener {
            // Toggling the box this way also fires the checked-change listener set further down,
            // so tapping the row and tapping the box behave the same.
            existingCheckBox.isChecked = !existingCheckBox.isChecked
        }

        // Clears any observer already tied to this view owner before the new one is added.
        viewModel.submitEvent.removeObservers(viewLifecycleOwner)
        viewModel.submitEvent.observerEvent(viewLifecycleOwner) {
            when (it) {
                is Status.Loading -> {
                    // Keeps the loader in the field so the later Success or Error status can reach
                    // the same dialog.
                    alertDialog = showSubmitLoader(mActivity)
                }


                is Status.Success -> {
                    // Reuses the loader dialog as the success screen: hides the spinner, shows the
                    // tick and title, and starts the tick drawable if it is Animatable. Each view
                    // lookup is null-tolerant.
                    alertDialog?.let { progressDialog ->

                        val loadingProgressBar =
                            progressDialog.findViewById<View>(R.id.loading_progress_bar)
                        val doneTickImageContainer =
                            progressDialog.findViewById<View>(R.id.done_tick_container)
                        val doneTickImage =
                            progressDialog.findViewById<ImageView>(R.id.done_tick_image_view)
                        val messageTextView = progressDialog.findViewById<TextView>(R.id.message_textview)
                        val titleTextView = progressDialog.findViewById<TextView>(R.id.title_textview)
                        loadingProgressBar?.visibility = View.GONE
                        doneTickImageContainer?.visibility = View.VISIBLE
                        titleTextView?.visibility = View.VISIBLE
                        (doneTickImage?.drawable as? Animatable)?.start()
                        messageTextView?.text = mActivity.getString(R.string.qz_form_submit_success_message)
                        titleTextView?.text =
                            mActivity.getString(R.string.qz_form_submit_success_title)


                        // Runs in the dialog's own lifecycle scope. The two-second delay keeps the
                        // success state on screen before the dialog closes and the host is told.
                        progressDialog.lifecycleScope.launch {
                            delay(2000)
                            progressDialog.dismiss()
                            fragmentContainer?.onFormSubmitSuccess()
                        }
                    }
                }

                is Status.Error -> {
                    // Closes the loader first so the error dialog is not hidden behind it.
                    alertDialog?.dismiss()
                    QuartzUtil.showDefaultErrorUi(mActivity, it, showAsDialog = true)
                }
            }

        }
        // Switches the form between the ticket-ID field and the subject field. It hides the
        // mandatory hint of the field being removed and records the choice in isCheckBoxClicked.
        existingCheckBox.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                existingIDTextView.visibility = View.VISIBLE
                existingIDEditText.visibility = View.VISIBLE
                subjectTextView.visibility = View.GONE
                subjectEditText.visibility = View.GONE
                subjectMandatoryText.visibility = View.GONE
                isCheckBoxClicked = true
            } else {
                subjectTextView.visibility = View.VISIBLE
                subjectEditText.visibility = View.VISIBLE
                existingIDTextView.visibility = View.GONE
                existingIDEditText.visibility = View.GONE
                ticketIDMandatoryText.visibility = View.GONE
                isCheckBoxClicked = false
            }
        }
        // Any focus change, gained or lost, clears this field's mandatory hint.
        existingIDEditText.setOnFocusChangeListener { view, hasFocus ->
            ticketIDMandatoryText.visibility = View.GONE
        }
        subjectEditText.setOnFocusChangeListener { view, hasFocus ->
            subjectMandatoryText.visibility = View.GONE
        }
        // Any focus change clears the old email error. On focus loss, a non-empty address is
        // checked again; an empty one is left for checkMandatoryFields to report on submit.
        emailAddress.setOnFocusChangeListener { view, hasFocus ->
            emailErrorText.visibility = View.GONE
            if (!hasFocus) {
                if (emailAddress.text.toString().isNotEmpty()) {
                    if (!isEmailValid(emailAddress.text.toString())) {
                        emailErrorText.text =
                            resources.getText(R.string.qz_warn_email_format_error)
                        emailErrorText.visibility = View.VISIBLE
                    }
                }
            }
        }
        // Called last because it writes to imagePreview and thumbnailContainer, which are bound
        // above.
        loadThumbnailImage()
    }

    /**
     * toList() copies the attachments, so later edits to selectedFiles don't change details
     * already handed to the view model. With the existing-ticket box checked, the ticket ID is
     * sent as the subject.
     */
    private fun getFormData(): IssueDetails {
        // Arguments in order: email, subject (or ticket ID), description, attachments.
        return IssueDetails(
            emailAddress.text.toString(),
            (if (isCheckBoxClicked) existingIDEditText else subjectEditText).text.toString(),
            descriptionEditText.text.toString(), selectedFiles.toList()
        )

    }

    /**
     * Builds the form data and the TimelineMediaProvider, which the view model calls back to turn
     * overlay clips and URIs into readable streams during upload.
     */
    private fun submitIssue() {
        val issueDetails = getFormData()
        val timelineMediaProvider = object : TimelineMediaProvider {
            override fun getOverlayAsImage(
                overlayMediaClip: OverlayMediaClip,
                fileName: String
            ): InputStream {
                // The widget gets a Parent that supplies only a context, so it can draw without
                // being attached to any view.
                val widget = OverlayWidgetFactory.getWidget(mActivity, overlayMediaClip)
                widget.parent = object : OverlayWidget.Parent {
                    override val context: Context
                        get() = mActivity
                }
                with(widget.overlay.shape.areaBounds) {
                    // Each side is at least one pixel because Bitmap.createBitmap rejects a width
                    // or height of zero. For example, bounds 0.6 wide become toInt() 0, which max
                    // raises to 1.
                    val bitmap = Bitmap.createBitmap(
                        max(1, width().toInt()), max(1, height().toInt()),
                        Bitmap.Config.ARGB_8888 /*8 Bits per ARGB*/
                    )
                    val canvas = Canvas(bitmap)
                    // Shifting by -left and -top moves the overlay's top-left corner to the bitmap
                    // origin. With bounds starting at (120, 300), content drawn at (120, 300)
                    // lands at (0, 0). save and restore keep the shift from leaking into later
                    // drawing.
                    val xPosition = -left
                    val yPosition = -top
                    canvas.save()
                    canvas.translate(xPosition, yPosition)
                    widget.draw(canvas)
                    canvas.restore()
                    val quartzDir = QuartzUtil.getQuartzCacheDir(mActivity)
                    val fileCache = File(quartzDir, fileName)
                    // Any cached file with the same name is deleted first, so the new render
                    // replaces it instead of being mixed with old data.
                    if(fileCache.exists()) {
                        fileCache.delete()
                    }
                    fileCache.createNewFile()
                    val fileOutputStream = FileOutputStream(fileCache)
                    // PNG is lossless, so Bitmap.compress ignores the quality value of 96 for this
                    // format.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 96, fileOutputStream)
                    fileOutputStream.close()
                    // Returns a new stream on the cached PNG. Whoever receives it is responsible
                    // for closing it.
                    return FileInputStream(fileCache)
                }
            }

            override fun getInputStream(uri: Uri): InputStream? {
                // The URI text is first treated as a plain file path, which covers clips that
                // store the recording's file path. A content URI from the picker is not an
                // existing path, so FileInputStream throws FileNotFoundException and the content
                // resolver opens it instead.
                return try {
                    FileInputStream(File(uri.toString()))
                } catch (e: FileNotFoundException) {
                    mActivity.contentResolver.openInputStream(uri)
                }
            }

        }
        viewModel.uploadRecordingAndSubmitIssue(issueDetails, timeline, timelineMediaProvider)
    }

    private fun viewFileList() {
        // The deletion path uses the rows' adapter positions; the listener below maps a clicked
        // delete view to its row.
        fileRecyclerView.layoutManager = LinearLayoutManager(context)
        val adapter = AttachedFileAdapter(selectedFiles)
        adapter.deleteClickListener = View.OnClickListener { clickedView ->
            val parent = clickedView.parent as View
            // Treats the delete view's direct parent as the row root and asks the RecyclerView for
            // that row's adapter position, which is used as the index into selectedFiles.
            val childPosition = fileRecyclerView.getChildAdapterPosition(parent)
            // Remove the file from the selected files list
            selectedFiles.removeAt(childPosition)
            adapter.notifyDataSetChanged()
            // Deleting below five files makes the attach button visible again.
            checkFileCount()
        }
        fileAdapter = adapter
        fileRecyclerView.adapter = adapter
    }

    // Open the file picker dialog to select a file
    private fun openFilePicker() {
        val intent = Intent(Intent.ACTION_GET_CONTENT) // Open the file selection window
        intent.type = "*/*" // Allow all file types
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true) // Allow selecting multiple files at a time
        // With EXTRA_ALLOW_MULTIPLE, the picker returns a single file in data.data or several in
        // clipData. onActivityResult handles both under request code 2001.
        startActivityForResult(intent, 2001) // Result is handled in onActivityResult
    }

    private fun parseHasTrackValue(value: String?): Boolean {
        // Accepts "yes" or "true" in any case; null and anything else count as false. For example,
        // "YES" and "True" give true, while "1" gives false.
        return value?.equals("yes", ignoreCase = true) ?: false || value?.toBoolean() ?: false
    }

    /**
     * Returns null if the retriever cannot be created, if the duration is missing, or if the
     * has-video value is not yes/true. Otherwise it returns a default timeline with one video item
     * covering the whole recording, plus a matching audio item when the file has audio.
     */
    private fun createTimelineModel(videoFilePath: String): Timeline? {
        val mediaMetaDataRetriver = try {
            MediaUtil.crateMediaMetaDataRetriever(mActivity, videoFilePath)
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
        val hasVideo = mediaMetaDataRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO)
        val videoDuration =
            mediaMetaDataRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
        val hasAudio = mediaMetaDataRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO)
        if (videoDuration != null && parseHasTrackValue(hasVideo)) {
            val backgroundAudioAvailable = parseHasTrackValue(hasAudio)
            val videoWidth =
                mediaMetaDataRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
            val videoHeight =
                mediaMetaDataRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
            // The retriever is released once its last value is read, and the else branch releases
            // it as well, so each path that creates one releases it once.
            mediaMetaDataRetriver.release()
            // Falls back to 720 by 1080 when a dimension is missing or not numeric.
            val width = videoWidth?.toIntOrNull() ?: 720
            val height = videoHeight?.toIntOrNull() ?: 1080
            val timeline = Timeline.createDefaultTimeline(width, height)
            // The duration is in milliseconds. "12500" gives a 12.5 s clip whose trim window
            // starts fully open: start 0, end 12500, maximum 12500.
            val duration = videoDuration.toLong()
            timeline.videoTrack.addMediaItem(
                mediaItem = TimelineMediaItem(
                    clip = VideoMediaClip(
                        videoFilePath,
                        timeFrame = TrimmableTimeFrame(
                            startMillis = 0,
                            endMillis = duration,
                            maxDurationMillis = duration
                        ),
                        backgroundAudioAvailable
                    ),
                    timeFrame = TimeFrame(0, duration)
                )
            )
            // The original audio track comes from the same file and uses the same frame as the
            // video item, so the two stay aligned from 0 to the full duration.
            if (backgroundAudioAvailable) {
                timeline.audioTrack.addMediaItem(
                    mediaItem = TimelineMediaItem(
                        clip = AudioMediaClip(
                            videoFilePath,
                            AudioType.ORIGINAL,
                            timeFrame = TrimmableTimeFrame(
                                startMillis = 0,
                                endMillis = duration,
                                maxDurationMillis = duration
                            ),
                        ),
                        timeFrame = TimeFrame(0, duration)
                    )
                )
            }
            return timeline
        } else {
            mediaMetaDataRetriver.release()
            return null
        }
    }

    @SuppressLint("Range")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        when {
            // For the editor, only a RESULT_OK result carrying a non-null timeline replaces the
            // current one. A cancelled edit keeps the previous timeline.
            requestCode == 2000 -> {
                if (resultCode == Activity.RESULT_OK) {
                    val editedTimeline = data?.getParcelableCompat("Timeline data", Timeline::class.java)
                    if (editedTimeline != null) {
                        timeline = editedTimeline
                    }
                }
            }

            resultCode == Activity.RESULT_OK && requestCode == 2001 -> {

                // Getting file details from the selection button
                data?.data?.let { fileUri ->
                    val cursor = requireActivity().contentResolver.query(fileUri, null, null, null, null)
                    cursor?.use {
                        if (cursor.moveToFirst()) {
                            val nameColumnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME) //The name of the selected file is obtained by querying the content provider for metadata such as DISPLAY_NAME and SIZE in the file URI
                            val sizeColumnIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                            val fileName = cursor.getString(nameColumnIndex) //Selected file name
                            val fileSize = cursor.getLong(sizeColumnIndex) //Selected file size
                            if (checkFileFormat(fileUri)) { //Check for unsupported file format
                                attachFileErrorTextView.text =
                                    resources.getString(R.string.qz_warn_attached_file_format_limitation)
                                attachFileErrorTextView.visibility = View.VISIBLE
                            } else if (fileSize > 3145728L) { //Check for file size is greater than 3 MB
                                attachFileErrorTextView.text = resources.getString(
                                    R.string.qz_warn_file_size_limitation,
                                    3
                                )
                                attachFileErrorTextView.visibility = View.VISIBLE
                            } else if (!checkAlreadyExistedFile(fileUri)) { // Check for Duplicate file selections
                                selectedFiles.add(FileInfo(fileName, convertBytesToKBOrMB(fileSize), fileUri))
                                checkFileCount()
                                fileAdapter?.notifyDataSetChanged()
                            }
                        }
                    }
                }
                // Multi-pick is all or nothing: if the count, any item's format or any item's size
                // fails, no file is added. For example, 3 attached plus 3 picked gives 6, which is
                // over 5, so the whole batch is rejected.
                data?.clipData?.let { multiSelectedFiles ->
                    //Multi file selection
                    // Check Limit selected file count is not exceeded to add
                    val combinedSize = selectedFiles.size + multiSelectedFiles.itemCount
                    if (combinedSize > 5) {
                        attachFileErrorTextView.text = resources.getString(
                            R.string.qz_warn_file_count_limit,
                            5
                        )
                        attachFileErrorTextView.visibility = View.VISIBLE
                    } else if (checkMultiFilesFormat(multiSelectedFiles)) {
                        // Check multi file for format
                        attachFileErrorTextView.text =
                            resources.getString(R.string.qz_warn_attached_file_format_limitation)
                        attachFileErrorTextView.visibility = View.VISIBLE
                    } else if (checkFileSize(multiSelectedFiles)) {
                        // Check multi file for size 3 MB
                        attachFileErrorTextView.text = resources.getString(
                            R.string.qz_warn_file_size_limitation,
                            3
                        )
                        attachFileErrorTextView.visibility = View.VISIBLE
                    } else {
                        // Every item has passed the batch checks, so only duplicates are skipped
                        // here. The final count can therefore end up below combinedSize.
                        for (i in 0 until multiSelectedFiles.itemCount) { //Iterating the list of files from the file manager
                            val uri = multiSelectedFiles.getItemAt(i).uri
                            val multipleFilesCursor = requireActivity().contentResolver.query(uri, null, null, null, null)
                            multipleFilesCursor?.use {
                                if (multipleFilesCursor.moveToFirst()) {
                                    val nameColumnIndex = multipleFilesCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME) //The name of the selected file is obtained by querying the content provider for metadata such as DISPLAY_NAME and SIZE in the file URI
                                    val sizeColumnIndex = multipleFilesCursor.getColumnIndex(OpenableColumns.SIZE)
                                    val fileName = multipleFilesCursor.getString(nameColumnIndex)  //Getting the file name
                                    val fileSize = multipleFilesCursor.getLong(sizeColumnIndex) //Getting the file size
                                    if (!checkAlreadyExistedFile(uri)) {
                                        selectedFiles.add(
                                            FileInfo(fileName, convertBytesToKBOrMB(fileSize), uri)
                                        )
                                    }
                                }
                            }
                        }
                        checkFileCount()
                        fileAdapter?.notifyDataSetChanged()
                    }
                }
            }
        }
        // The superclass is called after both request codes are handled, whatever the result code.
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Uses 1024-based steps with two decimals: 900 gives "900 bytes", 1536 gives "1.50 kB" and
     * 3145728 gives "3.00 MB". String.format uses the default locale, so the decimal separator can
     * vary.
     */
    private fun convertBytesToKBOrMB(bytes: Long): String {

        return when {
            bytes >= 1024 * 1024 -> {
                val megabytes = bytes.toFloat() / (1024 * 1024) // Convert to MB
                String.format("%.2f MB", megabytes)
            }

            bytes >= 1024 -> {
                val kilobytes = bytes.toFloat() / 1024// Convert to KB

                String.format("%.2f kB", kilobytes)

            }

            else -> {
                "$bytes bytes"
            }
        }
    }

    private fun checkFileCount() {
        // Only a count of exactly five hides the attach button; any other count shows it. Five is
        // the limit the multi-pick check enforces.
        if (selectedFiles.size == 5) { //Hide the button after limit is reached
            attachFile.visibility = View.GONE
        } else {
            attachFile.visibility = View.VISIBLE
        }
    }

    @SuppressLint("Range")
    private fun checkFileSize(multiSelectedFiles: ClipData): Boolean {
        for (i in 0 until multiSelectedFiles.itemCount) {
            val uri = multiSelectedFiles.getItemAt(i).uri
            val multipleFilesCursor = requireActivity().contentResolver.query(uri, null, null, null, null)
            multipleFilesCursor?.use {
                val sizeColumnIndex = multipleFilesCursor.getColumnIndex(OpenableColumns.SIZE)
                if (multipleFilesCursor.moveToFirst()) {
                    val fileSize = multipleFilesCursor.getLong(sizeColumnIndex) //Getting the file size
                    if (fileSize > 3145728L) { //True for file size is greater than 3 MB
                        return true
                    }
                }
            }
        }
        return false
    }

    /**
     * Returns true at the first item that checkFileFormat rejects, without querying the rest.
     */
    private fun checkMultiFilesFormat(multiSelectedFiles: ClipData): Boolean {
        for (i in 0 until multiSelectedFiles.itemCount) {
            val uri = multiSelectedFiles.getItemAt(i).uri
            if (checkFileFormat(uri)) {
                return true
            }
        }
        return false
    }

    // Returns true when the file is not of a supported format
    @SuppressLint("Range")
    private fun checkFileFormat(fileUri: Uri): Boolean {
        val mimeType =
            requireActivity().contentResolver.getType(fileUri)!! // Get the MIME type of the file
        if (mimeType.startsWith("image/") ||//To check Image file
            mimeType.startsWith("text/") || //To check text file
            mimeType == "application/pdf"
        ) { // To check PDF file
            return false
        } else {
            val returnCursor: Cursor? =
                requireActivity().contentResolver.query(fileUri, null, null, null, null, null)
            if (returnCursor != null && returnCursor.moveToFirst()) {
                val fileNameWithExtension: String =
                    returnCursor.getString(returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                val fileType = fileNameWithExtension.split("\\.".toRegex()).toTypedArray()
                if (fileType.size > 1 && fileType[1] != "ds") {
                    // The cursor is closed before the early return. The other paths close it just
                    // below.
                    returnCursor.close()
                    return true
                }
            }
            returnCursor?.close()
        }
        return false
    }

    // Check whether the selected file is already exist or not
    private fun checkAlreadyExistedFile(fileUri: Uri): Boolean {
        for (file: FileInfo in selectedFiles) {
            if (file.uri == fileUri) {
                return true
            }
        }

        return false
    }

    /**
     * Returns true when anything is missing or invalid. The email is checked first and only sets
     * the flag, so its error can appear together with the subject or ticket error. A missing
     * subject or ticket ID returns true at once.
     */
    private fun checkMandatoryFields(): Boolean {
        var hasMandatoryErrors = false
        if (emailAddress.text.isEmpty()) {
            // Check if emailAddress is empty
            emailErrorText.text = resources.getText(R.string.qz_warn_empty_email_error)
            emailErrorText.visibility = View.VISIBLE
            hasMandatoryErrors = true
        } else if (emailAddress.text.toString().isNotEmpty() && !isEmailValid(
                emailAddress.text.toString()
            )
        ) {
            // Check if emailAddress does not conform to the pattern
            emailErrorText.text = resources.getText(R.string.qz_warn_email_format_error)
            emailErrorText.visibility = View.VISIBLE
            hasMandatoryErrors = true
        }

        if (isCheckBoxClicked) { // Check if the checkbox is clicked or unclicked
            if (existingIDEditText.text.isEmpty()) { // Check ticketIDEditText's text is empty or not
                ticketIDMandatoryText.visibility = View.VISIBLE
                return true
            }
        } else { // If the checkbox is unclicked, check subjectEditText's text is empty or not
            if (subjectEditText.text.isEmpty()) {
                subjectMandatoryText.visibility = View.VISIBLE
                return true
            }
        }

        return hasMandatoryErrors
    }

    private fun loadThumbnailImage() {
        // Uses the fragment's lifecycleScope, so the frame is decoded on the IO dispatcher and the
        // views are updated back on the main thread.
        lifecycleScope.launch {
            val bitmap = withContext(Dispatchers.IO) {
                try {
                    val mediaMetadataRetriever = MediaUtil.crateMediaMetaDataRetriever(mActivity, videoFilePath)
                    // Reads the frame at time 0 as the thumbnail. Any exception gives a null
                    // bitmap, which leaves no preview and no click listener, so the player cannot
                    // be opened from here.
                    mediaMetadataRetriever.getFrameAtTime(0).also { mediaMetadataRetriever.release() }
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            }
            bitmap?.let { bmp ->
                imagePreview.setImageBitmap(bmp)
                thumbnailContainer.setOnClickListener {
                    // The click is ignored when the fragment is no longer attached to an activity.
                    val window = activity?.window
                    window ?: return@setOnClickListener

                    // Apply the explode transitions to the window
                    window.exitTransition = Explode()
                    window.enterTransition = Explode()

                    // The player gets the current timeline, including any edits returned by the
                    // editor.
                    val intent = Intent(mActivity, VideoPlayerActivity::class.java)
                    intent.putExtra("Timeline data", timeline)
                    startActivity(intent)
                }
            }
        }
    }

    /**
     * Validates whether the provided email address string is in a valid format.
     */
    private fun isEmailValid(email: String): Boolean {
        // Use the Android platform's built-in pattern for email matching.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches() //Check Regex Email Address Pattern
    }

    /**
     * Implemented by the host: onFormSubmitSuccess runs after the success animation,
     * onSubmitCancelled after the user confirms a new recording, and onVideoError when no timeline
     * could be built from the recording.
     */
    interface FragmentContainer {
        fun onFormSubmitSuccess()
        fun onSubmitCancelled()

        fun onVideoError()
    }

    @SuppressLint("SetTextI18n")
    private fun showSubmitLoader(activity: Context): AlertDialog {
        val builder = AlertDialog.Builder(activity)
        val inflater = LayoutInflater.from(activity)

        val view = inflater.inflate(R.layout.qz_form_submit_loader_layout, null)
        val messageTextView = view.findViewById<TextView>(R.id.message_textview)
        messageTextView.text = mActivity.getString(R.string.qz_label_submitting) + "..."

        builder.setView(view)
        // builder.show() creates and shows the dialog in one step. The cancel flags set right
        // after it still apply to back presses and touches made afterwards.
        val progressDialog = builder.show() // Show the dialog
        progressDialog.setCancelable(false)
        progressDialog.setCanceledOnTouchOutside(false)
        // Adjust dialog window attributes to fit the desired layout size
        progressDialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            val layoutParams = WindowManager.LayoutParams().apply {
                // The current window attributes are copied so only width and height change.
                // Assigning attributes back is what applies the new size.
                copyFrom(attributes)
                width =
                    resources.getDimension(R.dimen.qz_submit_action_loader_width).toInt() // Custom width
                height = WindowManager.LayoutParams.WRAP_CONTENT
            }

            attributes = layoutParams
        }

        return progressDialog
    }

    override fun onDestroy() {

        // The callback was added to the activity's dispatcher without an owner, so it is removed
        // here to keep it from outliving this fragment.
        onBackPressedCallback.remove()
        super.onDestroy()
    }

}
