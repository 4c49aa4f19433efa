/*
 * Hosts the issue-reporting flow in one container, switching between a home fragment and a form
 * fragment that is given a recording path. The path arrives as the "Recording file path" intent
 * extra, either at launch or in a later intent, and without it the home fragment is shown. Each
 * fragment that attaches gets this activity as its callback container, and the title follows the
 * fragment in the container. Form and error callbacks end the view model's session before going
 * home or finishing.
 */
package com.zoho.quartz.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.zoho.quartz.R
import com.zoho.quartz.util.permission.PermissionHandlerHelper
import com.zoho.quartz.viewmodel.QuartzViewModel

class QuartzActivity : QuartzBaseActivity(), QuartzHomeFragment.FragmentContainer, QuartzFormFragment.FragmentContainer {

    private lateinit var backButton: View
    private lateinit var titleTextView: TextView
    private lateinit var fragmentContainer: ViewGroup
    private lateinit var viewModel: QuartzViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Content transitions have to be requested before setContentView, or the window throws.
        window?.requestFeature(Window.FEATURE_CONTENT_TRANSITIONS)
        setContentView(R.layout.qz_activity_layout)
        viewModel = ViewModelProvider(this)[QuartzViewModel::class.java]
        val videoPath = intent.getStringExtra("Recording file path")
        titleTextView = findViewById(R.id.title_textview)
        backButton = findViewById(R.id.back_button)
        fragmentContainer = findViewById(R.id.fragment_container)

        backButton.setOnClickListener {
            onBackPressedDispatcher.onBackPressed()
        }

        supportFragmentManager.addFragmentOnAttachListener { _, fragment ->
            updateTitle()
            if (fragment is QuartzHomeFragment) {
                fragment.fragmentContainer = this
            } else if (fragment is QuartzFormFragment) {
                fragment.fragmentContainer = this
            }
        }

        // On a fresh start the extra chooses the first fragment. After recreation the fragment
        // manager restores the fragment itself, so only the title is refreshed.
        if (savedInstanceState == null) {
            if (videoPath == null) {
                loadHomeFragment()
            } else {
                loadQuartzFormFragment(videoPath)
            }
        } else {
            updateTitle()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A new intent without the extra is ignored, and the current screen stays as it is.
        val videoPath = intent.getStringExtra("Recording file path") ?: return
        loadQuartzFormFragment(videoPath)
    }

    override fun onScreenRecordingInitiated() {
        finish()
    }

    private fun loadQuartzFormFragment(videoPath: String) {
        // commitAllowingStateLoss lets the swap run even after state has been saved, as can happen
        // when onNewIntent arrives. Such a transaction may be lost if the activity is later
        // restored.
        supportFragmentManager.beginTransaction().replace(R.id.fragment_container, QuartzFormFragment.getInstance(videoPath)).commitAllowingStateLoss()
    }

    private fun updateTitle() {
        updateTitle(supportFragmentManager.findFragmentById(R.id.fragment_container))
    }

    private fun updateTitle(currentFragment: Fragment?) {
        // Any other fragment, or an empty container, clears the title.
        titleTextView.text = when (currentFragment) {
            is QuartzHomeFragment -> getString(R.string.qz_record_issue)
            is QuartzFormFragment -> getString(R.string.qz_submit_issue)
            else -> ""
        }
    }

    override fun onSubmitCancelled() {
        viewModel.onQuartzSessionEnd()
        loadHomeFragment()
    }

    override fun onFormSubmitSuccess() {
        viewModel.onQuartzSessionEnd()
        finish()
    }

    override fun onVideoError() {
        viewModel.onQuartzSessionEnd()
        loadHomeFragment()
        Toast.makeText(this, R.string.qz_error_video_corruption, Toast.LENGTH_LONG).show()
    }

    private fun loadHomeFragment() {
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, QuartzHomeFragment())
            .commitAllowingStateLoss()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only a fragment that implements PermissionHandlerHelper receives the result, through its
        // own handler. Other fragments get nothing.
        when (val currentFragment = supportFragmentManager.findFragmentById(R.id.fragment_container)) {
            is PermissionHandlerHelper -> currentFragment.permissionHandler.onRequestPermissionsResult(
                requestCode, permissions, grantResults
            )
        }
    }

    override fun finish() {
        // finishAndRemoveTask also removes the task from recents, so every finish here, including
        // those from the callbacks, closes the whole task.
        finishAndRemoveTask()
    }
}
