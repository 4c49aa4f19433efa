/*
 * Runs screen recording as a foreground service, starting when it receives an intent that carries
 * a projection grant, a recorder configuration, a notification configuration and a ResultReceiver.
 * It goes foreground first, then builds a MediaProjection, a prepared MediaRecorder and a
 * VirtualDisplay that mirrors the screen onto the recorder's surface, in that order, because the
 * display needs both of the others. After the configured initial delay it starts the recorder,
 * shows a floating overlay with a stop button and countdown, and begins capturing logcat output.
 * Every state change and error goes back through the receiver as a result code plus a Bundle, with
 * the RecorderState ordinal under STATE. Teardown happens in onDestroy, which releases everything
 * and posts COMPLETED.
 */
package com.zoho.quartz.recorder

import android.annotation.SuppressLint
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.graphics.Color
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.MediaRecorder
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.IBinder
import android.os.ResultReceiver
import android.text.format.DateUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.zoho.quartz.R
import com.zoho.quartz.core.di.QuartzCore
import com.zoho.quartz.core.model.ConsoleLog
import com.zoho.quartz.core.network.QuartzApiUtil
import com.zoho.quartz.extensions.getParcelableCompat
import com.zoho.quartz.log.Logcat
import com.zoho.quartz.log.LogcatListener
import com.zoho.quartz.recorder.model.NotificationConfiguration
import com.zoho.quartz.recorder.model.RecorderState
import com.zoho.quartz.recorder.model.ScreenRecorderConfiguration
import com.zoho.quartz.util.OverlayWindow

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class QuartzRecorderService : Service() {

    /**
     * Created in onStarted and dismissed in onCompleted; it stays null if recording never started.
     */
    private var overlayWindow: OverlayWindow? = null
    /**
     * Overwritten on every command, including pause and resume, so the stop button and timer read
     * the latest id when they call stopSelf(startId), and stopSelf only stops the service when it
     * gets the most recent id.
     */
    internal var startId = 0
    private var recorderConfig: ScreenRecorderConfiguration? = null
    /**
     * IO scope used only for log uploads; the SupervisorJob keeps one failed upload from
     * cancelling later ones, and lazy delays creating it until the first upload.
     */
    private val coroutineScope by lazy {
        CoroutineScope(Dispatchers.IO + SupervisorJob())
    }
    private var virtualDisplay: VirtualDisplay? = null
    internal var mediaRecorder: MediaRecorder? = null
    private var mediaProjection: MediaProjection? = null
    private var logcatHelper: Logcat? = null
    /**
     * When true, captured logs are handed to the ResultReceiver instead of being uploaded from
     * this process.
     */
    private var isSeparateProcessFlowEnabled = false
    private var timer: CountDownTimer? = null
    /**
     * Kept so that postResult can find the ResultReceiver; until a start intent arrives, every
     * result is silently dropped.
     */
    private var serviceIntent: Intent? = null
    /**
     * Lets onCompleted cancel a start that is still waiting out its initial delay.
     */
    private var startJob: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null


    /**
     * Pause and resume actions are routed to their handlers, and any other action is treated as a
     * start request. A null intent, which can arrive when the system recreates this START_STICKY
     * service, stops it again.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        this.startId = startId
        intent?.let {
            when (it.action) {
                "PAUSE_RECORDING" -> {
                    pauseRecording()
                }

                "RESUME_RECORDING" -> {
                    resumeRecording()
                }

                else -> {
                    // Stored before startRecording so that errors raised during setup can already
                    // reach the receiver.
                    this.serviceIntent = intent
                    startRecording(intent, startId)
                }
            }
        } ?: stopSelf(startId)
        return START_STICKY

    }


    /**
     * Reads the extras and stops the service without posting anything if the projection data or
     * either configuration is missing. Otherwise each setup step that throws posts RESULT_CANCELED
     * with a message and a stack trace, and returns before the later steps run.
     */
    private fun startRecording(intent: Intent, startId: Int) {
        val resultCode = intent.getIntExtra(MEDIA_PROJECTION_RESULT_CODE, -1)
        val data = intent.getParcelableCompat(MEDIA_PROJECTION_RESULT_DATA, Intent::class.java)
        val recorderConfig = intent.getParcelableCompat(
            RECORDER_CONFIGURATION, ScreenRecorderConfiguration::class.java
        )
        val notificationConfig = intent.getParcelableCompat(
            RECORDER_NOTIFICATION_CONFIGURATION, NotificationConfiguration::class.java
        )
        if (data == null || recorderConfig == null || notificationConfig == null) {
            stopSelf(startId)
            return
        }

        this.recorderConfig = recorderConfig
        // Going foreground before getMediaProjection is needed because newer Android versions only
        // hand out a projection to a service that is already running in the foreground.
        startServiceInternal(notificationConfig)

        try {
            initializeMediaProjection(resultCode, data)
        } catch (e: Exception) {
            val bundle = Bundle().apply {
                putString("ERROR_MESSAGE", "Unable to get media projection")
                putString("ERROR", Log.getStackTraceString(e))
            }
            postResult(Activity.RESULT_CANCELED, bundle)
            return
        }
        try {
            prepareMediaRecorder(recorderConfig)
        } catch (e: Exception) {
            val bundle = Bundle().apply {
                putString("ERROR_MESSAGE", "Unable to initialize media recorder")
                putString("ERROR", Log.getStackTraceString(e))
            }
            postResult(Activity.RESULT_CANCELED, bundle)
            return
        }
        try {
            initializeVirtualDisplay(recorderConfig)
        } catch (e: Exception) {
            val bundle = Bundle().apply {
                putString("ERROR_MESSAGE", "Unable to create virtual display")
                putString("ERROR", Log.getStackTraceString(e))
            }
            postResult(Activity.RESULT_CANCELED, bundle)
            return
        }
        // Posts INITIATED right away, before the initial delay, so the client knows that setup
        // succeeded.
        onPreStart()
        // Runs on Main because onStarted inflates views and creates a CountDownTimer, which
        // both need the main looper. The job is cancelled in onCompleted, so a service stopped
        // during the initial delay starts nothing.
        startJob = CoroutineScope(Dispatchers.Main).launch {
            // A delay of 0 starts the recorder on the next main-thread dispatch.
            delay(recorderConfig.initialDelay)
            try {
                mediaRecorder?.start()
                onStarted(recorderConfig)
            } catch (e: Exception) {
                val bundle = Bundle().apply {
                    putString("ERROR_MESSAGE", "Media recorder busy to start")
                    putString("ERROR", Log.getStackTraceString(e))
                }
                postResult(Activity.RESULT_CANCELED, bundle)
            }
        }
    }

    private fun onPreStart() {
        val bundle = Bundle()
        bundle.putInt(STATE, RecorderState.INITIATED.ordinal)
        postResult(Activity.RESULT_OK, bundle)
    }

    @SuppressLint("InflateParams")
    internal fun onStarted(recorderConfig: ScreenRecorderConfiguration) {
        val inflater = LayoutInflater.from(this)
        val view = inflater.inflate(R.layout.qz_screen_recorder_floating_controls_layout, null)
        val stopButton = view.findViewById<View>(R.id.stop_button)
        val timeInfoTextView = view.findViewById<TextView>(R.id.time_info_textview)
        stopButton.setOnClickListener {
            // Disabling the button makes a second tap during teardown do nothing.
            stopButton.isEnabled = false
            stopSelf(startId)
        }


        val duration = recorderConfig.maxDurationMs
        // Ticks once per second. Each tick posts IN_PROGRESS with the remaining milliseconds and
        // updates the label, and when the countdown finishes it stops the service, which is what
        // caps the recording at maxDurationMs.
        timer = object : CountDownTimer(duration, DateUtils.SECOND_IN_MILLIS) {
            override fun onTick(millisUntilFinished: Long) {
                val bundle = Bundle()
                bundle.putInt(STATE, RecorderState.IN_PROGRESS.ordinal)
                bundle.putLong(REMAINING_TIME, millisUntilFinished)
                postResult(Activity.RESULT_OK, bundle)
                timeInfoTextView.text = getFormattedTime(millisUntilFinished)
            }

            override fun onFinish() {
                stopSelf(startId)
            }
        }
        timer?.start()
        // Shows the full duration at once; for example, 60000 ms is shown as 01:00.
        timeInfoTextView.text = getFormattedTime(duration)

        overlayWindow = OverlayWindow(this, view)
        overlayWindow?.show()
        val bundle = Bundle()
        bundle.putInt(STATE, RecorderState.STARTED.ordinal)
        // STARTED carries the full duration as the remaining time, because no tick has run yet.
        bundle.putLong(REMAINING_TIME, duration)
        postResult(Activity.RESULT_OK, bundle)

        // Captures logs for this app's own package only. Empty batches are skipped, so no result
        // or upload is made for them.
        logcatHelper = Logcat(applicationContext.packageName).apply {
            addEventListener(object : LogcatListener {
                override fun onLogsAvailable(clientLogs: ArrayList<ConsoleLog>) {
                    if (clientLogs.isEmpty()) {
                        return
                    }
                    if (isSeparateProcessFlowEnabled) {
                        val bundle = Bundle()
                        bundle.putParcelableArrayList(CONSOLE_LOGS, clientLogs)
                        postResult(STACK_LOGS_RESULT_CODE, bundle)
                    } else {
                        // Uploads only when a current session exists; batches that arrive with no
                        // session are dropped, and upload failures are only printed.
                        coroutineScope.launch {
                            val session = QuartzCore.sessionManager.getCurrentSession()
                            session?.let {
                                try {
                                    QuartzApiUtil.sendClientLogs(session, clientLogs)
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }

                            }
                        }
                    }
                }
            })
            start(true)
        }
    }

    /**
     * Formats milliseconds as minutes and seconds and drops whole hours. For example, 125000 ms is
     * 125 s, which gives 02:05, and 3725000 ms is 3725 s, where 3725 % 3600 = 125, so it also
     * shows 02:05.
     */
    internal fun getFormattedTime(millis: Long): String {
        val totalSeconds = millis / DateUtils.SECOND_IN_MILLIS
        val minutes = (totalSeconds % 3600) / 60
        val seconds = totalSeconds % 60
        return String.format("%02d:%02d", minutes, seconds)
    }

    /**
     * The setter order follows the MediaRecorder state machine: sources come before the output
     * format, the format before encoders and size, and the output file before prepare. Calling
     * them out of order throws IllegalStateException. Audio is configured only when it is enabled,
     * and it always uses AAC.
     */
    private fun prepareMediaRecorder(metaData: ScreenRecorderConfiguration) {
        val mediaRecorder = createMediaRecorderInstance().apply {
            setVideoSource(MediaRecorder.VideoSource.SURFACE)
            if (metaData.isAudioEnabled) {
                setAudioSource(metaData.audioMetaData.source.sourceId)
            }
            setOutputFormat(metaData.outputFormat.formatId)
            setOrientationHint(metaData.orientationHint)

            setVideoEncoder(metaData.videoMetadata.videoCodec.codecId)
            setVideoSize(
                metaData.videoMetadata.width, metaData.videoMetadata.height
            )
            setVideoEncodingBitRate(metaData.videoMetadata.encodingBitrate)
            setVideoFrameRate(metaData.videoMetadata.frameRate)
            if (metaData.isAudioEnabled) {
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioEncodingBitRate(metaData.audioMetaData.encodingBitrate)
                setAudioSamplingRate(metaData.audioMetaData.samplingRate)
            }
            // For MediaRecorder, a limit of zero means no file size limit.
            setMaxFileSize(0)
            setOutputFile(metaData.filepath)

            setOnErrorListener { _, _, _ ->

            }
            setOnInfoListener { _, _, _ ->

            }
        }

        mediaRecorder.prepare()
        // Stored only after prepare succeeds, so the virtual display never gets the surface of an
        // unprepared recorder.
        this.mediaRecorder = mediaRecorder
    }


    private fun initializeMediaProjection(resultCode: Int, data: Intent) {
        mediaProjection =
            (getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager).getMediaProjection(
                resultCode, data
            )

    }

    /**
     * Uses the video width and height so the mirrored frames match the size the encoder expects.
     * If there is no projection, the display stays null without throwing.
     */
    private fun initializeVirtualDisplay(metaData: ScreenRecorderConfiguration) {
        virtualDisplay = mediaProjection?.createVirtualDisplay(
            VIRTUAL_DISPLAY_NAME,
            metaData.videoMetadata.width,
            metaData.videoMetadata.height,
            metaData.deviceDensity,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
            mediaRecorder?.surface,
            null,
            null
        )
    }

    /**
     * On Android O and later a channel is required before posting; creating a channel that already
     * exists does not add a duplicate. startForeground then shows the notification for as long as
     * the service runs in the foreground.
     */
    private fun startServiceInternal(notificationConfig: NotificationConfiguration) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                NOTIFICATION_CHANNEL_NAME,
                NotificationManager.IMPORTANCE_DEFAULT
            )
            notificationChannel.lightColor = Color.RED
            val notificationManager =
                getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(notificationChannel)
        }

        val notification = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.drawable.qz_screen_record_icon)
            .setContentTitle(notificationConfig.title)
            .setContentText(notificationConfig.description)
            .setColor(
                ContextCompat.getColor(
                    this, R.color.qz_screen_recorder_notification_color
                )
            )
            .setColorized(true)
            .build()

        startForeground(NOTIFICATION_ID, notification)
    }


    private fun pauseRecording() {
    }

    private fun resumeRecording() {
    }

    /**
     * Reads the receiver from the stored start intent on every call. The call does nothing when
     * there is no intent or the intent has no receiver.
     */
    internal fun postResult(code: Int, dataBundle: Bundle) {
        serviceIntent?.getParcelableCompat(RESULT_RECEIVER, ResultReceiver::class.java)
            ?.send(code, dataBundle)
    }

    /**
     * API 31 and later use the Context constructor; older versions only have the no-argument one.
     */
    private fun createMediaRecorderInstance(): MediaRecorder {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            MediaRecorder(this)
        } else {
            MediaRecorder()
        }
    }

    /**
     * Every teardown path, whether the stop button, the countdown finishing or the system, ends up
     * here.
     */
    override fun onDestroy() {
        super.onDestroy()
        onCompleted()
    }

    private fun onCompleted() {
        // A start still waiting for its initial delay is cancelled; recorder, display and
        // projection are released next, then the timer, log capture and overlay, and COMPLETED is
        // posted last.
        startJob?.cancel()
        releaseRecorderResources()
        timer?.cancel()
        logcatHelper?.stop()
        overlayWindow?.dismiss()
        dispatchCompletedState()
    }

    /**
     * Posts COMPLETED even when setup failed earlier, so the client always sees a final state from
     * onDestroy.
     */
    private fun dispatchCompletedState() {
        val bundle = Bundle().apply {
            putInt(STATE, RecorderState.COMPLETED.ordinal)
        }
        postResult(Activity.RESULT_OK, bundle)
    }

    /**
     * Leaves the foreground state with DETACH, which keeps the notification visible. The display
     * is released before the recorder so that nothing is still drawing into the recorder's surface
     * when it is reset, and the projection is stopped last.
     */
    private fun releaseRecorderResources() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(STOP_FOREGROUND_DETACH)
        } else {
            stopForeground(false)
        }

        virtualDisplay?.release()
        virtualDisplay = null

        // The listener is cleared before reset so no error callback arrives during teardown; release
        // then frees the native recorder.
        mediaRecorder?.setOnErrorListener(null)
        mediaRecorder?.reset()
        mediaRecorder?.release()
        mediaRecorder = null

        mediaProjection?.stop()
        mediaProjection = null
    }

    /**
     * Keys for intent extras and result bundles that are shared with the code that starts this
     * service and reads its results.
     */
    companion object {
        internal const val MEDIA_PROJECTION_RESULT_CODE = "MEDIA_PROJECTION_RESULT_CODE"
        internal const val MEDIA_PROJECTION_RESULT_DATA = "MEDIA_PROJECTION_RESULT_DATA"
        internal const val RECORDER_CONFIGURATION = "RECORDER_CONFIGURATION"
        internal const val RECORDER_NOTIFICATION_CONFIGURATION = "RECORDER_NOTIFICATION_CONFIGURATION"
        internal const val RESULT_RECEIVER = "RESULT_RECEIVER"
        internal const val STATE = "STATE"
        private const val REMAINING_TIME = "REMAINING_TIME"
        internal const val CONSOLE_LOGS = "CONSOLE_LOGS"

        // Result code used when console logs are handed back to the client process
        internal const val STACK_LOGS_RESULT_CODE = 75000

        private const val VIRTUAL_DISPLAY_NAME = "ScreenRecorder"
        private const val NOTIFICATION_CHANNEL_ID = "ScreenRecorder"
        private const val NOTIFICATION_CHANNEL_NAME = "ScreenRecorder-Channel"
        private const val NOTIFICATION_ID = 25001
    }

}
