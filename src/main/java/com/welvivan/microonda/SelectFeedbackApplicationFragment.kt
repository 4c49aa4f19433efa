/*
 * Builds a plain ListView in code and fills it with the user's applications once they are fetched.
 * The chosen application goes into the activity-scoped FeedbackViewModel, which the feedback form
 * also reads; scoping the view model to the activity is what lets the two share the choice. A
 * fetch error shows an alert and leaves the list empty.
 */
package com.welvivan.microonda

import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.welvivan.microonda.feedback.FeedbackViewModel
import com.zoho.creator.framework.exception.ZCException
import com.welvivan.microonda.zcmodelsession.ZCApplication
import com.zoho.creator.ui.base.ZCBaseUtil
import kotlinx.coroutines.launch

/**
 * Lists the user's applications over the feedback form; the picked one becomes the form's
 * edit-access application and the list closes.
 */
class SelectFeedbackApplicationFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val listView = ListView(inflater.context)
        // Added over the form, so it must hide it and take the touches.
        val background = TypedValue()
        // Takes the theme's window background colour, so the list is opaque in both light and dark
        // themes.
        inflater.context.theme.resolveAttribute(android.R.attr.colorBackground, background, true)
        listView.setBackgroundColor(background.data)
        // A clickable root consumes taps on the list's blank area instead of passing them to the
        // views underneath.
        listView.isClickable = true
        return listView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val listView = view as ListView
        val viewModel = ViewModelProvider(requireActivity())[FeedbackViewModel::class.java]
        // Tied to the view's lifecycle: the fetch is cancelled when the view is destroyed, so it
        // never fills a list that no longer exists.
        viewLifecycleOwner.lifecycleScope.launch {
            val applications = try {
                ZCApplication.fetchUserApplications()
            } catch (e: ZCException) {
                ZCBaseUtil.showAlertDialogWithOneButton(activity, e.errorMessage, "")
                return@launch
            }
            // A null name shows as a blank row, so row positions stay aligned with applications.
            val names = applications.map { it.appName ?: "" }
            listView.adapter = ArrayAdapter(
                view.context,
                android.R.layout.simple_list_item_1,
                names.ifEmpty { listOf(getString(R.string.app_settings_no_applications)) }
            )
            // With no applications, the only row is the placeholder at position 0. It fails the
            // size check, so tapping it does nothing.
            listView.setOnItemClickListener { _, _, position, _ ->
                if (position < applications.size) {
                    viewModel.getEditAccessApplication().value = applications[position]
                    // Popping the back stack removes this list and returns to the form.
                    parentFragmentManager.popBackStack()
                }
            }
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(): Fragment = SelectFeedbackApplicationFragment()
    }
}
