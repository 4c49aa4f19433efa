/*
 * Starts QuartzRecorderService as a foreground service, passing the capture result, a computed
 * configuration, the notification text and a ResultReceiver. It then maps what the service sends
 * back into listener calls on the main thread: state ordinals, a cancel that marks the recording
 * failed and stops the service, and batches of console logs that are uploaded for the current
 * session. Per-recording state (path, failure flag, running flag) is reset in startRecording, so
 * only one recording is tracked at a time. A COMPLETED state without an earlier failure ends in
 * QuartzUtil.navigateToQuartzActivity with the file path.
 */
package com.zoho.quartz.recorder

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import androidx.core.content.ContextCompat
import com.zoho.quartz.R
import com.zoho.quartz.core.di.QuartzCore
import com.zoho.quartz.core.model.ConsoleLog
import com.zoho.quartz.core.network.QuartzApiUtil
import com.zoho.quartz.extensions.getApplicationName
import com.zoho.quartz.recorder.QuartzRecorderService.Companion.CONSOLE_LOGS
import com.zoho.quartz.recorder.QuartzRecorderService.Companion.MEDIA_PROJECTION_RESULT_CODE
import com.zoho.quartz.recorder.QuartzRecorderService.Companion.MEDIA_PROJECTION_RESULT_DATA
import com.zoho.quartz.recorder.QuartzRecorderService.Companion.RECORDER_CONFIGURATION
import com.zoho.quartz.recorder.QuartzRecorderService.Companion.RECORDER_NOTIFICATION_CONFIGURATION
import com.zoho.quartz.recorder.QuartzRecorderService.Companion.RESULT_RECEIVER
import com.zoho.quartz.recorder.QuartzRecorderService.Companion.STACK_LOGS_RESULT_CODE
import com.zoho.quartz.recorder.QuartzRecorderService.Companion.STATE
import com.zoho.quartz.recorder.model.NotificationConfiguration
import com.zoho.quartz.recorder.model.RecorderState
import com.zoho.quartz.recorder.model.ScreenRecorderConfiguration
import com.zoho.quartz.util.QuartzUtil
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Runs [QuartzRecorderService] and turns its results into listener calls. When a recording
 * completes, the reporter's form is opened for the file.
 */
class QuartzRecorderImpl(context: Context) : QuartzRecorder {

    /**
     * The application context is kept, so the recorder does not hold an activity alive.
     */
    private val context = context.applicationContext
    /**
     * Copy-on-write, so a listener can unregister inside a callback without disturbing the loop
     * that is calling it.
     */
    private val listeners = CopyOnWriteArrayList<QuartzRecorderListener>()
    /**
     * Set from the configuration before the service starts; state results that arrive while it is
     * null are dropped.
     */
    private var recordingPath: String? = null
    /**
     * Reset at each start. Once set, every state except COMPLETED is ignored.
     */
    private var hasFailed = false

    override var isRunning: Boolean = false
        private set

    /**
     * Bound to the main looper, so every result and every listener call runs on the main thread.
     */
    private val resultReceiver = object : ResultReceiver(Handler(Looper.getMainLooper())) {
        override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
            when (resultCode) {
                // The STATE int is an ordinal into RecorderState; a result with no bundle is
                // ignored.
                Activity.RESULT_OK -> onStateReceived(RecorderState.entries[resultData?.getInt(STATE) ?: return])
                // RESULT_CANCELED from the service counts as a failure of the current recording.
                Activity.RESULT_CANCELED -> onFailure()
                // A custom result code that carries console logs rather than a state.
                STACK_LOGS_RESULT_CODE -> sendLogs(resultData)
            }
        }
    }

    override fun registerRecorderListener(listener: QuartzRecorderListener) {
        // addIfAbsent keeps a listener that registers again from being called twice.
        listeners.addIfAbsent(listener)
    }

    override fun unregisterRecorderListener(listener: QuartzRecorderListener) {
        listeners.remove(listener)
    }

    override suspend fun startRecording(resultCode: Int, data: Intent, isAudioEnabled: Boolean) {
        // Display metrics and the cache folder are read on the IO dispatcher; the caller stays
        // suspended until they are ready.
        val config = withContext(Dispatchers.IO) { createConfiguration(isAudioEnabled) }
        val notification = NotificationConfiguration(
            context.getString(R.string.qz_notification_recoding_title), context.getApplicationName()
        )
        // The state is reset before the service starts, so its first result finds the new path and
        // a cleared failure flag.
        recordingPath = config.filepath
        hasFailed = false
        isRunning = true
        val intent = Intent(context, QuartzRecorderService::class.java)
            .putExtra(MEDIA_PROJECTION_RESULT_CODE, resultCode)
            .putExtra(MEDIA_PROJECTION_RESULT_DATA, data)
            .putExtra(RECORDER_CONFIGURATION, config)
            .putExtra(RECORDER_NOTIFICATION_CONFIGURATION, notification)
            .putExtra(RESULT_RECEIVER, resultReceiver)
        // ContextCompat uses startForegroundService on Android O and later and startService before
        // that; the service gets all its inputs from the extras.
        ContextCompat.startForegroundService(context, intent)
    }

    override fun stopRecording() {
        // This only stops the service. isRunning stays true until a COMPLETED state or a failure
        // comes back through the receiver.
        context.stopService(Intent(context, QuartzRecorderService::class.java))
    }

    private fun onStateReceived(state: RecorderState) {
        val path = recordingPath ?: return
        // After a failure only the completion is taken, so the failed file never reaches the form.
        if (hasFailed && state != RecorderState.COMPLETED) return
        // Only completion clears isRunning; INITIATED, STARTED and IN_PROGRESS leave it true.
        if (state == RecorderState.COMPLETED) isRunning = false
        listeners.forEach { it.onRecorderStateUpdated(state, path) }
        // Listeners hear COMPLETED even after a failure, but the activity opens only for a
        // recording that did not fail.
        if (state == RecorderState.COMPLETED && !hasFailed) {
            QuartzUtil.navigateToQuartzActivity(context, path)
        }
    }

    private fun onFailure() {
        // Repeated cancels are ignored, so listeners get onRecorderFailed once per recording.
        if (hasFailed) return
        hasFailed = true
        isRunning = false
        listeners.forEach { it.onRecorderFailed() }
        // Stopping the service ends the capture that failed.
        stopRecording()
    }

    private fun sendLogs(resultData: Bundle?) {
        // The class loader must be set before the ConsoleLog parcelables can be read from the
        // bundle.
        resultData?.classLoader = ConsoleLog::class.java.classLoader
        @Suppress("DEPRECATION")
        val logs = resultData?.getParcelableArrayList<ConsoleLog>(CONSOLE_LOGS) ?: return
        // With no current session, the logs are dropped.
        val session = QuartzCore.sessionManager.getCurrentSession() ?: return
        // The upload runs on an IO coroutine. A failure is printed and the batch is lost, with no
        // retry.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                QuartzApiUtil.sendClientLogs(session, logs)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /** Screen size scaled so the short side is at most 720 px, in even sizes as the encoder needs. */
    private fun createConfiguration(isAudioEnabled: Boolean): ScreenRecorderConfiguration {
        val metrics = context.resources.displayMetrics
        // For a 1080x2400 screen the short side is 1080, so the scale is 720/1080, about 0.667. A
        // screen whose short side is 720 or less keeps scale 1 and is never enlarged.
        val scale = min(1f, MAX_SHORT_SIDE.toFloat() / min(metrics.widthPixels, metrics.heightPixels))
        // Integer halving then doubling rounds down to an even number: 1080x2400 becomes about
        // 720x1600, and a truncated 1599 would become 1598.
        val width = (metrics.widthPixels * scale).toInt() / 2 * 2
        val height = (metrics.heightPixels * scale).toInt() / 2 * 2
        // A timestamped name, so each recording gets its own file in the cache folder.
        val file = File(QuartzUtil.getQuartzCacheDir(context), "Recording_${System.currentTimeMillis()}.mp4")
        return ScreenRecorderConfiguration(
            filepath = file.absolutePath,
            videoMetadata = ScreenRecorderConfiguration.VideoMetadata(width, height, VIDEO_BITRATE, FRAME_RATE),
            audioMetaData = ScreenRecorderConfiguration.AudioMetaData(),
            // The home screen goes on after a refused microphone: the recording is then made without it.
            isAudioEnabled = isAudioEnabled && ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED,
            deviceDensity = metrics.densityDpi,
            maxDurationMs = MAX_DURATION_MS,
            initialDelay = INITIAL_DELAY_MS
        )
    }

    /**
     * Bitrate 4,000,000 at 30 fps. The cap is 5 × 60 × 1000 = 300,000 ms, five minutes, and
     * recording begins 500 ms after INITIATED.
     */
    private companion object {
        const val MAX_SHORT_SIDE = 720
        const val VIDEO_BITRATE = 4_000_000
        const val FRAME_RATE = 30
        const val MAX_DURATION_MS = 5 * 60 * 1000L
        const val INITIAL_DELAY_MS = 500L
    }
}
