/*
 * Sends the feedback form. launchFeedbackSubmission takes a snapshot of FeedbackViewModel's fields
 * and reports progress through its submitStatus LiveData. It calls the framework's installed
 * hooks, which in this app are AppMobileInterface's reportError and submitFeedback.
 * showSubmissionCompletion is the closing step after a successful send.
 */
package com.welvivan.microonda.feedback

import android.app.AlertDialog
import android.content.Context
import android.net.Uri
import androidx.lifecycle.viewModelScope
import com.zoho.creator.framework.interfaces.TaskStatusCallback
import com.zoho.creator.framework.utils.ZOHOCreator
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** How long the success tick stays on screen before the form closes. */
private const val SUBMISSION_COMPLETION_DELAY_MS = 1500L

/**
 * Sends the form through the host's hooks: an issue report through reportError, feedback through
 * submitFeedback. The picked images are copied to the cache for the call and removed afterwards.
 */
fun launchFeedbackSubmission(viewModel: FeedbackViewModel, context: Context) {
    val appContext = context.applicationContext
    val attachmentHelper = viewModel.attachmentHelper
    // Everything is read on the calling thread before the coroutine starts, so edits made while
    // sending don't change what goes out.
    val text = viewModel.buildReportText()
    val isAnonymous = viewModel.isAnonymous()
    // An anonymous sender hides the error-logs row (as it does edit access), so no logs go with it.
    val includeLogs = !isAnonymous && viewModel.getIncludeErrorLog().value == true
    val isIssue = viewModel.getType().value == FeedbackType.ISSUE_REPORT
    // A copy, so adding or removing attachments during the send doesn't change the list being
    // copied.
    val picked = ArrayList(viewModel.getAttachments().value ?: arrayListOf())
    // Set synchronously, so observers see "submitting" before any work starts.
    viewModel.getSubmitStatus().value = 1
    // viewModelScope keeps the send running across view recreation and cancels it only when the
    // ViewModel is cleared.
    viewModel.viewModelScope.launch {
        // Only onSuccess sets this to true. A hook that returns without calling back, or no
        // installed hooks at all, ends with status 3.
        var succeeded = false
        val callback = object : TaskStatusCallback {
            override fun onProgress(progress: Int) {}

            override fun onSuccess() {
                succeeded = true
            }

            override fun onFailure(message: String) {
                succeeded = false
            }
        }
        try {
            val mobileInterface = ZOHOCreator.mobileInterface
            if (mobileInterface != null) {
                // With no helper or no picks, no files are sent. Otherwise the copy runs on the IO
                // dispatcher, off the main thread.
                val files: List<Uri> = if (attachmentHelper == null || picked.isEmpty()) emptyList()
                else withContext(Dispatchers.IO) { attachmentHelper.saveFilesToCacheDirectory(picked) }
                if (isIssue) {
                    mobileInterface.reportError(appContext, text, includeLogs, files, callback)
                } else {
                    mobileInterface.submitFeedback(appContext, text, includeLogs, isAnonymous, files, callback, ArrayList())
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so that cancellation ends the coroutine instead of being recorded as a
            // failure; the status line is then never reached.
            throw e
        } catch (e: Exception) {
            // A picked file that can no longer be read, or a failure inside the host's hook.
            succeeded = false
        } finally {
            // Runs whether the send completed or threw, so cached copies are not left behind.
            if (attachmentHelper != null) {
                withContext(Dispatchers.IO) { attachmentHelper.deleteCachedAttachments() }
            }
        }
        // viewModelScope runs on the main dispatcher, so setValue is allowed here.
        viewModel.getSubmitStatus().value = if (succeeded) 2 else 3
    }
}

/** Lets the success tick show, then closes the dialog and the feedback screen. */
suspend fun showSubmissionCompletion(dialog: AlertDialog, fragment: FeedbackFragment) {
    // Suspends rather than blocks, so the main thread keeps drawing the tick. If the caller's
    // scope is cancelled, the dismiss is skipped.
    delay(SUBMISSION_COMPLETION_DELAY_MS)
    dialog.dismiss()
    // activity is null once the fragment is detached, and then nothing is finished.
    fragment.activity?.finish()
}
