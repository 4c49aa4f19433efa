/*
 * Runs a screen-recording issue report through two background flows, and publishes each flow as a
 * LiveData event that goes from Loading to Success or Error. Starting a session gets department
 * info and opens a session on the server. Submitting needs that session to be current in the
 * shared session manager, which happens only after onQuartzSessionStarted sees a successful fetch.
 * Submitting uploads the video once per session, then sends the edit details and the form.
 */
package com.zoho.quartz.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.zoho.quartz.core.SessionManager
import com.zoho.quartz.core.di.QuartzCore
import com.zoho.quartz.core.exception.ErrorCode
import com.zoho.quartz.core.exception.QuartzException
import com.zoho.quartz.core.interfaces.TimelineMediaProvider
import com.zoho.quartz.core.model.IssueDetails
import com.zoho.quartz.core.model.QuartzSession
import com.zoho.quartz.core.model.Status
import com.zoho.quartz.core.network.QuartzApiUtil
import com.zoho.quartz.editor.model.Timeline
import com.zoho.quartz.util.ViewModelEvent

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class QuartzViewModel: ViewModel() {
    /**
     * Read through the getter on each access, so the view model uses whichever session manager
     * QuartzCore holds at that moment.
     */
    private val sessionManager: SessionManager
        get() = QuartzCore.sessionManager

    /**
     * Throws a QuartzException when no session is current, so callers report it as an error.
     */
    private fun requiredSession(): QuartzSession = sessionManager.getCurrentSession()
        ?: throw QuartzException(ErrorCode.INVALID_DATA, "Quartz session not started")

    val sessionFetchEvent = MutableLiveData<ViewModelEvent<Status<QuartzSession>>>()

    fun startQuartzRecordingSession() {
        viewModelScope.launch {
            sessionFetchEvent.postValue(ViewModelEvent(Status.Loading))
            // Network calls run on the IO dispatcher, so results are published with postValue
            // rather than set directly.
            withContext(Dispatchers.IO) {
                try {
                    sessionManager.ensureSessionCleared()
                    val product = QuartzApiUtil.getDepartmentInfo()
                    val session = QuartzApiUtil.startQuartzSession(product)
                    sessionFetchEvent.postValue(ViewModelEvent(Status.Success(session)))
                } catch (e: QuartzException) {
                    sessionFetchEvent.postValue(ViewModelEvent(Status.Error(e)))
                }
            }
        }
    }


    val submitEvent = MutableLiveData<ViewModelEvent<Status<Boolean>>>()

    fun uploadRecordingAndSubmitIssue(
        issueDetails: IssueDetails,
        timeline: Timeline,
        timelineMediaProvider: TimelineMediaProvider
    ) {
        viewModelScope.launch {
            submitEvent.postValue(ViewModelEvent(Status.Loading))
            withContext(Dispatchers.IO) {
                try {
                    val session = requiredSession()
                    // The recorded video is uploaded only once per session
                    if (!sessionManager.isRecordedVideoUploaded()) {
                        QuartzApiUtil.uploadVideo(session, timeline, timelineMediaProvider)
                        // Marked only after the upload returns. If sendEditDetails or submitForm
                        // then fails, a retry in the same session skips the upload and resends
                        // only the edit details and form.
                        sessionManager.onRecordedVideoUploaded()
                    }
                    QuartzApiUtil.sendEditDetails(session, timeline, timelineMediaProvider)
                    QuartzApiUtil.submitForm(session, issueDetails,timelineMediaProvider)
                    // Success is posted only when every step finishes; a failure in any step skips
                    // the steps after it.
                    submitEvent.postValue(ViewModelEvent(Status.Success(true)))
                } catch (e: QuartzException) {
                    e.printStackTrace()
                    submitEvent.postValue(ViewModelEvent(Status.Error(e)))
                }
            }
        }
    }

    var isAudioRecordingEnabled: Boolean = false

    fun onQuartzSessionStarted(recordingPath: String) {
        // Any status other than Success, including null before any fetch, leaves the session
        // manager unchanged.
        val status = sessionFetchEvent.value?.peekContent()
        if (status is Status.Success) {
            sessionManager.onQuartzSessionStarted(status.data, recordingPath)
        }
    }

    fun onQuartzSessionEnd() {
        sessionManager.onQuartzSessionEnd()
    }
}
