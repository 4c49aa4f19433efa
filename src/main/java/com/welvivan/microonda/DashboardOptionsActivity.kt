/*
 * Hosts the dashboard's option screens in the shared settings layout. Callers build the
 * offline-setup intent with getIntentForOffline, and onCreate reads the same extra back to pick
 * the title. Up navigation finishes the activity.
 */
package com.welvivan.microonda

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import com.zoho.creator.ui.base.ZCBaseActivity

/** Screens of the dashboard's options; the offline setup screen shows its title. */
class DashboardOptionsActivity : ZCBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.app_activity_settings)
        setSupportActionBar(findViewById<Toolbar>(R.id.app_toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // A different or missing extra keeps the default title.
        if (intent.getStringExtra(EXTRA_SCREEN) == SCREEN_OFFLINE) {
            supportActionBar?.title = getString(R.string.creatordashboard_settings_label_offlinesetup)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // Finishes instead of navigating to a parent, which returns to whatever started this
        // screen.
        finish()
        return true
    }

    companion object {
        private const val EXTRA_SCREEN = "DASHBOARD_OPTION"
        private const val SCREEN_OFFLINE = "offline_setup"

        @JvmStatic
        fun getIntentForOffline(context: Context?): Intent =
            Intent(context, DashboardOptionsActivity::class.java).putExtra(EXTRA_SCREEN, SCREEN_OFFLINE)
    }
}
