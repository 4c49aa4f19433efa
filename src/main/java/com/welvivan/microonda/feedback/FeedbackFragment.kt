/*
 * Builds a feedback and issue-report form whose state lives in a FeedbackViewModel scoped to the
 * host activity, so the fragment mostly wires views to it. onCreateView binds and themes the
 * views. onActivityCreated gets the shared view model, then installs click listeners, LiveData
 * observers and text watchers, and calls viewModel.init. The send menu item checks the email,
 * title and message before it calls sendFeedback. Submission progress comes back as an integer
 * status that drives a loader dialog held in feedbackDialog. Picked images are filtered for
 * duplicates, count and size before they reach the view model.
 */
package com.welvivan.microonda.feedback

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Animatable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView

import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.material.tabs.TabLayout
import com.welvivan.microonda.R
import com.welvivan.microonda.SelectFeedbackApplicationFragment
import com.welvivan.microonda.zcmodelsession.DashboardContainerFragment
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.FontIconDrawable
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.base.applyTintIfDarkMode
import com.zoho.creator.ui.base.getAppThemeColorFromContext
import com.zoho.creator.ui.base.getThemeColorForMenuIcon
import com.zoho.creator.ui.base.isDarkMode
import com.zoho.creator.ui.base.isDarkModeApplied
import com.zoho.creator.ui.base.theme.ui.ZCTheme

import java.util.ArrayList

import kotlinx.coroutines.launch

/**
 * Takes no arguments, so every setting comes from the host activity's intent and the
 * activity-scoped view model.
 */
class FeedbackFragment: DashboardContainerFragment() {
    companion object{
        fun newInstance() : FeedbackFragment{
            return FeedbackFragment()
        }
    }


    /**
     * Starts as true and is overwritten in onCreateView from the "IS_DASHBOARD_THEME" intent
     * extra. It keeps its current value when there is no activity or intent.
     */
    private var isDashboardTheme = true


    /**
     * Set in onCreate, so it is ready before onCreateView, which themes views with it.
     */
    private lateinit var mActivity : ZCBaseActivity
    /**
     * Assigned only in onActivityCreated, so any listener or menu callback that runs before that
     * would throw UninitializedPropertyAccessException.
     */
    private lateinit var viewModel : FeedbackViewModel


    private lateinit var senderTextView: TextView
    private lateinit var sendFromTextView : TextView
    private lateinit var senderTextLayout : ViewGroup
    private lateinit var sendFromLayout : ViewGroup
    private lateinit var senderInfoTextView : TextView
    /**
     * Hidden in onCreateView, then shown or hidden by the send-from observer depending on whether
     * the sender is anonymous.
     */
    private lateinit var errorLogsAndEditAccessLayout : ViewGroup
    private lateinit var includeErrorLogLayout : ViewGroup
    private lateinit var fileSelectLayout : ViewGroup
    private lateinit var allowEditAccessLayout : ViewGroup
    private lateinit var editAccessSwitchLayout : ViewGroup
    private lateinit var editAccessAppSelectionLayout : ViewGroup
    private lateinit var selectedAppTextView : TextView
    /**
     * Looked up with the same id as includeErrorLogLayout, so both fields refer to one view: one
     * takes the click listener and the other has its visibility set.
     */
    private lateinit var sendErrorLogsLayout : View
    private lateinit var emailLayout : ViewGroup
    private lateinit var editAccessDivider : View
    private lateinit var feedbackTypeLayout : TabLayout
    private lateinit var criticalityLayout : ViewGroup
    private lateinit var attachmentLayout : ViewGroup
    private lateinit var attachmentHeaderLayout: ViewGroup
    private lateinit var criticalityTextView : TextView
    private lateinit var attachmentTextView : TextView
    private lateinit var attachmentIconView: ImageView

    /**
     * Its adapter is created lazily, the first time the attachment list is non-empty.
     */
    private lateinit var attachmentRecyclerView: RecyclerView

    private lateinit var includeErrorLogsSwitch : SwitchCompat
    private lateinit var allowEditAccessSwitch : SwitchCompat

    private lateinit var titleEditText : EditText
    private lateinit var messageEditText : EditText
    private lateinit var emailEditText: EditText

    /**
     * Registered as a field initializer because registerForActivityResult must run before the
     * fragment is created. A cancelled pick yields an empty list, which still goes through
     * validation.
     */
    private val imagePickerResultLauncher: ActivityResultLauncher<PickVisualMediaRequest> = registerForActivityResult(ActivityResultContracts.PickMultipleVisualMedia()){
        validateImagePickerResultAndUpdateUi(it)
    }

    /**
     * Keeps the loader dialog created on status 1, so that status 2 can animate it and status 3
     * can dismiss it.
     */
    private var feedbackDialog : AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws ClassCastException if the host activity is not a ZCBaseActivity.
        mActivity = requireActivity() as ZCBaseActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.feedback_fragment, container, false)
        // When the extra is absent, the current value is passed as the default, so it stays
        // unchanged.
        isDashboardTheme = activity?.intent?.getBooleanExtra("IS_DASHBOARD_THEME", isDashboardTheme) ?: isDashboardTheme

        // Without this call the done item would never be inflated and onOptionsItemSelected would
        // never fire.
        setHasOptionsMenu(true)


        root.findViewById<TextView>(R.id.send_from_textview).visibility = View.VISIBLE


        senderTextView = root.findViewById(R.id.sender_textview)
        sendFromTextView = root.findViewById(R.id.send_from_textview)
        senderTextLayout = root.findViewById(R.id.feedback_email_select_layout)
        sendFromLayout = root.findViewById(R.id.send_feedback_from_layout)
        senderInfoTextView = root.findViewById(R.id.sender_comm_info_textview)
        errorLogsAndEditAccessLayout = root.findViewById(R.id.error_logs_and_edit_access_layout)
        includeErrorLogLayout = root.findViewById(R.id.include_errorlog_layout)
        fileSelectLayout = root.findViewById(R.id.file_container_layout)
        allowEditAccessLayout = root.findViewById(R.id.allow_editaccess_layout)
        editAccessSwitchLayout = root.findViewById(R.id.edit_access_switch_layout)
        editAccessAppSelectionLayout = root.findViewById(R.id.edit_access_app_selection_layout)
        selectedAppTextView = root.findViewById(R.id.app_selection_textview)
        sendErrorLogsLayout = root.findViewById(R.id.include_errorlog_layout)
        emailLayout = root.findViewById(R.id.email_layout)
        editAccessDivider = root.findViewById(R.id.edit_access_divider)
        feedbackTypeLayout = root.findViewById(R.id.feedback_type_layout)
        criticalityLayout = root.findViewById(R.id.criticality_layout)
        attachmentLayout = root.findViewById(R.id.attachment_layout)
        attachmentHeaderLayout = root.findViewById(R.id.attachment_header_layout)
        criticalityTextView = root.findViewById(R.id.criticality_textview)
        attachmentTextView = root.findViewById(R.id.attachment_textview)
        attachmentIconView = root.findViewById(R.id.attachment_icon_view)

        attachmentRecyclerView = root.findViewById(R.id.attachments_recyclerview)

        val fileIcon = root.findViewById<ZCCustomTextView>(R.id.file_icon)
        val fileName = root.findViewById<ZCCustomTextView>(R.id.file_name)
        val fileDescription = root.findViewById<ZCCustomTextView>(R.id.file_description)


        includeErrorLogsSwitch = root.findViewById(R.id.include_errorlogs_switch)
        allowEditAccessSwitch = root.findViewById(R.id.allow_editaccess_switch)

        titleEditText = root.findViewById(R.id.title_edittext)
        messageEditText = root.findViewById(R.id.message_edittext)
        emailEditText = root.findViewById(R.id.email_edittext)


        // Both sections start hidden; the send-from and include-error-log observers reveal them
        // later.
        errorLogsAndEditAccessLayout.visibility = View.GONE
        fileSelectLayout.visibility = View.GONE

        root.findViewById<ViewGroup>(R.id.title_message_layout_group).visibility = View.VISIBLE

        root.findViewById<TextView>(R.id.allow_editaccess_textview).setText(R.string.form_feedback_alloweditaccess)
        root.findViewById<TextView>(R.id.allow_editaccess_info_textview).setText(R.string.form_feedback_editaccessinfo)

        val appThemeColor = getAppThemeColorFromContext(mActivity)


        fileIcon.setTextColor(appThemeColor)
        val imageViewBg = root.findViewById<ImageView>(R.id.error_logs_bg)
        // The !! throws if the drawable resource cannot be loaded. mutate gives this view its own
        // drawable state, so recoloring it does not change other users of the same resource.
        val errorLogsBackgroundDrawable = ContextCompat.getDrawable(mActivity, R.drawable.round_corner_errorlogs)!!
        val mutatedErrorLogsBackgroundDrawable = errorLogsBackgroundDrawable.mutate() as GradientDrawable
        // Dark mode fills and strokes the box with the dark color and lightens the file texts.
        // Light mode uses the theme color for both fill and stroke.
        if (isDarkMode(requireContext())) {
            mutatedErrorLogsBackgroundDrawable.setColor(
                ContextCompat.getColor(mActivity, R.color.dark_mode_black_color_code)
            )
            val strokeWidth = ZCBaseUtil.dp2px(0.5f, mActivity)
            mutatedErrorLogsBackgroundDrawable.setStroke(strokeWidth, ContextCompat.getColor(mActivity, R.color.dark_mode_black_color_code))
            fileName.setTextColor(
                ContextCompat.getColor(
                    mActivity,
                    R.color.eightyseven_percent_white
                )
            )
            fileDescription.setTextColor(
                ContextCompat.getColor(
                    mActivity,
                    R.color.eightyseven_percent_white
                )
            )
        } else {
            mutatedErrorLogsBackgroundDrawable.setColor(appThemeColor)
            mutatedErrorLogsBackgroundDrawable.setStroke(ZCBaseUtil.dp2px(0.5f, mActivity), appThemeColor)
        }


        applyTintIfDarkMode(mActivity, mutatedErrorLogsBackgroundDrawable, R.color.sixteen_percent_white)
        imageViewBg.background = mutatedErrorLogsBackgroundDrawable
        // The low alpha turns the solid fill into a faint tint: 0.2 when dark mode is applied,
        // 0.08 otherwise.
        imageViewBg.alpha = if (isDarkModeApplied(requireContext())) {
            0.2f
        } else {
            0.08f
        }




        feedbackTypeLayout.setSelectedTabIndicatorColor(appThemeColor)
        // A ColorStateList takes the first state set that matches. An enabled icon gets the theme
        // color, and the empty set matches every other state, so a disabled icon gets the disabled
        // color.
        val tintStates = arrayOf(intArrayOf(android.R.attr.state_enabled), intArrayOf())
        val iconTint = intArrayOf(appThemeColor, ContextCompat.getColor(mActivity, R.color.dashboard_settings_feedback_screen_disabled_icon_color))
        attachmentIconView.imageTintList = ColorStateList( tintStates,  iconTint)




        return root
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.done, menu)
        // Assumes the first item of the done menu is the send action.
        val menuItem = menu.getItem(0)

        val menu_icon_color = ZCTheme.getMenuIconColor(requireContext())
        // A value starting with "#" is parsed as a hex color, and Color.parseColor throws
        // IllegalArgumentException if the rest is not valid hex. Any other value falls back to the
        // theme's menu icon color.
        val color = if (menu_icon_color.startsWith("#")) {
            Color.parseColor(menu_icon_color)
        } else {
            getThemeColorForMenuIcon(requireActivity())
        }

        menuItem.icon = FontIconDrawable(activity, getString(R.string.icon_send), 22, color)

        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {

        val menuItem = menu.findItem(R.id.action_done)
        // Forces the send item visible every time the menu is prepared.
        menuItem.isVisible = true
        super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_done) {
            // Hides the keyboard before any alert or submit. When nothing has focus, a detached
            // View supplies a window token to pass.
            val inputMethodManager = mActivity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
            var activeView = mActivity.currentFocus

            if (activeView == null) {
                activeView = View(requireActivity())
            }
            inputMethodManager.hideSoftInputFromWindow(activeView.windowToken, 0)
            // The email is checked only when the view model reports a sign-in error. An invalid
            // email stops here, before the title and message checks.
            if (viewModel.isSignInError()) {
                if (!viewModel.isValidEmail()) {
                    ZCBaseUtil.showAlertDialogWithOneButton(
                        activity,
                        getString(R.string.form_buttonclick_message_enteravalidemail),
                        ""
                    )
                    return true
                }
            }

            // Both fields non-blank sends. Otherwise the alert names whatever is blank. isNotBlank
            // treats whitespace as empty, so a title of "  " with a message of "hi" gives the
            // enter-a-valid-title alert.
            if (viewModel.title.isNotBlank() && viewModel.message.isNotBlank()){
                viewModel.sendFeedback(mActivity)
            }else if (viewModel.message.isNotBlank()){
                ZCBaseUtil.showAlertDialogWithOneButton(
                    activity,
                    getString(R.string.form_buttonclick_message_enteravalidtitle),
                    ""
                )
            }else if (viewModel.title.isNotBlank()){
                ZCBaseUtil.showAlertDialogWithOneButton(
                    activity,
                    getString(R.string.form_buttonclick_message_enteravalidmessage),
                    ""
                )
            }else{
                ZCBaseUtil.showAlertDialogWithOneButton(
                    activity,
                    getString(R.string.form_buttonclick_message_enteravalidtitleandmessage),
                    ""
                )
            }

            // The send item is always reported as handled, whether or not it submitted.
            return true

        }
        return super.onOptionsItemSelected(item)
    }

    @SuppressLint("SetTextI18n")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The instance is scoped to the activity, so values such as title, attachments and the
        // chosen application outlive this view. Every later line depends on this assignment.
        viewModel = ViewModelProviders.of(mActivity).get(FeedbackViewModel::class.java)

        // The anonymous item is added in group Menu.NONE (0); emails and the mobile number go in
        // group 1. The click listener passes groupId == 0 as the anonymous flag. Picking an email
        // therefore calls setSendFrom(false, thatEmail).
        senderTextLayout.setOnClickListener {
            val currentUser = ZOHOCreator.getCurrentUser()
            val context = context
            // With no context, the popup is null and every later popup call here does nothing.
            val popupMenu: PopupMenu? = if (context != null) {
                PopupMenu(context, it, 0)
            } else {
                null
            }
            popupMenu?.menu?.add(Menu.NONE, 0, Menu.NONE, R.string.feedback_label_anonymous)
            // With no current user, only the anonymous item is offered.
            val emails: List<String> = currentUser?.emailAddresses ?: mutableListOf()
            for (email in emails) {
                popupMenu?.menu?.add(1, 0, 0, email)
            }
            val mobileNumber: String? = currentUser?.mobileNumber

            // A null or empty mobile number adds no item.
            if (mobileNumber != null && mobileNumber.isNotEmpty() && popupMenu != null) {
                popupMenu.menu?.add(1, 0, 0, currentUser!!.mobileNumber)
            }

            popupMenu?.setOnMenuItemClickListener { value ->
                viewModel.setSendFrom(value.groupId == 0, value.title.toString())
                true
            }

            popupMenu?.show()
        }

        // Attachment support is checked once, when the view is set up.
        attachmentLayout.visibility = if (viewModel.isAttachmentsSupported()) View.VISIBLE else View.GONE

        feedbackTypeLayout.visibility = View.VISIBLE
        feedbackTypeLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener{
            override fun onTabSelected(tab: TabLayout.Tab?) {
                if (tab != null){
                    // Tab 0 maps to an issue report and tab 1 to user feedback; any other position
                    // is ignored.
                    if (tab.position == 0) {
                        viewModel.updateFeedbackType(FeedbackType.ISSUE_REPORT)
                    }else if (tab.position == 1){
                        viewModel.updateFeedbackType(FeedbackType.USER_FEEDBACK)
                    }
                }
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
                // Not in use in feedback screen
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
                // Not in use in feedback screen
            }

        })

        criticalityLayout.setOnClickListener {
            // Each item's order (0 to 3) is what the click listener maps back to a criticality, so
            // adding or reordering items needs a matching change in the when below.
            val popupMenu: PopupMenu? = PopupMenu(mActivity, criticalityTextView, 0)
            popupMenu?.menu?.add(Menu.NONE, 0, Menu.NONE, R.string.feedback_label_criticality_none)
            popupMenu?.menu?.add(Menu.NONE, 0, 1, R.string.feedback_label_criticality_fyi)
            popupMenu?.menu?.add(Menu.NONE, 0, 2, R.string.feedback_label_criticality_nothingurgent)
            popupMenu?.menu?.add(Menu.NONE, 0, 3, R.string.feedback_label_criticality_emergency)

            popupMenu?.setOnMenuItemClickListener {menuItem: MenuItem ->
                val criticality = when(menuItem.order){
                    0 -> IssueCriticality.NONE
                    1 -> IssueCriticality.JUST_FYI
                    2 -> IssueCriticality.NOTHING_URGENT
                    3 -> IssueCriticality.EMERGENCY
                    else -> null
                }

                // An unmapped order returns false, leaving the click unhandled and the criticality
                // unchanged.
                if (criticality != null){
                    viewModel.updateIssueCriticality(criticality)
                    true
                }else{
                    false
                }

            }

            popupMenu?.show()
        }

        attachmentHeaderLayout.setOnClickListener {
            // The request limits the picker to images; the multi-select contract allows several in
            // one pick.
            imagePickerResultLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        }

        // Observers are bound to viewLifecycleOwner, so they stop at onDestroyView and are
        // registered again on the next view. Choosing anonymous hides the error-log and
        // edit-access section and the info text.
        viewModel.getSendFrom().observe(viewLifecycleOwner, {
            senderTextView.text = it
            errorLogsAndEditAccessLayout.visibility = if (viewModel.isAnonymous()) View.GONE else View.VISIBLE
            senderInfoTextView.visibility = if (viewModel.isAnonymous()) View.GONE else View.VISIBLE
        })

        viewModel.getHideSendFromLayout().observe(viewLifecycleOwner, {hideLayout: Boolean ->
            sendFromLayout.visibility = if (hideLayout) View.GONE else View.VISIBLE
        })

        viewModel.getShowEmailField().observe(viewLifecycleOwner, {shouldShow: Boolean ->
            emailLayout.visibility = if (shouldShow) View.VISIBLE else View.GONE
        })

        // Every emission hides the keyboard, shows the file box only when logs are included, and
        // syncs the switch to the value. The switch itself has no listener; taps on its row go
        // through toggleIncludeErrorLog.
        viewModel.getIncludeErrorLog().observe(viewLifecycleOwner , {includeErrorLogs: Boolean ->
            val inputMethodManager = mActivity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
            var activeView = mActivity.currentFocus

            if (activeView == null) {
                activeView = View(requireActivity())
            }
            inputMethodManager.hideSoftInputFromWindow(activeView.windowToken, 0)
            fileSelectLayout.visibility = if (includeErrorLogs) View.VISIBLE else View.GONE
            includeErrorLogsSwitch.isChecked = includeErrorLogs

        })


        // Hiding the field forces edit access off and clears the chosen application. Clearing it
        // also fires the application observer, which sets edit access to false again.
        viewModel.getHideEditAccessField().observe(viewLifecycleOwner, { hideField ->
            if (hideField) {
                viewModel.setEditAccessAllowed(false)
                viewModel.getEditAccessApplication().value = null
            }
            allowEditAccessLayout.visibility = if (hideField) View.GONE else View.VISIBLE
            // The divider always shares the visibility of the edit-access row.
            editAccessDivider.visibility = allowEditAccessLayout.visibility
        })

        viewModel.getHideErrorLogsField().observe(viewLifecycleOwner, { hideField ->
            if (hideField) {
                // Forcing the value to false fires the include-error-log observer, which hides the
                // file box and unchecks the switch.
                viewModel.getIncludeErrorLog().value = false
            }
            sendErrorLogsLayout.visibility = if (hideField) View.GONE else View.VISIBLE
        })



        viewModel.getAllowEditAccess().observe(viewLifecycleOwner, {allowEditAccess ->
            if (allowEditAccess) {
                allowEditAccessSwitch.isChecked = true
                editAccessAppSelectionLayout.visibility = View.VISIBLE
            } else {
                editAccessAppSelectionLayout.visibility = View.GONE
                allowEditAccessSwitch.isChecked = false
            }

        })

        // With no application, the row shows the select-app prompt and access is off. With an
        // application, the row shows its name and access is turned on, so picking an app in the
        // chooser also enables access.
        viewModel.getEditAccessApplication().observe(viewLifecycleOwner, {application ->
            if (application == null) {
                selectedAppTextView.text = getString(R.string.feedback_label_selectapp)
                viewModel.setEditAccessAllowed(false)
            } else {
                selectedAppTextView.text = application.appName
                viewModel.setEditAccessAllowed(true)

            }
        })


        viewModel.getType().observe(viewLifecycleOwner, {type: FeedbackType? ->
            if (type == FeedbackType.ISSUE_REPORT) {
                senderInfoTextView.setText(R.string.feedback_query_emailaddressprompt)
                sendFromTextView.setText(R.string.feedback_label_reportissuefrom)
                criticalityLayout.visibility = View.VISIBLE
                // Compares with false, not a negation, so a null value from a flag that has not
                // emitted yet leaves the info text alone. The feedback branch never changes its
                // visibility.
                if (viewModel.getHideSendFromLayout().value == false) {
                    senderInfoTextView.visibility = View.VISIBLE
                }
            } else {
                senderInfoTextView.setText(R.string.feedback_emailaddressprompt)
                sendFromTextView.setText(R.string.feedback_label_sendfrom)
                criticalityLayout.visibility = View.GONE
            }
        })

        // A disabled view does not perform clicks, so the sender popup cannot open while switching
        // is unsupported.
        viewModel.getSenderSwitchSupported().observe(viewLifecycleOwner, {canSwitch ->
            senderTextLayout.isEnabled = canSwitch
        })


        viewModel.getIssueCriticality().observe(viewLifecycleOwner, {criticality: IssueCriticality? ->
            if (criticality == null) {
                criticalityTextView.text = ""
            } else {
                // The when covers every IssueCriticality constant, so it needs no else branch.
                criticalityTextView.text = when (criticality) {
                    IssueCriticality.NONE -> mActivity.getString(R.string.feedback_label_criticality_none)
                    IssueCriticality.JUST_FYI -> mActivity.getString(R.string.feedback_label_criticality_fyi)
                    IssueCriticality.NOTHING_URGENT -> mActivity.getString(R.string.feedback_label_criticality_nothingurgent)
                    IssueCriticality.EMERGENCY -> mActivity.getString(R.string.feedback_label_criticality_emergency)
                }
            }
        })

        viewModel.getAttachments().observe(viewLifecycleOwner, {attachments: ArrayList<Uri>? ->
            val attachmentsCount = attachments?.size ?: 0
            // The header becomes disabled once the count reaches MAX_ATTACHMENTS, which blocks
            // further picks. With 2 attachments the label reads "<label> (2/5)".
            attachmentHeaderLayout.isEnabled = attachmentsCount < FeedbackViewModel.MAX_ATTACHMENTS
            attachmentTextView.text = StringBuilder(mActivity.getString(R.string.feedback_label_attachments)).append(" (").append(attachmentsCount).append("/5)")
            if (attachmentsCount > 0) {
                // Only the first non-empty list creates the adapter; later lists reuse it.
                if (attachmentRecyclerView.adapter == null) {
                    prepareAttachmentRecyclerView()
                }
                (attachmentRecyclerView.adapter as AttachmentsAdapter).setAttachments(attachments!!)
                attachmentRecyclerView.visibility = View.VISIBLE
            } else {
                attachmentRecyclerView.visibility = View.GONE
            }
        })

        // The whole row toggles the flag; the observer above updates the switch and the file box.
        includeErrorLogLayout.setOnClickListener { _ -> viewModel.toggleIncludeErrorLog() }

        // Turning access off needs no confirmation. Turning it on goes through the consent dialog.
        editAccessSwitchLayout.setOnClickListener {
            if (viewModel.isEditAccessEnabled()) {
                viewModel.setEditAccessAllowed(false)
            } else {
                showEditAccessConsentAndShowApplicationListIfRequired()
            }
        }

        // Wraps the row's existing background so a tap shows a ripple.
        editAccessAppSelectionLayout.background = ZCBaseUtil.getRippleDrawable(editAccessAppSelectionLayout.background)
        editAccessAppSelectionLayout.setOnClickListener {
            showEditAccessApplicationChooserScreen()
        }


        // The !! throws if the flag ever emits null.
        viewModel.getDisableTitleField().observe(viewLifecycleOwner, {disableTitleField: Boolean? ->
            titleEditText.isEnabled = !disableTitleField!!

        })
        // init runs after all observers are registered. The title is filled in before its watcher
        // is attached, so restoring it does not echo back into the view model. Message and email
        // are not restored here.
        viewModel.init(mActivity, AttachmentHelperImpl(mActivity))
        titleEditText.setText(viewModel.title)
        titleEditText.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                // Not using
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // Not using
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Null or empty text is stored as "", so the view model's title is never null.
                if (s.isNullOrEmpty()){
                    viewModel.title = ""
                }else{
                    viewModel.title = s.toString()
                }
            }

        })
        messageEditText.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                // Not using
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // Not using
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Same rule as the title: the message is stored as "" rather than null.
                if (s.isNullOrEmpty()){
                    viewModel.message = ""
                }else{
                    viewModel.message = s.toString()
                }
            }

        })
        emailEditText.addTextChangedListener(object: TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                // Not using
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // Not using
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Same rule for the email, which the send action validates on sign-in errors.
                if (s.isNullOrEmpty()){
                    viewModel.email = ""
                }else{
                    viewModel.email = s.toString()
                }
            }

        })
        // 1 = submitting, 2 = success, 3 = failed, 0 = idle
        viewModel.getSubmitStatus().observe(viewLifecycleOwner, {submitStatus: Int? ->
            when(submitStatus){
                1 -> {

                    // Builds a loader dialog that back presses and outside taps cannot cancel. It
                    // has a transparent window background and is 300 dp wide with wrap-content
                    // height.
                    val builder = AlertDialog.Builder(context)

                    val view = LayoutInflater.from(mActivity).inflate(R.layout.layout_feedback_loader, null)
                    val message = view.findViewById<TextView>(R.id.message_textview)
                    message.text = mActivity.getString(R.string.form_label_submitting)
                    builder.setView(view)
                    val dialog = builder.show()
                    dialog.setCancelable(false)
                    dialog.setCanceledOnTouchOutside(false)
                    dialog.window?.let { window ->
                        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                        val lp = WindowManager.LayoutParams()
                        lp.copyFrom(window.attributes)
                        lp.width = ZCBaseUtil.dp2px(300, window.context)
                        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
                        window.attributes = lp
                    }
                    // Kept so the success and failure branches can reach this dialog.
                    feedbackDialog = dialog

                }
                2 -> {
                    // When no dialog is held, for example after the view was recreated during
                    // submission, success changes nothing on screen.
                    feedbackDialog?.let { mDialog ->
                        val loadingProgressBar = mDialog.findViewById<View>(R.id.loading_progress_bar)
                        val doneTickContainer = mDialog.findViewById<View>(R.id.done_tick_container)
                        val doneTickImageView = mDialog.findViewById<ImageView>(R.id.done_tick_image_view)
                        val successAnimationDrawable = doneTickImageView?.drawable
                        val messageView = mDialog.findViewById<TextView>(R.id.message_textview)

                        loadingProgressBar?.visibility = View.GONE

                        doneTickContainer?.visibility = View.VISIBLE

                        (successAnimationDrawable as? Animatable)?.start()

                        var message: String? = null

                        // The success text depends on the current type: a reported-issue message
                        // for issue reports and a thank-you for everything else.
                        if (viewModel.type.value == FeedbackType.ISSUE_REPORT) {
                            message = mActivity.getString(R.string.feedback_issuereportedmessage)
                        } else {
                            message = mActivity.getString(R.string.feedback_thankyoumessage)
                        }

                        messageView?.text = message


                        // Runs in the fragment's lifecycleScope, which is cancelled when the
                        // fragment is destroyed.
                        lifecycleScope.launch {
                            showSubmissionCompletion(mDialog, this@FeedbackFragment)
                        }
                    }

                }

                3 -> {
                    // Resetting the status to 0 after the failure alert keeps a re-registered
                    // observer from being handed the stored failure again, since LiveData replays
                    // its last value to new observers.
                    feedbackDialog?.dismiss()
                    ZCBaseUtil.showAlertDialogWithOneButton(activity, getString(R.string.feedback_label_submitfailed), "")
                    viewModel.getSubmitStatus().value = 0
                }


            }

        })

    }


    /**
     * The positive button's listener is replaced, so the dialog has to be dismissed by hand. If no
     * application has been chosen, the chooser opens and access is enabled later by the
     * application observer. Otherwise access is enabled at once.
     */
    private fun showEditAccessConsentAndShowApplicationListIfRequired() {
        val message = mActivity.resources.getString(R.string.feedback_editaccess_consent)
        val title = ""
        val mDialog = ZCBaseUtil.showAlertDialogWithPositiveAndNegativeButtons(mActivity, title, message, mActivity.resources.getString(R.string.ui_label_agree))
        val okButton = mDialog.getButton(DialogInterface.BUTTON_POSITIVE)
        okButton.setOnClickListener {
            if (viewModel.getEditAccessApplication().value == null) {
                showEditAccessApplicationChooserScreen()
            } else {
                viewModel.setEditAccessAllowed(true)
            }
            mDialog.dismiss()
        }
    }

    /**
     * Hides the keyboard, then adds the chooser on top of this fragment in fragment_container.
     * Because it is added rather than replaced and goes on the back stack, Back returns to this
     * form with its views intact.
     */
    private fun showEditAccessApplicationChooserScreen() {
        val inputMethodManager = mActivity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        var activeView = mActivity.currentFocus

        if (activeView == null) {
            activeView = View(mActivity)
        }
        inputMethodManager.hideSoftInputFromWindow(activeView.windowToken, 0)
        parentFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.fragment_slide_in_from_right, R.anim.fragment_slide_out_to_right, R.anim.fragment_slide_in_from_right, R.anim.fragment_slide_out_to_right)
                .add(R.id.fragment_container, SelectFeedbackApplicationFragment.newInstance())
                .addToBackStack("appSelectionScreen")
                .commit()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The submitting dialog belongs to this view's window; a recreated view shows its own.
        feedbackDialog?.dismiss()
        // Clearing the reference keeps a later success status from reaching a dismissed dialog.
        feedbackDialog = null
    }

    /**
     * Nothing here needs reloading; all state comes from the view model.
     */
    override fun reloadComponent() {}


    /**
     * Always returns null.
     */
    override fun getFragmentView(): View? {
        return null
    }


    /**
     * Flexbox wraps the thumbnails onto new lines. A remove tap passes its position to the view
     * model, which emits the updated list back through the attachments observer.
     */
    private fun prepareAttachmentRecyclerView(){
        attachmentRecyclerView.layoutManager = FlexboxLayoutManager(mActivity)
        val adapter = AttachmentsAdapter(mActivity)
        adapter.setListener(object : AttachmentsAdapter.AttachmentClickListener{
            override fun onRemoveButtonClicked(position: Int) {
                viewModel.removeAttachmentAt(position)
            }
        })
        attachmentRecyclerView.adapter = adapter
    }

    /**
     * Keeps only new, readable images within the free slots and the size limit, then adds them in
     * one call.
     */
    private fun validateImagePickerResultAndUpdateUi(result: List<Uri>){
        val existingAttachments = viewModel.getAttachments().value

        val validatedAttachments = ArrayList<Uri>()

        // Free slots equal MAX_ATTACHMENTS minus the current count; with 3 existing,
        // MAX_ATTACHMENTS - 3 files can still be taken.
        var maximumAllowedFiles = if (existingAttachments != null) FeedbackViewModel.MAX_ATTACHMENTS - existingAttachments.size else FeedbackViewModel.MAX_ATTACHMENTS

        var isAtleastOneFileOverSizeLimit = false


        /*This method is to verify whether any previously selected file is reselected again as well as verify their sizes*/
        for (file in result){
            if (validatedAttachments.size < maximumAllowedFiles){
                // Files already attached are skipped silently, compared by Uri equality.
                if (existingAttachments == null || !existingAttachments.contains(file)) {
                    // A null cursor, an empty cursor or a missing size column each skip the file
                    // without any message.
                    mActivity.contentResolver.query(file, null, null, null, null)?.use { cursor ->
                        if (cursor.moveToFirst()) {
                            val sizeColumn = cursor.getColumnIndex(OpenableColumns.SIZE)
                            if (sizeColumn >= 0) {
                                // to limit file size to 10MB
                                if (cursor.getLong(sizeColumn) > (10 * 1024 * 1024)) {
                                    // The limit is 10 * 1024 * 1024 = 10,485,760 bytes. A file of
                                    // exactly that size is accepted.
                                    isAtleastOneFileOverSizeLimit = true
                                } else {
                                    validatedAttachments.add(file)
                                }
                            }
                        }
                    }
                }
            }else{
                // Reached only when more files remain after the free slots are filled. The size
                // warning is dropped in favour of the count warning, and the rest of the pick is
                // discarded. With 1 slot free and 3 picked, the first file is taken and the second
                // ends the loop.
                isAtleastOneFileOverSizeLimit = false
                maximumAllowedFiles = FeedbackViewModel.MAX_ATTACHMENTS
                Toast.makeText(mActivity, mActivity.getString(R.string.feedback_label_attachments_filecounterror, maximumAllowedFiles), Toast.LENGTH_SHORT).show()
                break
            }
        }


        if (isAtleastOneFileOverSizeLimit){
            // The size toast appears once for the whole pick, however many files were too large.
            Toast.makeText(mActivity, mActivity.getString(R.string.feedback_label_attachments_filesizeerror, 10), Toast.LENGTH_SHORT).show()
        }




        // Runs even when nothing passed validation, in which case an empty list is passed.
        viewModel.addAttachments(validatedAttachments)
    }


}
