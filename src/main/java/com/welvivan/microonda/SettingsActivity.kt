/*
 * Opens the settings screen chosen by the LOAD_SCREEN extra inside the shared
 * app_activity_settings layout. Fragments go into fragment_container, and the workspace picker
 * builds its list in code in the same container. setTitleText also serves
 * DashboardFragmentContainer, so hosted fragments can set the toolbar title. Server work runs in
 * lifecycleScope and ends with the activity. For the hub, loadUserData must finish before
 * CreatorAppSettingsFragment is created. The workspace picker writes its choice to the framework's
 * workspace repository.
 */
package com.welvivan.microonda

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.welvivan.microonda.dashboard.CreatorAppSettingsFragment
import com.welvivan.microonda.settings.NotificationPreferencesFragment
import com.welvivan.microonda.zcmodelsession.DashboardFragmentContainer
import com.welvivan.microonda.zcmodelsession.ZCApplication
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.user.ZCWorkSpace
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.theme.setDashboardTheme
import kotlinx.coroutines.launch

/**
 * The app's start screen and its settings screens. Without LOAD_SCREEN it shows the settings hub, once
 * the user's data that its rows read is loaded; LOAD_SCREEN picks notification preferences, the
 * default-workspace choice (RESULT_OK once one is picked), or the about, privacy and shortcuts
 * screens, which show their title.
 */
class SettingsActivity : ZCBaseActivity(), DashboardFragmentContainer {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (intent.getBooleanExtra("IS_DASHBOARD_THEME", false)) {
            setDashboardTheme()
        }
        setContentView(R.layout.app_activity_settings)
        setSupportActionBar(findViewById<Toolbar>(R.id.app_toolbar))
        val screen = intent.getStringExtra(LOAD_SCREEN)
        // Only sub-screens get an up arrow; the hub has none.
        if (screen != null) {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
        when (screen) {
            // Inside the coroutine, the fragment is added only after loadUserData returns. On
            // recreation both steps are skipped, because the fragment manager already holds the
            // restored fragment.
            null -> lifecycleScope.launch {
                if (savedInstanceState == null) {
                    loadUserData()
                }
                showFragment(savedInstanceState) { CreatorAppSettingsFragment() }
            }
            SCREEN_NOTIFICATION_PREFERENCES -> {
                setTitleText(getString(R.string.creatordashboard_settings_label_notification_preferences))
                showFragment(savedInstanceState) { NotificationPreferencesFragment() }
            }
            SCREEN_DEFAULT_WORKSPACE -> {
                setTitleText(getString(R.string.creatordashboard_settings_label_defaultworkspace))
                showWorkspaces()
            }
            // These three screens only set the title; no fragment is added for them.
            SCREEN_ABOUT -> setTitleText(getString(R.string.creatordashboard_settings_label_about))
            SCREEN_PRIVACY -> setTitleText(getString(R.string.creatordashboard_settings_label_privacysettings))
            SCREEN_SHORTCUTS -> setTitleText(getString(R.string.shortcutscreen_label_shortcuts))
        }
    }

    /**
     * Takes a factory rather than a fragment, so no fragment is built on recreation, when it would
     * be thrown away.
     */
    private fun showFragment(savedInstanceState: Bundle?, create: () -> Fragment) {
        // After recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(R.id.fragment_container, create()).commit()
        }
    }

    /**
     * For a signed-in user, loads what the hub's rows read: the application list (kept as the app-list
     * cache) and, when none is stored, a default workspace, the first one the server lists. Where the
     * server can't be reached or refuses, the hub shows without those rows.
     */
    private suspend fun loadUserData() {
        // A signed-out user, or a missing sign-in helper, skips both loads.
        if (ZOHOCreator.oauthHelper?.isUserSignedIn != true) return
        try {
            ZCApplication.fetchUserApplications()
        } catch (e: ZCException) {
            // No app list: the hub hides rate us.
        }
        val repository = ZOHOCreator.getWorkSpaceRepository()
        // An existing default is kept; only a missing one is filled in.
        if (repository.getDefaultWorkSpace() == null) {
            try {
                // An empty workspace list leaves no default, just as a failed fetch does.
                repository.fetchWorkSpaces().firstOrNull()?.let { repository.setDefaultWorkSpace(it) }
            } catch (e: ZCException) {
                // No default workspace: the hub hides its row.
            }
        }
    }

    /** Lists the user's workspaces; picking one makes it the default and returns RESULT_OK. */
    private fun showWorkspaces() {
        val container = findViewById<FrameLayout>(R.id.fragment_container)
        val listView = ListView(this)
        // The list is added at once, so the screen is not blank while workspaces load. On an empty
        // result, the message is added over it in the same FrameLayout.
        container.addView(listView)
        val repository = ZOHOCreator.getWorkSpaceRepository()
        lifecycleScope.launch {
            // On a fetch error, the alert shows over an empty list and the activity stays open
            // without setting a result.
            val workSpaces: List<ZCWorkSpace> = try {
                repository.fetchWorkSpaces()
            } catch (e: ZCException) {
                ZCBaseUtil.showAlertDialogWithOneButton(this@SettingsActivity, e.errorMessage, "")
                return@launch
            }
            if (workSpaces.isEmpty()) {
                container.addView(TextView(this@SettingsActivity).apply { setText(R.string.app_settings_no_workspaces) })
                return@launch
            }
            // Single-choice mode shows the current default as the checked radio row.
            listView.choiceMode = ListView.CHOICE_MODE_SINGLE
            // Each row shows the workspace name, then its ID, then "". Row positions match
            // workSpaces indices, which the click handler relies on.
            listView.adapter = ArrayAdapter(
                this@SettingsActivity,
                android.R.layout.simple_list_item_single_choice,
                workSpaces.map { it.name ?: it.workSpaceId ?: "" }
            )
            val defaultId = repository.getDefaultWorkSpace()?.workSpaceId
            // indexOfFirst gives -1 when there is no default or the default is not in the fetched
            // list, and then no row is checked.
            val checked = workSpaces.indexOfFirst { it.workSpaceId == defaultId }
            if (checked >= 0) {
                listView.setItemChecked(checked, true)
            }
            // Tapping any row, even the one already checked, stores it and closes with RESULT_OK.
            listView.setOnItemClickListener { _, _, position, _ ->
                repository.setDefaultWorkSpace(workSpaces[position])
                setResult(RESULT_OK)
                finish()
            }
        }
    }

    /**
     * Also the DashboardFragmentContainer hook through which hosted fragments set the toolbar
     * title.
     */
    override fun setTitleText(title: String) {
        supportActionBar?.title = title
    }

    /**
     * Finishes rather than navigating to a parent. For the workspace picker this leaves the result
     * unset, so the caller sees RESULT_CANCELED.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    companion object {
        /**
         * Callers put one of the SCREEN_ values under this key. Any other value opens a screen
         * with only the toolbar and its up arrow.
         */
        const val LOAD_SCREEN = "LOAD_SCREEN"
        const val SCREEN_NOTIFICATION_PREFERENCES = "notification_preferences"
        const val SCREEN_DEFAULT_WORKSPACE = "settings_default_workspace"
        const val SCREEN_ABOUT = "settings_about"
        const val SCREEN_PRIVACY = "settings_privacy"
        const val SCREEN_SHORTCUTS = "settings_shortcuts_default"
    }
}
