/*
 * Drives the screen-recording reporter end to end under Robolectric. The path runs from the
 * settings hub row through consent, the audio choice, the server session start and the capture
 * prompt, to the recorder service and the form it opens. Before each test, setUp points the app at
 * the ReporterRoutes server and allows overlay drawing, so every test has that permission unless
 * it turns it off. openReporterFromSettings returns a set-up reporter controller. recordFromHome
 * walks that controller to the recorder's start intent, which the tests then build and start
 * themselves. What the server received is read from ReporterRoutes.lastSession, and comparing by
 * identity tells whether a new session was made.
 */
package com.zoho.quartz.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.welvivan.microonda.AppQuartzClientHelper
import com.welvivan.microonda.idleUntil
import com.welvivan.microonda.openHub
import com.welvivan.microonda.pointAppAtStandInServer
import com.welvivan.microonda.stubs.ReporterRoutes
import com.welvivan.microonda.stubs.StandInDeviceLog
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.quartz.Quartz
import com.zoho.quartz.R
import com.zoho.quartz.core.di.SessionManagerImpl
import com.zoho.quartz.core.model.Product
import com.zoho.quartz.core.model.QuartzClient
import com.zoho.quartz.core.model.QuartzSession
import com.zoho.quartz.extensions.getApplicationName
import com.zoho.quartz.core.network.QuartzApiUtil
import com.zoho.quartz.log.Logcat
import com.zoho.quartz.recorder.QuartzRecorderService
import com.zoho.quartz.recorder.model.ScreenRecorderConfiguration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadow.api.Shadow
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import java.time.Duration
import com.welvivan.microonda.R as AppR

@RunWith(RobolectricTestRunner::class)
class QuartzRecordingTest {

    /**
     * The Robolectric application; its shadow grants or denies permissions and queues the services
     * and activities started from the application context.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Runs before every test, so the reporter's network calls reach ReporterRoutes and a
        // record tap gets past the overlay check. One test turns that check off again.
        pointAppAtStandInServer()
        ShadowSettings.setCanDrawOverlays(true)
    }

    /** The settings hub's "Screen recording" row, as the user taps it; returns the reporter it opens. */
    private fun openReporterFromSettings(): ActivityController<QuartzActivity> {
        // The reporter is built from the exact intent the row fires, so the assert below also
        // proves the row targets QuartzActivity.
        val settings = openHub().get()
        settings.findViewById<View>(AppR.id.setting_screen_recording_layout).performClick()
        val intent = shadowOf(settings).nextStartedActivity
        shadowOf(settings).nextStartedActivityForResult
        assertEquals(QuartzActivity::class.java.name, intent.component?.className)
        // setup() runs create, start, postCreate, resume and visible, so the home fragment's views
        // can be clicked at once.
        return Robolectric.buildActivity(QuartzActivity::class.java, intent).setup()
    }

    /**
     * Whatever fragment the reporter's single container shows; its type tells the home screen from
     * the form.
     */
    private fun QuartzActivity.current() = supportFragmentManager.findFragmentById(R.id.fragment_container)

    /** Consent, record, audio "yes" (the microphone held, or asked for and refused), the session start, and the capture prompt's OK. */
    private fun recordFromHome(controller: ActivityController<QuartzActivity>, micGranted: Boolean = true): Intent {
        val activity = controller.get()
        // Set before any tap, so the microphone state stays fixed for the whole flow.
        if (micGranted) shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        else shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        val recordButton = activity.findViewById<View>(R.id.record_button)
        // Record stays disabled until the consent row is tapped; this assert and the next one pin
        // that order.
        assertFalse(recordButton.isEnabled)
        activity.findViewById<View>(R.id.consent_layout_container).performClick()
        assertTrue(recordButton.isEnabled)
        recordButton.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Choosing yes asks for audio, but the final assert shows that audio is recorded only when
        // the permission is held.
        dialog.findViewById<RadioButton>(R.id.record_audio_consent_yes)!!.isChecked = true
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        if (!micGranted) {
            // Asked through the app's QuartzClientHelper; the system's prompt answers "deny" as it does.
            shadowOf(Looper.getMainLooper()).idle()
            // The permission request arrives as an activity started for result that carries the
            // asked names. It is answered with one PERMISSION_DENIED result for the one name.
            val request = shadowOf(activity).nextStartedActivityForResult.intent
            val asked = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
            assertEquals(listOf(Manifest.permission.RECORD_AUDIO), asked.toList())
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(PackageManager.PERMISSION_DENIED)))
        }
        // The session start finishes off the main thread, so the test waits for the capture prompt
        // to be launched instead of reading it at once.
        idleUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val prompt = shadowOf(activity).nextStartedActivityForResult
        // The prompt covers the reporter, which gets its answer before it resumes.
        controller.pause().stop()
        // An OK answer with empty data is enough for the reporter to go on to the recorder.
        shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, Intent())
        controller.restart().resume()
        // The recorder is started only after the resume, and asynchronously, hence the wait.
        idleUntil { shadowOf(app).peekNextStartedService() != null }
        val service = shadowOf(app).nextStartedService
        @Suppress("DEPRECATION") // audio goes into the recording only with the microphone held
        assertEquals(micGranted, service.getParcelableExtra<ScreenRecorderConfiguration>("RECORDER_CONFIGURATION")!!.isAudioEnabled)
        // Returned unstarted; callers build and start QuartzRecorderService from it when they need
        // it.
        return service
    }

    @Test
    fun screenRecordingRowOpensHomeOrThePendingRecordingsForm() {
        // With no saved session, the row opens the home screen.
        assertTrue(openReporterFromSettings().get().current() is QuartzHomeFragment)

        // A session saved by an earlier run of the app (same store, other instance).
        val recording = File(app.filesDir, "earlier.mp4").apply { writeText("earlier video") }
        // The 5000 ms duration lets the form read the text file as a video.
        registerVideo(recording, 5000)
        val session = QuartzSession(Product("microonda", "support", "w", "d"), "rec-1", 1L)
        // A separate SessionManagerImpl writes the session to shared preferences. Waiting for the
        // SessionData key makes sure the write has landed before the hub reads it.
        SessionManagerImpl(app, AppQuartzClientHelper()).onQuartzSessionStarted(session, recording.path)
        idleUntil { app.getSharedPreferences("QuartzSessionPref", Context.MODE_PRIVATE).contains("SessionData") }

        val settings = openHub().get()
        settings.findViewById<View>(AppR.id.setting_screen_recording_layout).performClick()
        val intent = shadowOf(settings).nextStartedActivity
        // The pending recording travels to the reporter in the "Recording file path" extra.
        assertEquals(recording.path, intent.getStringExtra("Recording file path"))
        // recreate() destroys and rebuilds the activity as a configuration change would, so the
        // form must still hold videoFilePath afterwards.
        val form = Robolectric.buildActivity(QuartzActivity::class.java, intent).setup().recreate().get().current() as QuartzFormFragment
        assertEquals(recording.path, form.videoFilePath)  // also after a rotation
    }

    @Test
    fun recordStartsASessionOnTheServerThenTheRecorderAndCloses() {
        // Kept only for an identity compare: a different object afterwards proves that record made
        // a new session.
        val before = ReporterRoutes.lastSession
        val reporter = openReporterFromSettings()
        val serviceIntent = recordFromHome(reporter)

        val session = ReporterRoutes.lastSession!!
        assertTrue(session !== before)
        assertEquals(QuartzRecorderService::class.java.name, serviceIntent.component?.className)
        // startCommand(0, 1) passes no flags and start id 1. Once the main looper drains, the
        // reporter must be finishing.
        Robolectric.buildService(QuartzRecorderService::class.java, serviceIntent).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(reporter.get().isFinishing)
    }

    @Test
    fun serverFailureShowsTheErrorAndStartsNothing() {
        // A department the server does not know: its keys call fails.
        Quartz.initialize(app, AppQuartzClientHelper(), QuartzClient("microonda", "nowhere"))
        val activity = openReporterFromSettings().get()
        activity.findViewById<View>(R.id.consent_layout_container).performClick()
        activity.findViewById<View>(R.id.record_button).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The keys call fails off the main thread, so the toast is awaited rather than read at
        // once.
        idleUntil { ShadowToast.getLatestToast() != null }
        assertEquals(app.getString(R.string.qz_error_an_error_occurred), ShadowToast.getTextOfLatestToast())

        // No server at all: the network message.
        ZOHOCreator.baseUrl = "http://127.0.0.1:1"
        Quartz.initialize(app, AppQuartzClientHelper(), QuartzClient("microonda", "support"))
        // Cleared so that the wait below cannot be satisfied by the first toast.
        ShadowToast.reset()
        // Consent stays checked from the first attempt, so only record and the audio dialog's OK
        // are tapped again.
        activity.findViewById<View>(R.id.record_button).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { ShadowToast.getLatestToast() != null }
        assertEquals(app.getString(R.string.qz_error_network_error), ShadowToast.getTextOfLatestToast())
        // Both queues being empty shows that a failed session start stops before the capture
        // prompt and the recorder.
        assertNull(shadowOf(activity).nextStartedActivityForResult)  // no capture prompt
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun recorderRunsInTheForegroundWithControlsAndStopOpensTheForm() {
        // Logcat reads the device log through startLogProcess. Pointing it at
        // StandInDeviceLog::start lets a line logged below reach the uploaded console logs.
        Logcat.startLogProcess = StandInDeviceLog::start
        val reporter = openReporterFromSettings()
        val serviceIntent = recordFromHome(reporter)
        val controller = Robolectric.buildService(QuartzRecorderService::class.java, serviceIntent).create().startCommand(0, 1)
        val service = controller.get()
        val notification = shadowOf(service).lastForegroundNotification
        assertNotNull(notification)
        assertEquals(app.getString(R.string.qz_notification_recoding_title), shadowOf(notification).contentTitle)

        // The controls appear only after an initial delay; two seconds of main-looper time pass
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val windowManager = Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(Context.WINDOW_SERVICE))
        val controls = windowManager.views.single { it.findViewById<View>(R.id.stop_button) != null }
        // The timer counts down: after the 2 s idled it reads 04:58, that is 298 s, which matches
        // a start at 05:00.
        assertEquals("04:58", controls.findViewById<TextView>(R.id.time_info_textview).text.toString())

        StandInDeviceLog.log('E', "Checkout", "Payment button does nothing")
        controls.findViewById<View>(R.id.stop_button).performClick()
        // The stop button makes the service stop itself; the destroy below must then release the
        // MediaRecorder.
        assertTrue(shadowOf(service).isStoppedBySelf)
        // Read before destroy so the same recorder's state can be checked once it is released.
        val recorder = service.mediaRecorder!!
        controller.destroy()
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).state)
        // The console logs are uploaded after stop, off the main thread, so the test waits until
        // the session holds them.
        idleUntil { ReporterRoutes.lastSession!!.consoleLogs.isNotEmpty() }
        assertTrue(ReporterRoutes.lastSession!!.consoleLogs.single().toString().contains("Payment button does nothing"))
        // The floating controls must be removed from the window manager when the service is
        // destroyed.
        assertTrue(windowManager.views.none { it === controls })
        // The form is started from the application context, so it is read from the application's
        // shadow and not from an activity.
        val form = shadowOf(app).nextStartedActivity
        assertEquals(QuartzActivity::class.java.name, form.component?.className)
        assertTrue(form.getStringExtra("Recording file path")!!.endsWith(".mp4"))
    }

    @Test
    fun withoutOverlayPermissionRecordSendsTheUserToTheSystemSetting() {
        // Overlay drawing is off for this test only; setUp turns it on again for the others.
        ShadowSettings.setCanDrawOverlays(false)
        val before = ReporterRoutes.lastSession
        val activity = openReporterFromSettings().get()
        activity.findViewById<View>(R.id.consent_layout_container).performClick()
        activity.findViewById<View>(R.id.record_button).performClick()
        val alert = ShadowDialog.getLatestDialog() as AlertDialog
        // The message names the app through getApplicationName, and the dialog offers "not now" as
        // its negative button.
        assertEquals(app.getString(R.string.qz_permission_appear_on_top, app.getApplicationName()), alert.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertEquals(app.getString(R.string.qz_label_not_now), alert.getButton(DialogInterface.BUTTON_NEGATIVE).text.toString())
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertFalse(alert.isShowing)
        val setting = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, setting.action)
        // A "package:" URI opens the overlay setting for this app alone.
        assertEquals("package:" + app.packageName, setting.dataString)
        // Idling lets any pending work run, so the identity check below would catch a late session
        // start.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ReporterRoutes.lastSession === before)  // no audio choice, no session
    }

    @Test
    fun refusedMicrophoneStillStartsTheRecorderWithoutAudio() {
        // The checks live in recordFromHome: the permission request is answered with a denial, and
        // the recorder configuration's isAudioEnabled must be false.
        recordFromHome(openReporterFromSettings(), micGranted = false)
    }

    @Test
    fun recorderStoppedDuringItsInitialDelayShowsNoControls() {
        // The service is destroyed at once; two seconds then pass, longer than the controls'
        // initial delay.
        val controller = Robolectric.buildService(QuartzRecorderService::class.java, recordFromHome(openReporterFromSettings())).create().startCommand(0, 1)
        controller.destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val windowManager = Shadow.extract<ShadowWindowManagerImpl>(controller.get().getSystemService(Context.WINDOW_SERVICE))
        // The delayed showing of the controls must not add a window once the service is gone.
        assertTrue(windowManager.views.none { it.findViewById<View>(R.id.stop_button) != null })
    }

    @Test
    fun sessionStartLeftByItsCallerEndsAsACancellation() {
        var thrown: Throwable? = null
        // The coroutine cancels its own job before the call, so getDepartmentInfo runs in a
        // cancelled context. It must end with CancellationException rather than return a result or
        // fail another way; runCatching only captures it for the check.
        runBlocking { launch { cancel(); thrown = runCatching { QuartzApiUtil.getDepartmentInfo() }.exceptionOrNull() } }
        assertTrue(thrown is CancellationException)
    }
}
