/*
 * Shows a master "receive notifications" switch and one switch row per supported notification
 * category, all driven by a preference LiveData held in NotificationPreferenceViewModel.
 * onViewCreated finds the views, hides the master row, wires its click handler and the observer,
 * and starts a fetch only when nothing is cached yet. When a load finishes, the observer rebuilds
 * the category rows and decides whether the master row is shown. A tap on any row flips its switch
 * at once, builds a NotificationConfig, and saves it through the view model. The save result then
 * re-syncs every switch, and further taps on that row are ignored until the save completes.
 */
package com.welvivan.microonda.settings

import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.get
import androidx.lifecycle.ViewModelProvider
import com.welvivan.microonda.R
import com.welvivan.microonda.dashboard.CreatorAppSettingsFragment
import com.welvivan.microonda.settings.viewmodels.NotificationPreferenceViewModel
import com.welvivan.microonda.zcmodelsession.DashboardContainerFragment
import com.zoho.creator.framework.model.notification.ZCNotificationCategory
import com.zoho.creator.framework.model.notification.preference.NotificationConfig
import com.zoho.creator.framework.model.notification.preference.NotificationPreference
import com.zoho.creator.ui.base.AndroidViewUtil
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.base.asyncProperties
import com.zoho.creator.ui.base.common.ResourceStatus
import com.zoho.creator.ui.base.doDefaultScreenHandlingForResource

 class NotificationPreferencesFragment : DashboardContainerFragment() {

    override fun getFragmentView() = null
    private lateinit var mActivity: ZCBaseActivity

    private lateinit var viewModel: NotificationPreferenceViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws ClassCastException if the host activity is not a ZCBaseActivity.
        mActivity = requireActivity() as ZCBaseActivity
        // Scoping the provider to this fragment keeps the view model, and its cached LiveData
        // value, across view recreation; the null check in onViewCreated relies on this.
        viewModel = ViewModelProvider(this).get(NotificationPreferenceViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return inflater.inflate(R.layout.layout_for_notification_preferences, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val receiveNotificationOptionLayout =
            view.findViewById<ConstraintLayout>(R.id.notification_preferences_screen_system_notification_option_layout)

        descriptionTextView = view.findViewById(R.id.notification_preferences_screen_system_notification_description_textview)
        optionsListParentLayout =
            view.findViewById(R.id.notification_preferences_screen_options_parent_layout)
        dividerView = view.findViewById(R.id.notification_preferences_screen_system_notification_option_end_divider)
        receiveNotificationOptionNotificationUiHelper =
            configureSystemNotificationLayout(receiveNotificationOptionLayout)

        // Init the hidden state
        receiveNotificationOptionNotificationUiHelper.setVisibility(false)
        descriptionTextView.setVisibility(View.GONE)
        dividerView.setVisibility(View.GONE)
        // Gives the master row a ripple, because the whole row, not just the switch, receives the
        // click.
        receiveNotificationOptionLayout.background = ZCBaseUtil.getRippleDrawable(null)

        addListeners()
        addObservers(view)

        // Fetches only when no value is cached, so a recreated view reuses the earlier result; the
        // observer registered just above delivers that cached value.
        if (viewModel.notificationPreferenceLiveData.value == null) {
            viewModel.fetchNotificationConfiguration(asyncProperties {
                setNetworkErrorId(R.id.networkerrorlayout)
                setProgressbarId(R.id.relativelayout_progressbar)
            })
        }
    }

    private lateinit var receiveNotificationOptionNotificationUiHelper: CreatorAppSettingsFragment.SwitchLayoutUIHelper

    private lateinit var descriptionTextView: ZCCustomTextView
    private lateinit var optionsListParentLayout: LinearLayout
    private lateinit var dividerView: View

    private fun addListeners() {
        // Sets every supported category that the current preference actually has (non-null) to the
        // master switch's new state. Categories absent from the preference are left out of the
        // config, and the config is returned for saving.
        setSingleStateOnClickListener(receiveNotificationOptionNotificationUiHelper) {
            newValue ->
            val notificationPreference = viewModel.requireNotificationPreference()
            val notificationConfig = viewModel.notificationConfig
            supportedCategoryList.forEach { category ->
                if (notificationPreference.isEnabledForCategory(category) != null) {
                    notificationConfig.setEnabledForCategory(category, newValue)
                }
            }
            notificationConfig
        }
    }

    /**
     * The order of this list is the order in which category rows are added to the options layout.
     */
    private val supportedCategoryList = mutableListOf(
        ZCNotificationCategory.RECORD_MENTIONS,
        ZCNotificationCategory.APPROVAL,
        ZCNotificationCategory.BLUE_PRINT_TRANSITION
    )

    /**
     * Categories outside supportedCategoryList fall to 0; only the three listed categories ever
     * reach this getter from the code here.
     */
    private val ZCNotificationCategory.iconStringResId: Int
        get() {
            return when (this) {
                ZCNotificationCategory.BLUE_PRINT_TRANSITION ->
                    R.string.icon_notification_blueprint_transition
                ZCNotificationCategory.APPROVAL ->
                    R.string.icon_notification_approval_pending
                ZCNotificationCategory.RECORD_MENTIONS ->
                    R.string.icon_notification_record_mentions
                else -> 0
            }
        }

    private val ZCNotificationCategory.displayStringResId: Int
        get() {
            return when (this) {
                ZCNotificationCategory.BLUE_PRINT_TRANSITION ->
                    R.string.notification_preferences_label_blueprint_notification
                ZCNotificationCategory.APPROVAL ->
                    R.string.notification_preferences_label_approval_notification
                ZCNotificationCategory.RECORD_MENTIONS ->
                    R.string.notification_preferences_label_record_comments_notification
                else -> 0
            }
        }

    /**
     * Clears and refills the options list from the preference, adding a row only for a category
     * whose enabled state is non-null. A null preference leaves the list empty.
     */
    private fun buildOptionsLayout(notificationPreference: NotificationPreference?) {
        optionsListParentLayout.removeAllViews()
        if (notificationPreference == null) {
            return
        }

        val inflater = LayoutInflater.from(mActivity)
        // Converts the 12 dp constant to pixels for each row's bottom margin.
        val bottomMarginPx =
            ZCBaseUtil.dp2px(OPTION_VERTICAL_PADDING_IN_DP, context)
        for (category in supportedCategoryList) {
            if (notificationPreference.isEnabledForCategory(category) == null) {
                continue
            }
            val layout = inflater.inflate(
                R.layout.settings_screen_option_layout_with_switch,
                optionsListParentLayout, false
            )
            val notificationHandlerConfigurationOptionLayout = layout as ConstraintLayout
            val layoutParam = notificationHandlerConfigurationOptionLayout.layoutParams
            // The cast succeeds because inflating with the LinearLayout as the parent gives
            // LinearLayout.LayoutParams, which extend MarginLayoutParams.
            layoutParam as ViewGroup.MarginLayoutParams
            layoutParam.bottomMargin = bottomMarginPx
            notificationHandlerConfigurationOptionLayout.layoutParams = layoutParam

            val switchLayoutUIHelper =
                configureNotificationOptionLayout(
                    notificationHandlerConfigurationOptionLayout,
                    category
                )
            notificationHandlerConfigurationOptionLayout.background =
                ZCBaseUtil.getRippleDrawable(null)
            setSingleStateOnClickListener(
                switchLayoutUIHelper
            ) {
                // Unlike the master switch, this row's callback changes only its own category in
                // the config.
                viewModel.notificationConfig.setEnabledForCategory(category, it)
            }

            // The tag is read back in actionsToBePerformedAfterUpdatingPreference, so every child
            // of optionsListParentLayout must carry this Pair.
            notificationHandlerConfigurationOptionLayout.tag = Pair(category, switchLayoutUIHelper)
            optionsListParentLayout.addView(notificationHandlerConfigurationOptionLayout)
        }
    }

    private fun addObservers(view: View) {
        // doDefaultScreenHandlingForResource covers the progress and network-error layouts. On any
        // non-loading status the rows are rebuilt from it.data, which can be null after an error,
        // and the master switch is then disabled.
        viewModel.notificationPreferenceLiveData.observe(viewLifecycleOwner) {
            doDefaultScreenHandlingForResource(mActivity, this, view, it)
            if (it.status != ResourceStatus.LOADING) {
                actionsToBePerformedAfterFetchingPreference(it.data)
            }
        }
    }

    private fun actionsToBePerformedAfterFetchingPreference(notificationPreference: NotificationPreference?) {
        val notificationPreferenceAvailable = notificationPreference != null
        receiveNotificationOptionNotificationUiHelper.setEnabled(notificationPreferenceAvailable)
        optionsListParentLayout.isEnabled = notificationPreferenceAvailable
        buildOptionsLayout(notificationPreference)

        if (notificationPreference != null) {
            // With exactly one category row, the master switch would duplicate it, so the master
            // row, description and divider are hidden. Example: a preference holding only APPROVAL
            // gives childCount 1, so they are hidden; with two or three rows (or none) they are
            // shown.
            if (optionsListParentLayout.childCount == 1) {
                receiveNotificationOptionNotificationUiHelper.setVisibility(false)
                descriptionTextView.setVisibility(View.GONE)
                dividerView.setVisibility(View.GONE)
            } else if (receiveNotificationOptionNotificationUiHelper.isVisible() == false) {
                receiveNotificationOptionNotificationUiHelper.setVisibility(true)
                descriptionTextView.setVisibility(View.VISIBLE)
                dividerView.setVisibility(View.VISIBLE)
            }
            // Syncs switch states once the rows and the master row's visibility are settled.
            actionsToBePerformedAfterUpdatingPreference(notificationPreference)
        }
    }

    private fun actionsToBePerformedAfterUpdatingPreference(notificationPreference: NotificationPreference) {
        // The master switch is checked when at least one category is enabled; for example,
        // APPROVAL on and the other two off still gives checked.
        val receiveNotificationValue =
            notificationPreference.isNotificationEnabledForAnyCategory()

        // setChecked is called only when the state differs, leaving an already matching switch
        // untouched.
        if (receiveNotificationOptionNotificationUiHelper.switchCompat
                .isChecked() != receiveNotificationValue
        ) {
            receiveNotificationOptionNotificationUiHelper.switchCompat
                .setChecked(receiveNotificationValue)
        }

        for (i in 0 until optionsListParentLayout.childCount) {
            // This unchecked cast relies on buildOptionsLayout having tagged each child with a
            // category and helper Pair.
            val pair = optionsListParentLayout[i].tag as Pair<ZCNotificationCategory, CreatorAppSettingsFragment.SwitchLayoutUIHelper>

            val (category, switchLayoutUIHelper) = pair
            val enabled = notificationPreference.isEnabledForCategory(category)
            if (enabled != null) {
                if (switchLayoutUIHelper.switchCompat.isChecked() != enabled) {
                    switchLayoutUIHelper.switchCompat.setChecked(enabled)
                }
            } else {
                // Rows are created only for non-null categories, so this hides a row whose
                // category has lost its value in a later preference, such as after a save.
                switchLayoutUIHelper.setVisibility(false)
            }
        }
    }

    /**
     * Styles a category row with an 18 icon size, the category's icon and label strings, and
     * START_END_PADDING plus 8 for the row padding.
     */
    private fun configureNotificationOptionLayout(
        layout: ConstraintLayout,
        category: ZCNotificationCategory,
    ): CreatorAppSettingsFragment.SwitchLayoutUIHelper {
        val switchLayoutUIHelper = CreatorAppSettingsFragment.SwitchLayoutUIHelper(layout)

        switchLayoutUIHelper.iconTextView
            .setTextSize(TypedValue.COMPLEX_UNIT_DIP, NOTIFICATION_TYPE_ICON_TEXT_SIZE_SP)
        switchLayoutUIHelper.iconTextView.setText(category.iconStringResId)
        switchLayoutUIHelper.labelTextView.setText(category.displayStringResId)
        AndroidViewUtil
            .setPaddingInDp(layout, START_END_PADDING, 8)
        return switchLayoutUIHelper
    }

    /**
     * Styles the master row with the outline notification icon at size 20, a small icon padding,
     * and the activities label.
     */
    private fun configureSystemNotificationLayout(
        layout: ConstraintLayout,
    ): CreatorAppSettingsFragment.SwitchLayoutUIHelper {
        val switchLayoutUIHelper = CreatorAppSettingsFragment.SwitchLayoutUIHelper(layout)
        switchLayoutUIHelper.iconTextView
            .setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20F)
        switchLayoutUIHelper.iconTextView.setText(R.string.icon_notification_outline)
        AndroidViewUtil
            .setPaddingInDp(switchLayoutUIHelper.iconTextView, 1.5f, 0F)
        switchLayoutUIHelper.labelTextView.setText(R.string.notification_preferences_label_activities)
        AndroidViewUtil
            .setPaddingInDp(layout, START_END_PADDING, 8)
        return switchLayoutUIHelper
    }

    override fun reloadComponent() {
    }

    /**
     * Saves the configuration through the view model and refreshes the UI once done
     */
    fun saveNotificationConfig(
        notificationConfig: NotificationConfig,
        callback: ((success: Boolean) -> Unit),
    ) {
        // Loading is not shown, while errors produce an alert dialog and a crouton. Each call
        // observes the freshly returned LiveData with viewLifecycleOwner.
        viewModel.saveNotificationConfig(
            notificationConfig,
            asyncProperties {
                setShowLoading(false)
                setShowAlertDialogForErrorOccurredCase(true)
                setShowCrouton(true)
            }
        ).observe(viewLifecycleOwner) {
            doDefaultScreenHandlingForResource(
                mActivity,
                this,
                requireView(),
                it
            )
            if (it.status != ResourceStatus.LOADING) {
                // Reports success only for SUCCESS; any other non-loading status reports false.
                callback(it.status == ResourceStatus.SUCCESS)
                // Re-syncs all switches to whatever preference the view model holds after the
                // save, replacing the state that was toggled before the save.
                actionsToBePerformedAfterUpdatingPreference(viewModel.requireNotificationPreference())
            }
        }
    }

    /**
     * Each row gets its own isLoadingInitiated flag, captured by the click lambda. A tap is
     * ignored while that row's save is pending, and the flag is cleared by the save callback
     * whether the save succeeds or fails.
     */
    private fun setSingleStateOnClickListener(
        switchLayoutUIHelper: CreatorAppSettingsFragment.SwitchLayoutUIHelper,
        callback: ((newValue: Boolean) -> NotificationConfig),
    ) {
        var isLoadingInitiated = false

        switchLayoutUIHelper.parentLayout.setOnClickListener {
            if (isLoadingInitiated) {
                return@setOnClickListener
            }
            isLoadingInitiated = true
            val switchCompat = switchLayoutUIHelper.switchCompat
            // The switch is flipped before saving, so the callback receives the new state, for
            // example true after tapping an unchecked row.
            switchCompat.setChecked(!switchCompat.isChecked())
            val newNotificationConfig = callback(switchCompat.isChecked())
            saveNotificationConfig(newNotificationConfig) {
                isLoadingInitiated = false
            }
        }
    }

}

/**
 * Passed as a COMPLEX_UNIT_DIP text size for the category icons.
 */
const val NOTIFICATION_TYPE_ICON_TEXT_SIZE_SP = 18F
/**
 * Bottom margin in dp between category rows.
 */
const val OPTION_VERTICAL_PADDING_IN_DP = 12
/**
 * Start and end padding in dp for both the master row and the category rows.
 */
const val START_END_PADDING = 24
