/*
 * Hosts the feedback screen on the dashboard container activity: it picks a theme, sets up a
 * toolbar with a back action and shows FeedbackFragment in fragment_container. A back-stack
 * listener changes the toolbar title when the top fragment becomes the feedback form or the
 * app-selection screen. Back presses pop fragments first and close the activity only when none are
 * left on the back stack.
 */
package com.welvivan.microonda.feedback

import android.os.Bundle
import android.widget.RelativeLayout
import androidx.appcompat.widget.Toolbar
import com.welvivan.microonda.R
import com.welvivan.microonda.SelectFeedbackApplicationFragment
import com.welvivan.microonda.zcmodelsession.DashboardContainerActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.theme.setDashboardTheme

class FeedbackActivity : DashboardContainerActivity() {

    private lateinit var toolbar: Toolbar

    override fun onCreate(savedInstanceState: Bundle?) {
        // Put into the intent before super.onCreate, so the base class already sees the feedback
        // flag during its own setup.
        intent.putExtra("IS_FEEDBACK_FORM", true)
        super.onCreate(savedInstanceState)

        val isDashboardTheme = intent?.getBooleanExtra("IS_DASHBOARD_THEME", false) ?: false

        // After a failed login a fixed dashboard theme is used and the app's theme color is
        // skipped.
        if (intent.getBooleanExtra("IS_ERROR_OCCURRED_DURING_LOGIN", false)) {
            setTheme(R.style.ZohoCreatorDashboardActivityTheme)
            setDashboardTheme()
        } else {
            // Falls back to theme 1 when no theme color is available from zcApplication.
            ZCBaseUtil.setTheme(zcApplication?.themeColor ?: 1, this)
            if (isDashboardTheme) {
                setDashboardTheme()
            }
        }

        // Inflated only after the theme is chosen, so the layout's views pick it up.
        setContentView(R.layout.activity_feedback)
        toolbar = findViewById(R.id.toolBarStartScreen)
        setSupportActionBar(toolbar)
        // The first title is the settings feedback label; the back-stack listener replaces it only
        // after the back stack changes.
        ZCBaseUtil.setTitleBarFromTheme(
            this,
            toolbar,
            1,
            getString(R.string.creatordashboard_settings_label_feedback)
        )
        setListenerForToolBarButtons(toolbar)

        val feedbackFragment = FeedbackFragment.newInstance()

        // Fires only when the back stack changes, not for the first fragment below; any other top
        // fragment leaves the title as it is.
        supportFragmentManager.addOnBackStackChangedListener {
            val topFragment = supportFragmentManager.findFragmentById(R.id.fragment_container)
            if (topFragment is FeedbackFragment) {
                toolbar.title = getString(R.string.feedback_label_title)
                ZCBaseUtil.setTitleBarFromTheme(
                    this,
                    toolbar,
                    1,
                    getString(R.string.feedback_label_title)
                )
            } else if (topFragment is SelectFeedbackApplicationFragment) {
                toolbar.title = getString(R.string.feedback_label_selectapp)
                ZCBaseUtil.setTitleBarFromTheme(
                    this,
                    toolbar,
                    1,
                    getString(R.string.feedback_label_selectapp)
                )
            }
        }

        // Not added to the back stack, so backStackEntryCount stays 0 while only the form is
        // shown, and back from it goes to the base class.
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, feedbackFragment)
            .commit()
    }

    private fun setListenerForToolBarButtons(toolbar: Toolbar) {
        val backToolbarLayout =
            toolbar.findViewById<RelativeLayout>(R.id.backCancelActionLayout)
        // The toolbar's back layout goes through onBackPressed, so it pops fragments the same way
        // the system back does.
        backToolbarLayout.setOnClickListener { onBackPressed() }
    }

    /**
     * Switching between offline and online mode does nothing on this screen.
     */
    override fun onToggleOfflineAndOnlineMode(isOffline: Boolean, isOnline: Boolean) {
        return
    }

    override fun onBackPressed() {
        // Pops one entry, for example from app selection back to the feedback form.
        if (supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStack()
        } else {
            super.onBackPressed()
        }
    }
}
