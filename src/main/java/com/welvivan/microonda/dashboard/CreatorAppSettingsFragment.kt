/*
 * Builds a dashboard settings screen from one inflated layout of option rows, fills each row's
 * icon, label and sub-label through small holder classes, and makes each row open a settings
 * screen, feedback, screen recording, the store page, dark mode choices or sign-out. onViewCreated
 * first configures every row, then hides rows by app type, current user, feature support and
 * launch extras, and only then hides section headers and dividers whose rows all ended up gone, so
 * those header checks must stay after every row rule. mActivity and isFromComponents are set in
 * onCreate and read later by the row setup and click listeners. The workspace row's holder is kept
 * so onActivityResult can refresh its sub-label when the workspace picker returns.
 */
package com.welvivan.microonda.dashboard

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.welvivan.microonda.AppShortcutsUtil
import com.welvivan.microonda.DashboardOptionsActivity
import com.welvivan.microonda.MobileUtil
import com.welvivan.microonda.MobileUtilNew
import com.welvivan.microonda.R
import com.welvivan.microonda.SettingsActivity
import com.welvivan.microonda.ZCreatorApplication
import com.welvivan.microonda.feedback.FeedbackActivity
import com.welvivan.microonda.settings.START_END_PADDING
import com.welvivan.microonda.utils.CreatorAppSettingsUtil
import com.welvivan.microonda.zcmodelsession.DashboardContainerFragment
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.user.ZOHOUser
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.AndroidViewUtil
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.base.openAppInPlayStore
import com.zoho.quartz.Quartz

class CreatorAppSettingsFragment : DashboardContainerFragment() {
    /**
     * Assigned in onCreate and read by every configure method and click listener, so it must be
     * set before onViewCreated runs; the fragment lifecycle provides that order.
     */
    private lateinit var mActivity: ZCBaseActivity
    /**
     * Assigned only at the end of configureWorkspaceLayout and read in onActivityResult; as a
     * lateinit, reading it before onViewCreated has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var defaultWorkspaceUIHelper: LayoutUIHelper
    /**
     * When true, the default workspace row is hidden and its sub-label is never loaded; the value
     * is forwarded to the workspace, shortcuts and about screens, and the feedback screen gets its
     * inverse as IS_DASHBOARD_THEME.
     */
    private var isFromComponents: Boolean = false

    override fun getFragmentView(): View =
        TODO("Not yet implemented")

    override fun reloadComponent() {
        TODO("Not yet implemented")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireActivity throws IllegalStateException when the fragment is not attached, and the
        // cast throws ClassCastException if the host is not a ZCBaseActivity.
        mActivity = requireActivity() as ZCBaseActivity
        // Missing extra defaults to false, which means the screen behaves as the dashboard variant
        // and looks up the default workspace.
        isFromComponents = mActivity.intent.getBooleanExtra(FROM_COMPONENTS, false)
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflated with attachToRoot false because the fragment manager adds the returned view to
        // the container itself; attaching here would add it twice.
        return layoutInflater.inflate(R.layout.sub_layout_for_settings_screen, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // When true, the user info block and the sign-out row are hidden further down, which also
        // hides the user info divider and the sign-out divider.
        val isFromPopUp = mActivity.intent.getBooleanExtra("FROM_PROFILE_POPUP", false)
        // May be null; the profile block then shows only the placeholder image and the email based
        // rate-us rule is skipped.
        val zohoUser = ZOHOCreator.getCurrentUser()

        // Views are looked up in sections: each header text view is grouped with the rows beneath
        // it, and those groups decide at the end which headers are hidden.
        val userInfoParentLayout = view.findViewById<LinearLayout>(R.id.settings_screen_User_Info_Parent_Layout)
        val userInfoDivider = view.findViewById<View>(R.id.settings_screen_user_info_divider)
        val defaultWorkspaceLayout = view.findViewById<LinearLayout>(R.id.settings_screen_default_workspace_layout)

        val headerAccessibilityTextView = view.findViewById<ZCCustomTextView>(R.id.settings_screen_header_accessibility_textview)
        val offlineSetupLayout = view.findViewById<LinearLayout>(R.id.settings_offline_setup_layout)
        val shortcutsLayout = view.findViewById<LinearLayout>(R.id.setting_screen_shortcuts_layout)

        val headerPreferenceTextView = view.findViewById<ZCCustomTextView>(R.id.settings_screen_header_preference_textview)
        val appThemeConfigLayout = view.findViewById<LinearLayout>(R.id.setting_screen_app_theme_config_layout)
        val privacySettingsLayout = view.findViewById<LinearLayout>(R.id.settings_screen_privacy_settings_layout)
        val notificationPreferenceLayout = view.findViewById<LinearLayout>(R.id.settings_screen_notification_preference_layout)

        val headerGeneralTextView = view.findViewById<ZCCustomTextView>(R.id.settings_screen_header_general_textview)
        val aboutLayout = view.findViewById<LinearLayout>(R.id.setting_screen_about_layout)
        val rateusLayout = view.findViewById<LinearLayout>(R.id.setting_screen_rateus_layout)

        val headerSupportTextView = view.findViewById<ZCCustomTextView>(R.id.settings_screen_header_support_textview)
        val feedbackLayout = view.findViewById<LinearLayout>(R.id.setting_screen_feedback_layout)
        val screenRecordingLayout = view.findViewById<LinearLayout>(R.id.setting_screen_recording_layout)
        val signoutDivider = view.findViewById<View>(R.id.settings_screen_signout_divider)
        val signoutLayout = view.findViewById<LinearLayout>(R.id.setting_screen_signout_layout)

        // Every row is configured before any visibility rule so it has text and a listener either
        // way; the shortcuts and theme setups can already hide their own rows, and the rules below
        // read those results.
        configureProfileImageLayout(view, zohoUser)

        // Workspace
        configureWorkspaceLayout(defaultWorkspaceLayout)

        // Offline
        configureOfflineSetupLayout(offlineSetupLayout)

        // App Shortcuts
        configureShortcutsLayout(shortcutsLayout)

        // App Theme Config
        configureAppThemeConfigLayout(appThemeConfigLayout)

        // Privacy Settings
        configurePrivacySettingsLayout(privacySettingsLayout)

        // Notification Preference
        configureNotificationPreferenceLayout(notificationPreferenceLayout)

        // About
        configureAboutLayout(aboutLayout)

        //feedback
        configureFeedbackLayout(feedbackLayout)

        // Screen Record
        configureScreenRecordLayout(screenRecordingLayout)

        // Rate Us
        configureRateUsLayout(rateusLayout)

        // Sign Out
        configureSignOutLayout(signoutLayout)

        // Rate-us is hidden when the first email address contains a fixed domain suffix; only
        // index 0 is checked, and a null or empty address list leaves the row as it is.
        if (zohoUser != null) {
            val primaryEmail = zohoUser.emailAddresses?.getOrNull(0)
            if (primaryEmail != null && primaryEmail.contains("@partner-org.example")) {
                rateusLayout.visibility = View.GONE
            }
        }
        // Rate-us is hidden for customer portal apps, for individual mobile creator apps, or when
        // the app list cache is not available; a ZCException from any of these checks also hides
        // it rather than failing the screen.
        try {
            if (ZCBaseUtil.isCustomerPortalApp(mActivity)) {
                rateusLayout.visibility = View.GONE
            } else {
                if (ZCBaseUtil.isIndividualMobileCreatorApp(mActivity) || !ZOHOCreator.getZCAppRepository().isAppListCacheAvailable(null)) {
                    rateusLayout.visibility = View.GONE
                }
            }
        } catch (zce: ZCException) {
            rateusLayout.visibility = View.GONE
        }

        // Each row gets a ripple drawable as its background, so a press shows feedback; this
        // replaces any background set in the layout.
        with(defaultWorkspaceLayout) { background = ZCBaseUtil.getRippleDrawable(null) }
        with(offlineSetupLayout) { background = ZCBaseUtil.getRippleDrawable(null) }
        with(shortcutsLayout) { background = ZCBaseUtil.getRippleDrawable(null) }
        with(appThemeConfigLayout) { background = ZCBaseUtil.getRippleDrawable(null) }
        with(privacySettingsLayout) { background = ZCBaseUtil.getRippleDrawable(null) }
        with(notificationPreferenceLayout) { background = ZCBaseUtil.getRippleDrawable(null) }
        with(aboutLayout) { background = ZCBaseUtil.getRippleDrawable(null) }
        with(feedbackLayout) { background = ZCBaseUtil.getRippleDrawable(null) }
        with(screenRecordingLayout) { background = ZCBaseUtil.getRippleDrawable(null) }
        with(rateusLayout) { background = ZCBaseUtil.getRippleDrawable(null) }
        with(signoutLayout) { background = ZCBaseUtil.getRippleDrawable(null) }

        // Assigned only inside the branch below; as a nullable Boolean it is compared with ==
        // true, so null counts as not a bookings service.
        val isBookingsService: Boolean?
        if (ZCBaseUtil.isCustomerPortalApp(mActivity) || ZCBaseUtil.isIndividualMobileCreatorApp(mActivity)) {
            isBookingsService = ZOHOCreator.isBookingsService()
            aboutLayout.visibility = View.GONE
            shortcutsLayout.visibility = View.GONE
            if (isBookingsService == true) {
                rateusLayout.visibility = View.VISIBLE
                offlineSetupLayout.visibility = View.GONE
            } else {
                rateusLayout.visibility = View.GONE
            }
            // A null zCApplication makes the safe-call comparison false, so the offline row is
            // hidden only when offline support is explicitly false.
            if (zCApplication?.isOfflineSupported == false) {
                offlineSetupLayout.visibility = View.GONE
            }
        }
        if (ZCreatorApplication.isCodeSignedApp) {
            notificationPreferenceLayout.visibility = View.GONE
        }
        // The util decides from the activity whether privacy settings apply; the row is never
        // shown again after this.
        if (!CreatorAppSettingsUtil.isPrivacyAndSettingsOptionShouldShown(mActivity)) {
            privacySettingsLayout.visibility = View.GONE
        }
        // The workspace row stays only on the dashboard variant and only when a default workspace
        // with a non-null id exists; a null workspace also yields a null id and hides it.
        if (isFromComponents.not()) {
            val workspace = ZOHOCreator.getWorkSpaceRepository().getDefaultWorkSpace()
            if (workspace?.workSpaceId == null) {
                defaultWorkspaceLayout.visibility = View.GONE
            }
        } else {
            defaultWorkspaceLayout.visibility = View.GONE
        }
        // Screen recording needs Quartz support; without it the row goes, and together with
        // feedback it decides the support header below.
        if (!MobileUtilNew.isQuartzSupported()) {
            screenRecordingLayout.visibility = View.GONE
        }

        // Opened from the profile popup, the user block and sign-out are dropped, since that popup
        // context has its own user controls.
        if (isFromPopUp) {
            userInfoParentLayout.visibility = View.GONE
            signoutLayout.visibility = View.GONE
        }
        // The divider under the user block is hidden if either the user block or the workspace row
        // below it is gone, so no divider sits next to an empty space.
        if ((userInfoParentLayout.visibility == View.GONE) || defaultWorkspaceLayout.visibility == View.GONE) {
            userInfoDivider.visibility = View.GONE
        }
        // A header is hidden only when every row in its section is GONE; these checks read final
        // visibility, so any new row rule must be placed above them.
        if (offlineSetupLayout.visibility == View.GONE && shortcutsLayout.visibility == View.GONE) {
            headerAccessibilityTextView.visibility = View.GONE
        }
        if (appThemeConfigLayout.visibility == View.GONE && privacySettingsLayout.visibility == View.GONE && notificationPreferenceLayout.visibility == View.GONE) {
            headerPreferenceTextView.visibility = View.GONE
        }
        if (aboutLayout.visibility == View.GONE && rateusLayout.visibility == View.GONE) {
            headerGeneralTextView.visibility = View.GONE
        }
        if (feedbackLayout.visibility == View.GONE && screenRecordingLayout.visibility == View.GONE) {
            headerSupportTextView.visibility = View.GONE
        }
        // The divider above sign-out follows the sign-out row so no stray line is left at the
        // bottom.
        if (signoutLayout.visibility == View.GONE) {
            signoutDivider.visibility = View.GONE
        }

        // Safe call: with no fragmentContainer the title is simply not set.
        fragmentContainer?.setTitleText(getString(R.string.ui_label_settings))
    }

    /**
     * Shows the user's display name and userKnownUniqueId in the email slot, and the cached
     * profile bitmap or a placeholder when none is cached; with no user the text views keep their
     * layout defaults and only the placeholder image is set.
     */
    private fun configureProfileImageLayout(view: View, zohoUser: ZOHOUser?) {
        val displayNameTextView = view.findViewById<ZCCustomTextView>(R.id.settings_screen_User_Display_Name)
        val emailTextView = view.findViewById<ZCCustomTextView>(R.id.settings_screen_User_Email)
        val profileImage = view.findViewById<ImageView>(R.id.settings_screen_User_Image)
        if (zohoUser != null) {
            displayNameTextView.setText(zohoUser.displayName)
            emailTextView.setText(zohoUser.userKnownUniqueId)

            val userSavedImage = ZOHOUser.getProfilePicImage()
            if (userSavedImage != null) {
                profileImage.setImageBitmap(userSavedImage)
            } else {
                profileImage.setImageResource(R.drawable.ic_dummy_profile)
            }
        } else {
            profileImage.setImageResource(R.drawable.ic_dummy_profile)
        }
    }

    /**
     * Sets up the default workspace row; the sub-label shows the current default workspace name,
     * or is hidden when there is none, and is only looked up on the dashboard variant.
     */
    private fun configureWorkspaceLayout(workspaceLayout: LinearLayout) {
        val layoutUIHelper = LayoutUIHelper(workspaceLayout)

        layoutUIHelper.iconTextView.setText(R.string.icon_default_workspace)
        layoutUIHelper.labelTextView.setText(R.string.creatordashboard_settings_label_defaultworkspace)
        AndroidViewUtil.setPaddingInDp(workspaceLayout, START_END_PADDING, 8)
        if (isFromComponents.not()) {
            val defaultWorkspace = ZOHOCreator.getWorkSpaceRepository().getDefaultWorkSpace()
            if (defaultWorkspace == null) {
                layoutUIHelper.subLabelTextView.visibility = View.GONE
            } else {
                layoutUIHelper.subLabelTextView.text = defaultWorkspace.name
            }
        }
        workspaceLayout.setOnClickListener {
            val intent = Intent(mActivity, SettingsActivity::class.java)
            intent.putExtra("LOAD_SCREEN", "settings_default_workspace")
            intent.putExtra(FROM_COMPONENTS, isFromComponents)
            // Started through the fragment with a request code so the result comes back to this
            // fragment's onActivityResult, which refreshes the sub-label.
            startActivityForResult(intent, DEFAULT_WORKSPACE_SETTINGS_REQUEST_CODE)
        }
        // Kept so onActivityResult can update this row's sub-label without looking the views up
        // again.
        defaultWorkspaceUIHelper = layoutUIHelper
    }

    /**
     * Offline setup row with no sub-label; the click opens the offline options intent built by
     * DashboardOptionsActivity using the fragment's context.
     */
    private fun configureOfflineSetupLayout(offlineSetupLayout: LinearLayout) {
        val layoutUIHelper = LayoutUIHelper(offlineSetupLayout)

        layoutUIHelper.iconTextView.setText(R.string.icon_offline_components)
        layoutUIHelper.labelTextView.setText(R.string.creatordashboard_settings_label_offlinesetup)
        layoutUIHelper.subLabelTextView.visibility = View.GONE
        AndroidViewUtil.setPaddingInDp(offlineSetupLayout, START_END_PADDING, 8)
        offlineSetupLayout.setOnClickListener {
            startActivity(DashboardOptionsActivity.getIntentForOffline(context))
        }
    }

    private fun configureShortcutsLayout(shortcutsLayout: LinearLayout) {
        val layoutUIHelper = LayoutUIHelper(shortcutsLayout)

        layoutUIHelper.iconTextView.setText(R.string.icon_app_shortcuts)
        layoutUIHelper.labelTextView.setText(R.string.shortcutscreen_label_shortcuts)
        layoutUIHelper.subLabelTextView.visibility = View.GONE
        AndroidViewUtil.setPaddingInDp(shortcutsLayout, START_END_PADDING, 8)
        // The click listener is attached only when app shortcut features are enabled; otherwise
        // the row is hidden, and that feeds the accessibility header check in onViewCreated.
        if (AppShortcutsUtil.isNougatAppShortcutFeaturesEnabled()) {
            shortcutsLayout.setOnClickListener {
                val intent = Intent(mActivity, SettingsActivity::class.java)
                intent.putExtra("LOAD_SCREEN", "settings_shortcuts_default")
                intent.putExtra(FROM_COMPONENTS, isFromComponents)
                startActivity(intent)
            }
        } else {
            shortcutsLayout.visibility = View.GONE
        }
    }

    /**
     * Dark mode row: the sub-label is first given the system default text, then replaced from the
     * current night mode; when dark mode is not supported the row is hidden and gets no listener.
     */
    private fun configureAppThemeConfigLayout(appThemeConfigLayout: LinearLayout) {
        val layoutUIHelper = LayoutUIHelper(appThemeConfigLayout)

        layoutUIHelper.iconTextView.setText(R.string.icon_dark_mode)
        layoutUIHelper.labelTextView.setText(R.string.ui_label_dark_mode)
        layoutUIHelper.subLabelTextView.setText(R.string.ui_label_system_default_mode)
        AndroidViewUtil.setPaddingInDp(appThemeConfigLayout, START_END_PADDING, 8)
        setTextToAppThemeInfo(layoutUIHelper.subLabelTextView)
        if (MobileUtilNew.isDarkModeSupported()) {
            appThemeConfigLayout.visibility = View.VISIBLE
            appThemeConfigLayout.setOnClickListener {
                // The sub-label view is passed in so the dialog can refresh the row's text right
                // after a choice is made.
                showDialogToChooseDarkModePreference(layoutUIHelper.subLabelTextView)
            }
        } else {
            appThemeConfigLayout.visibility = View.GONE
        }
    }

    /**
     * Privacy row; IS_DASHBOARD_THEME is added only when the app is neither a customer portal app
     * nor an individual mobile creator app, and that check runs at click time.
     */
    private fun configurePrivacySettingsLayout(privacySettingsLayout: LinearLayout) {
        val layoutUIHelper = LayoutUIHelper(privacySettingsLayout)

        layoutUIHelper.iconTextView.setText(R.string.icon_security_and_privacy)
        layoutUIHelper.labelTextView.setText(R.string.creatordashboard_settings_label_privacysettings)
        layoutUIHelper.subLabelTextView.visibility = View.GONE
        AndroidViewUtil.setPaddingInDp(privacySettingsLayout, START_END_PADDING, 8)
        privacySettingsLayout.setOnClickListener {
            val intent = Intent(mActivity, SettingsActivity::class.java)
            intent.putExtra("LOAD_SCREEN", "settings_privacy")
            if (!ZCBaseUtil.isCustomerPortalApp(mActivity)) {
                if (!ZCBaseUtil.isIndividualMobileCreatorApp(mActivity)) {
                    intent.putExtra("IS_DASHBOARD_THEME", true)
                }
            }
            startActivity(intent)
        }
    }

    /**
     * Notification preference row with the same IS_DASHBOARD_THEME rule as the privacy row,
     * checked when the row is clicked.
     */
    private fun configureNotificationPreferenceLayout(notificationPreferenceLayout: LinearLayout) {
        val layoutUIHelper = LayoutUIHelper(notificationPreferenceLayout)

        // Only this row enlarges its icon glyph to 20dp and pads it, unlike the other icon-font
        // rows.
        layoutUIHelper.iconTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20f)
        layoutUIHelper.iconTextView.setText(R.string.icon_notification_outline)
        AndroidViewUtil.setPaddingInDp(layoutUIHelper.iconTextView, 5, 3)
        layoutUIHelper.labelTextView.setText(R.string.creatordashboard_settings_label_notification_preferences)
        layoutUIHelper.subLabelTextView.visibility = View.GONE
        AndroidViewUtil.setPaddingInDp(notificationPreferenceLayout, START_END_PADDING, 8)
        notificationPreferenceLayout.setOnClickListener {
            val intent = Intent(mActivity, SettingsActivity::class.java)
            intent.putExtra("LOAD_SCREEN", "notification_preferences")
            if (!ZCBaseUtil.isCustomerPortalApp(mActivity)) {
                if (!ZCBaseUtil.isIndividualMobileCreatorApp(mActivity)) {
                    intent.putExtra("IS_DASHBOARD_THEME", true)
                }
            }
            startActivity(intent)
        }
    }

    /**
     * About row; opens the about settings screen and forwards isFromComponents.
     */
    private fun configureAboutLayout(aboutLayout: LinearLayout) {
        val layoutUIHelper = LayoutUIHelper(aboutLayout)

        layoutUIHelper.iconTextView.setText(R.string.icon_about)
        layoutUIHelper.labelTextView.setText(R.string.creatordashboard_settings_label_about)
        layoutUIHelper.subLabelTextView.visibility = View.GONE
        AndroidViewUtil.setPaddingInDp(aboutLayout, START_END_PADDING, 8)
        aboutLayout.setOnClickListener {
            val intent = Intent(mActivity, SettingsActivity::class.java)
            intent.putExtra("LOAD_SCREEN", "settings_about")
            intent.putExtra(FROM_COMPONENTS, isFromComponents)
            startActivity(intent)
        }
    }

    /**
     * Feedback row; the click records an analytics event first, then opens FeedbackActivity with
     * IS_DASHBOARD_THEME set to the opposite of isFromComponents.
     */
    private fun configureFeedbackLayout(feedbackLayout: LinearLayout) {
        val layoutUIHelper = LayoutUIHelper(feedbackLayout)

        layoutUIHelper.iconTextView.setText(R.string.icon_settings_feedback)
        layoutUIHelper.labelTextView.setText(R.string.creatordashboard_settings_label_feedback)
        layoutUIHelper.subLabelTextView.visibility = View.GONE
        AndroidViewUtil.setPaddingInDp(feedbackLayout, START_END_PADDING, 8)
        feedbackLayout.setOnClickListener {
            ZOHOCreator.addJAnalyticsEvent(17004)
            val intent = Intent(mActivity, FeedbackActivity::class.java)
            intent.putExtra("IS_DASHBOARD_THEME", !isFromComponents)
            startActivity(intent)
        }
    }

    /**
     * Uses ImageLayoutUIHelper because this row's icon is a drawable in an ImageView rather than
     * icon-font text.
     */
    private fun configureScreenRecordLayout(screenRecordingLayout: LinearLayout) {
        val layoutUIHelper = ImageLayoutUIHelper(screenRecordingLayout)

        layoutUIHelper.iconView.setImageResource(R.drawable.ic_screen_record)
        layoutUIHelper.labelTextView.setText(R.string.creatordashboard_settings_label_screenrecord)
        layoutUIHelper.subLabelTextView.visibility = View.GONE
        AndroidViewUtil.setPaddingInDp(screenRecordingLayout, START_END_PADDING, 8)
        screenRecordingLayout.setOnClickListener {
            Quartz.navigateToQuartzActivity(mActivity)
        }
    }

    /**
     * Rate-us row; the click records an analytics event and then opens the app's store page
     * through openAppInPlayStore.
     */
    private fun configureRateUsLayout(rateusLayout: LinearLayout) {
        val layoutUIHelper = LayoutUIHelper(rateusLayout)

        layoutUIHelper.iconTextView.setText(R.string.icon_rate_us)
        layoutUIHelper.labelTextView.setText(R.string.creatordashboard_settings_label_rateus)
        layoutUIHelper.subLabelTextView.visibility = View.GONE
        AndroidViewUtil.setPaddingInDp(rateusLayout, START_END_PADDING, 8)
        rateusLayout.setOnClickListener {
            ZOHOCreator.addJAnalyticsEvent(17002)
            openAppInPlayStore(mActivity)
        }
    }

    /**
     * Sign-out row; icon and label share the sign-out color so the row stands apart, and the click
     * hands off to MobileUtil.signOut with false as its second argument.
     */
    private fun configureSignOutLayout(signoutLayout: LinearLayout) {
        val layoutUIHelper = LayoutUIHelper(signoutLayout)

        layoutUIHelper.iconTextView.setTextColor(ContextCompat.getColor(mActivity, R.color.dashboard_settings_signout_color))
        layoutUIHelper.labelTextView.setTextColor(ContextCompat.getColor(mActivity, R.color.dashboard_settings_signout_color))

        AndroidViewUtil.setPaddingInDp(signoutLayout, START_END_PADDING, 8)
        layoutUIHelper.iconTextView.setText(R.string.icon_settings_sign_out)
        layoutUIHelper.labelTextView.setText(R.string.appsettings_label_signout)
        layoutUIHelper.subLabelTextView.visibility = View.GONE
        signoutLayout.setOnClickListener {
            MobileUtil.signOut(mActivity, false)
        }
    }

    /**
     * Maps the current default night mode to the row's label: follow system or unspecified gives
     * the system default text, NO gives disable, YES gives enable always; any other mode value
     * throws IllegalArgumentException.
     */
    private fun setTextToAppThemeInfo(appThemeInfoTextView: ZCCustomTextView) {
        val nightMode = AppCompatDelegate.getDefaultNightMode()
        when (nightMode) {
            AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.MODE_NIGHT_UNSPECIFIED -> {
                appThemeInfoTextView.text = mActivity.getString(R.string.ui_label_system_default_mode)
            }
            AppCompatDelegate.MODE_NIGHT_NO -> {
                appThemeInfoTextView.text = mActivity.getString(R.string.ui_label_disable)
            }
            AppCompatDelegate.MODE_NIGHT_YES -> {
                appThemeInfoTextView.text = mActivity.getString(R.string.ui_label_enable_always)
            }
            else -> {
                throw IllegalArgumentException()
            }
        }
    }

    private fun showDialogToChooseDarkModePreference(appThemeInfoTextView: ZCCustomTextView) {
        // The array order fixes the dialog positions: 0 is system default, 1 is enable always, 2
        // is disable; both the preselection below and the click handler rely on this order.
        val themeItems =
            arrayOf<CharSequence>(mActivity.getString(R.string.ui_label_system_default_mode), mActivity.getString(R.string.ui_label_enable_always), mActivity.getString(R.string.ui_label_disable))
        var selectedPosition = 0
        // Preselects the current mode, e.g. MODE_NIGHT_NO selects position 2 so disable is shown
        // as checked; other mode values throw as in setTextToAppThemeInfo.
        when (AppCompatDelegate.getDefaultNightMode()) {
            AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.MODE_NIGHT_UNSPECIFIED -> {
                selectedPosition = 0
            }
            AppCompatDelegate.MODE_NIGHT_NO -> {
                selectedPosition = 2
            }
            AppCompatDelegate.MODE_NIGHT_YES -> {
                selectedPosition = 1
            }
            else -> {
                throw IllegalArgumentException()
            }
        }
        val builder = AlertDialog.Builder(mActivity)
        builder.setTitle(mActivity.getString(R.string.ui_label_dark_mode))
        // A pick applies the night mode and stores the same index it was picked at, e.g. position
        // 1 applies MODE_NIGHT_YES and stores 1, then the row label is refreshed from the new mode
        // and the dialog is closed.
        builder.setSingleChoiceItems(themeItems, selectedPosition) { dialog, which ->
            when (which) {
                0 -> {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
                    MobileUtilNew.storeDarkModePreference(mActivity, 0)
                }
                1 -> {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                    MobileUtilNew.storeDarkModePreference(mActivity, 1)
                }
                2 -> {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                    MobileUtilNew.storeDarkModePreference(mActivity, 2)
                }
            }
            setTextToAppThemeInfo(appThemeInfoTextView)
            dialog.dismiss()
        }
        builder.show()
    }


    /**
     * Only the default workspace request is handled: on RESULT_OK the default workspace is read
     * again and shown, or the sub-label is hidden when none is set; a cancel or any other request
     * code leaves the screen unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            DEFAULT_WORKSPACE_SETTINGS_REQUEST_CODE -> {
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        val workspace = ZOHOCreator.getWorkSpaceRepository().getDefaultWorkSpace()
                        if (workspace == null) {
                            defaultWorkspaceUIHelper.subLabelTextView.visibility = View.GONE
                        } else {
                            defaultWorkspaceUIHelper.subLabelTextView.text = workspace.name
                        }
                    }

                    Activity.RESULT_CANCELED -> {}
                }
            }

            else -> {}
        }
    }

    /**
     * Holder for a row whose icon is an ImageView; it shares the label and sub-label ids with
     * LayoutUIHelper, so both fit the same row layout with a different icon view.
     */
    class ImageLayoutUIHelper(parentLayout: LinearLayout) {
        val iconView: ImageView = parentLayout.findViewById(R.id.settings_screen_option_layout_icon_view)
        val labelTextView: ZCCustomTextView = parentLayout.findViewById(R.id.settings_screen_option_layout_label_textview)
        val subLabelTextView: ZCCustomTextView = parentLayout.findViewById(R.id.settings_screen_option_layout_sub_label_textview)
    }

    /**
     * Holds one row's icon, label and sub-label views; every row reuses the same child ids, so
     * lookups must be scoped to that row's parent layout rather than the fragment's root view.
     */
    class LayoutUIHelper(parentLayout: LinearLayout) {
        val iconTextView: ZCCustomTextView = parentLayout.findViewById(R.id.settings_screen_option_layout_icon_textview)
        val labelTextView: ZCCustomTextView = parentLayout.findViewById(R.id.settings_screen_option_layout_label_textview)
        val subLabelTextView: ZCCustomTextView = parentLayout.findViewById(R.id.settings_screen_option_layout_sub_label_textview)
    }

    /**
     * Holder for a row with a switch inside a ConstraintLayout, keeping the parent so the whole
     * row can be enabled or hidden together.
     */
    class SwitchLayoutUIHelper(val parentLayout: ConstraintLayout) {
        val iconTextView: ZCCustomTextView = parentLayout.findViewById(R.id.settings_screen_option_layout_icon_textview)
        val labelTextView: ZCCustomTextView = parentLayout.findViewById(R.id.settings_screen_option_layout_label_textview)
        val switchCompat: SwitchCompat = parentLayout.findViewById(R.id.settings_screen_option_layout_switch)

        /**
         * Enables or disables both the row and its switch, so a disabled row ignores taps and its
         * switch cannot be toggled.
         */
        fun setEnabled(enabled: Boolean){
            parentLayout.isEnabled = enabled
            switchCompat.isEnabled = enabled
        }

        /**
         * true maps to VISIBLE and false to GONE, so a hidden row takes up no space.
         */
        fun setVisibility(visibility: Boolean) {
            parentLayout.visibility = if (visibility) View.VISIBLE else View.GONE
        }

        /**
         * Returns true only for VISIBLE; a row that is INVISIBLE or GONE both count as not
         * visible.
         */
        fun isVisible(): Boolean {
            return parentLayout.visibility == View.VISIBLE
        }
    }

    companion object {
        /**
         * Request code that onActivityResult matches to refresh the workspace row after the
         * workspace settings screen closes.
         */
        private const val DEFAULT_WORKSPACE_SETTINGS_REQUEST_CODE = 1000
        /**
         * Intent extra key read from the launching activity in onCreate and forwarded under the
         * same key to the workspace, shortcuts and about screens.
         */
        private const val FROM_COMPONENTS = "FROM_COMPONENTS"
    }
}
