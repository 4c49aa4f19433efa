/*
 * Keeps at most one recording session in memory and saves it to shared preferences as JSON so it
 * can be restored after the process restarts. Both a new start and a restore go through
 * onSessionStartInternal, which sets the fields at once and, for new sessions only, writes the
 * JSON on an IO coroutine. clearSession resets every field, removes the saved entry and deletes
 * the cache folder in the background. The save and clearSession take the same instance lock, so a
 * session that is cleared before its save runs is not written.
 */
package com.zoho.quartz.core.di

import android.content.Context

import com.zoho.quartz.core.SessionManager
import com.zoho.quartz.core.interfaces.QuartzClientHelper
import com.zoho.quartz.core.model.Product
import com.zoho.quartz.core.model.QuartzSession
import com.zoho.quartz.extensions.deleteFolder
import com.zoho.quartz.recorder.QuartzRecorder
import com.zoho.quartz.recorder.QuartzRecorderImpl
import com.zoho.quartz.util.QuartzUtil

import java.net.URL

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONException
import org.json.JSONObject

class SessionManagerImpl(
    private val context: Context,
    private val helper: QuartzClientHelper
) : SessionManager {
    private var isSessionInProgress: Boolean = false
    private var session: QuartzSession? = null
    /**
     * Also filled by getTransformedHostUrl when no session is active, so it can hold a URL before
     * a session starts.
     */
    private var cachedHostUrl: URL? = null
    private var recordingPath: String? = null
    private var recorder: QuartzRecorder? = null
    private var isRecordingUploaded = false
    private val coroutineScope by lazy { CoroutineScope(Dispatchers.IO) }

    /**
     * During a session the cached URL stays fixed. Outside one, each call asks the helper again
     * and overwrites the cache with the result.
     */
    override fun getHostUrl(): URL {
        return if (isSessionInProgress) {
            cachedHostUrl ?: getTransformedHostUrl()
        } else getTransformedHostUrl()
    }

    /**
     * Created on first use and reused until clearSession sets it back to null.
     */
    override fun getCurrentQuartzRecorder(): QuartzRecorder {
        if (recorder == null) {
            recorder = QuartzRecorderImpl(context)
        }
        return recorder!!
    }

    override fun onQuartzSessionStarted(session: QuartzSession, recordingPath: String) {
        // If getHostUrl ran before the start, the URL it returned is the one saved with the
        // session. The upload flag is the current field value, which clearSession resets to false.
        onSessionStartInternal(session, cachedHostUrl ?: getTransformedHostUrl(), recordingPath, isRecordingUploaded)
    }

    override fun onQuartzSessionEnd() {
        clearSession()
    }

    override fun ensureSessionCleared() {
        clearSession()
    }

    override fun getCurrentSession() = session

    /**
     * Ignored when no session is active. The change stays in memory only, so the saved JSON keeps
     * the value from session start.
     */
    override fun onRecordedVideoUploaded() {
        if (isSessionInProgress) {
            isRecordingUploaded = true
        }
    }

    override fun isRecordedVideoUploaded() = isRecordingUploaded

    /**
     * Returns false when a session is already active, nothing is saved, or the JSON is malformed
     * or lacks a key. On success it rebuilds the session and opens the recording screen with the
     * saved path.
     */
    override fun restorePendingSessionIfAny(context: Context): Boolean {
        if (isSessionInProgress)
            return false

        val sessionData = getSessionPref().getString(SESSION_DATA_KEY, null) ?: return false
        try {
            val dataObj = JSONObject(sessionData)

            val sessionObj = dataObj.getJSONObject(SESSION)
            val productObj = sessionObj.getJSONObject(PRODUCT)
            val product = Product(
                    productObj.getString(WORKSPACE_LINK_NAME),
                    productObj.getString(DEPARTMENT_LINK_NAME),
                    productObj.getString(WORKSPACE_KEY),
                    productObj.getString(DEPARTMENT_KEY)
            )
            val quartzSession = QuartzSession(
                    product,
                    sessionObj.getString(RECORDING_IDENTIFIER),
                    sessionObj.getLong(SESSION_START_TIME)
            )
            val url = URL(dataObj.getString(HOST_URL))
            val recPath = dataObj.getString(RECORDING_PATH)
            val isRecUploaded = dataObj.getBoolean(IS_RECORDING_UPLOADED)
            // Passing true skips the save, because this data was just read from the same entry.
            onSessionStartInternal(quartzSession, url, recPath, isRecUploaded, true)
            QuartzUtil.navigateToQuartzActivity(context, recPath)
        } catch (e: JSONException) {
            e.printStackTrace()
            return false
        }
        return true
    }

    /**
     * Fields change on the caller's thread right away. Only the save is deferred to the IO scope.
     */
    private fun onSessionStartInternal(session: QuartzSession, hostUrl: URL, recordingPath: String, isRecordingUploaded: Boolean, forSessionRestoration: Boolean = false) {
        isSessionInProgress = true
        this.session = session
        cachedHostUrl = hostUrl
        this.recordingPath = recordingPath
        this.isRecordingUploaded = isRecordingUploaded

        // A restored session is already persisted, so only new sessions are saved
        if (!forSessionRestoration) {
            coroutineScope.launch {
                val sessionObj = JSONObject()
                val productObj = JSONObject()
                productObj.put(WORKSPACE_LINK_NAME, session.product.workspaceLinkName)
                productObj.put(DEPARTMENT_LINK_NAME, session.product.departmentLinkName)
                productObj.put(WORKSPACE_KEY, session.product.workspaceKey)
                productObj.put(DEPARTMENT_KEY, session.product.departmentKey)
                sessionObj.put(PRODUCT, productObj)
                sessionObj.put(RECORDING_IDENTIFIER, session.recordingIdentifier)
                sessionObj.put(SESSION_START_TIME, session.sessionStartTime)

                val dataObj = JSONObject()
                dataObj.put(SESSION, sessionObj)
                dataObj.put(HOST_URL, hostUrl.toString())
                dataObj.put(RECORDING_PATH, recordingPath)
                dataObj.put(IS_RECORDING_UPLOADED, isRecordingUploaded)
                // Under the same lock as clearSession, a session that has ended is not saved.
                synchronized(this@SessionManagerImpl) {
                    // The identity check skips the write if clearSession ran, or another session
                    // replaced this one, before the coroutine got the lock. Without it, an ended
                    // session could be restored later.
                    if (this@SessionManagerImpl.session === session) {
                        getSessionPrefEditor().putString(SESSION_DATA_KEY, dataObj.toString()).commit()
                    }
                }
            }
        }
    }

    /**
     * Each call builds the URL from the helper's rewrite of the default host and caches it as a
     * side effect.
     */
    private fun getTransformedHostUrl(): URL {
        return URL(helper.transformUrl(DEFAULT_QUARTZ_HOST)).apply {
            cachedHostUrl = this
        }
    }

    /**
     * Shares the lock with the save in onSessionStartInternal. The removal is committed
     * synchronously on the caller's thread.
     */
    @Synchronized
    private fun clearSession() {
        isSessionInProgress = false
        session = null
        cachedHostUrl = null
        recordingPath = null
        recorder = null
        isRecordingUploaded = false
        getSessionPrefEditor().remove(SESSION_DATA_KEY).commit()
        val cacheDir = QuartzUtil.getQuartzCacheDir(context)
        if (cacheDir.exists()) {
            // Deletion runs in the background, so the method can return while the folder still
            // exists.
            coroutineScope.launch {
                deleteFolder(cacheDir)
            }
        }
    }

    private fun getSessionPrefEditor() = getSessionPref().edit()
    private fun getSessionPref() = context.getSharedPreferences(SESSION_PREF, Context.MODE_PRIVATE)

    /**
     * The saved entry under SESSION_DATA_KEY is an object with the session (its product,
     * identifier and start time), host URL, recording path and upload flag. The save and
     * restorePendingSessionIfAny must use the same keys.
     */
    companion object {
        private const val DEFAULT_QUARTZ_HOST = "https://recorder-host.example/"
        private const val SESSION_PREF = "QuartzSessionPref"
        private const val SESSION_DATA_KEY = "SessionData"
        private const val SESSION = "session"
        private const val PRODUCT = "product"

        private const val WORKSPACE_LINK_NAME = "workspaceLinkName"
        private const val DEPARTMENT_LINK_NAME = "departmentLinkName"
        private const val WORKSPACE_KEY = "workspaceKey"
        private const val DEPARTMENT_KEY = "departmentKey"

        private const val RECORDING_IDENTIFIER = "recordingIdentifier"
        private const val SESSION_START_TIME = "sessionStartTime"
        private const val HOST_URL = "hostUrl"
        private const val RECORDING_PATH = "recordingPath"
        private const val IS_RECORDING_UPLOADED = "isRecordingUploaded"
    }
}
