package com.welvivan.microonda.feedback

import android.app.Activity
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import com.welvivan.microonda.R
import com.welvivan.microonda.SelectFeedbackApplicationFragment
import com.welvivan.microonda.ZCreatorApplication
import com.welvivan.microonda.idleUntil
import com.welvivan.microonda.openHub
import com.welvivan.microonda.pointAppAtStandInServer
import com.welvivan.microonda.stubs.FeedbackRoutes
import com.welvivan.microonda.stubs.StandInDeviceLog
import com.welvivan.microonda.stubs.WorkspaceRoutes
import com.zoho.creator.framework.utils.ZOHOCreator
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.RandomAccessFile
import java.time.Duration

/** Serves files of the test's folder as the photo picker's content URIs (name and size, as a picker's provider does). */
class PickedImagesProvider : ContentProvider() {
    override fun onCreate() = true
    private fun file(uri: Uri) = File(RuntimeEnvironment.getApplication().filesDir, uri.lastPathSegment!!)
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf<Any>(file(uri).name, file(uri).length())) }
    /**
     * Always opens read-only, whatever mode is requested.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)
    override fun getType(uri: Uri) = "image/png"
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class FeedbackTest {
    private lateinit var activity: FeedbackActivity

    @Before
    fun setUp() {
        pointAppAtStandInServer()
        // Cleared so that each test sees only the reports it sends itself.
        FeedbackRoutes.received.clear()
        // Registers the provider under the authority "picked", which matches the URIs that image()
        // builds.
        Robolectric.setupContentProvider(PickedImagesProvider::class.java, "picked")
        // As the settings hub's Feedback row opens it.
        val hub = openHub().get()
        hub.findViewById<View>(R.id.setting_screen_feedback_layout).performClick()
        val intent = shadowOf(hub).nextStartedActivity
        // The form is built from the very intent the Feedback row started, so it gets the same
        // extras.
        activity = Robolectric.buildActivity(FeedbackActivity::class.java, intent).setup().get()
    }

    private fun image(name: String): Uri {
        // The bytes include the file name, so every file differs and a byte comparison can tell
        // attachments apart.
        File(activity.filesDir, name).writeBytes(byteArrayOf(0x89.toByte()) + "PNG $name".toByteArray())
        return Uri.parse("content://picked/$name")
    }

    private fun pick(vararg uris: Uri) {
        activity.findViewById<View>(R.id.attachment_header_layout).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        // The first URI goes into newRawUri and the rest are added as items, as a multi-select
        // result carries them. Calling this with no URIs fails on uris[0].
        val clip = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        // The result answers the request the attachment row itself started, so the request codes
        // match.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().apply { clipData = clip })
    }

    private fun type(title: String, message: String) {
        activity.findViewById<EditText>(R.id.title_edittext).setText(title)
        activity.findViewById<EditText>(R.id.message_edittext).setText(message)
    }

    /** Taps the row that opens a popup menu, then the menu's item at [position]. */
    private fun choose(layoutId: Int, position: Int) {
        activity.findViewById<View>(layoutId).performClick()
        ShadowLooper.idleMainLooper()
        // Searches depth first for the first ListView in the popup's content.
        fun listIn(view: View): ListView? = view as? ListView
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { listIn(group.getChildAt(it)) } }
        // The idle above lets the popup open, so latestPopupWindow is the menu this tap showed.
        val list = listIn(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView)!!
        // Passing the child view and the adapter's id makes the click look like a real tap on that
        // row.
        list.performItemClick(list.getChildAt(position), position, list.adapter.getItemId(position))
        ShadowLooper.idleMainLooper()
    }

    private fun send() = shadowOf(activity).clickMenuItem(R.id.action_done)
    private fun attachments() = activity.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.attachments_recyclerview).adapter!!.itemCount
    /**
     * Reads the message of the newest AlertDialog, and throws if no alert has been shown yet.
     */
    private fun alertText() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()

    @Test
    fun reportWithCriticalityAndTwoImagesReachesServer() {
        type("App crashes", "It closes when I open a report")
        // Item 3 of the criticality menu is expected to be the emergency level, and the label
        // check below ties that position to it.
        choose(R.id.criticality_layout, 3)
        assertEquals(activity.getString(R.string.feedback_label_criticality_emergency), activity.findViewById<TextView>(R.id.criticality_textview).text)
        val first = image("first.png")
        val second = image("second.png")
        pick(first, second)
        assertEquals(2, attachments())
        // Writes a known error line into StandInDeviceLog for the report's logs to contain; the
        // next tap turns log inclusion on.
        StandInDeviceLog.log('E', "Reports", "Report screen crashed")
        activity.findViewById<View>(R.id.include_errorlog_layout).performClick()
        send()
        // Waits for both conditions because either can finish first: the server holding the
        // report, and the form reporting success.
        idleUntil { FeedbackRoutes.received.isNotEmpty() && viewModel().getSubmitStatus().value == 2 }

        val report = FeedbackRoutes.received.single()
        assertEquals("issue", report.type)
        assertEquals("stand-in-user-1", report.userId)
        // Title, criticality name and message are all folded into the single message text.
        listOf("App crashes", "EMERGENCY", "It closes when I open a report").forEach { assertTrue(it, report.message.contains(it)) }
        assertEquals(listOf("first.png", "second.png"), report.attachments.map { it.fileName })
        // Comparing bytes checks that the second attachment arrives unchanged and in pick order.
        assertArrayEquals(File(activity.filesDir, "second.png").readBytes(), report.attachments[1].bytes)
        assertTrue(report.includeLogs)
        assertTrue(report.logs!!.contains("E Reports: Report screen crashed"))
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(activity.getString(R.string.feedback_issuereportedmessage), dialog.findViewById<TextView>(R.id.message_textview).text)
        // After the success dialog, the activity must finish within two seconds of simulated time.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun anonymousFeedbackReachesServerWithoutSender() {
        // Tab 1 is the one whose reports arrive with type "feedback" rather than "issue".
        activity.findViewById<TabLayout>(R.id.feedback_type_layout).run { selectTab(getTabAt(1)) }
        activity.findViewById<View>(R.id.include_errorlog_layout).performClick() // logs on, then hidden by anonymous
        // Item 0 of the sender menu is the anonymous choice, which the label check confirms.
        choose(R.id.feedback_email_select_layout, 0)
        assertEquals(activity.getString(R.string.feedback_label_anonymous), activity.findViewById<TextView>(R.id.sender_textview).text)
        type("Nice app", "Dark mode please")
        send()
        idleUntil { viewModel().getSubmitStatus().value == 2 }

        val feedback = FeedbackRoutes.received.single()
        assertEquals("feedback", feedback.type)
        assertTrue(feedback.anonymous)
        assertFalse(feedback.includeLogs)
        assertNull(feedback.logs)
        assertNull(feedback.userId)
        // An anonymous message must not contain the signed-in user's address.
        assertFalse(feedback.message.contains("sam.rivera@example.com"))
        assertTrue(feedback.message.contains("Dark mode please"))
    }

    @Test
    fun blankTitleOrMessageShowsItsAlertAndSendsNothing() {
        // Each case pairs a title and message with the alert expected; whitespace alone counts as
        // blank.
        val cases = listOf(
            ("  " to "msg") to R.string.form_buttonclick_message_enteravalidtitle,
            ("title" to "") to R.string.form_buttonclick_message_enteravalidmessage,
            ("" to " ") to R.string.form_buttonclick_message_enteravalidtitleandmessage
        )
        // The same activity is reused for every case, and a status still at 0 after each case
        // shows that nothing started sending.
        for ((fields, alert) in cases) {
            type(fields.first, fields.second)
            send()
            ShadowLooper.idleMainLooper()
            assertEquals(activity.getString(alert), alertText())
            assertEquals(0, viewModel().getSubmitStatus().value)
        }
        assertTrue(FeedbackRoutes.received.isEmpty())
    }

    @Test
    fun pickerRefusesOversizeFileAndSixthImage() {
        val big = File(activity.filesDir, "big.png")
        // setLength makes the file one byte over 10 MiB without writing any content, and the
        // provider reports that length as the size.
        RandomAccessFile(big, "rw").use { it.setLength(10L * 1024 * 1024 + 1) }
        pick(Uri.parse("content://picked/big.png"), image("ok.png"))
        // Both picks arrive in one result: the oversize file is dropped with a toast naming the
        // limit of 10, and ok.png is kept.
        assertEquals(activity.getString(R.string.feedback_label_attachments_filesizeerror, 10), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(Uri.parse("content://picked/ok.png")), viewModel().getAttachments().value)

        // Five more are picked on top of ok.png, but the limit is 5, so only a.png to d.png fit.
        // e.png is refused, and the full list disables the attachment row.
        pick(image("a.png"), image("b.png"), image("c.png"), image("d.png"), image("e.png"))
        assertEquals(activity.getString(R.string.feedback_label_attachments_filecounterror, 5), ShadowToast.getTextOfLatestToast())
        assertEquals(5, attachments())
        assertFalse(viewModel().getAttachments().value!!.contains(Uri.parse("content://picked/e.png")))
        assertFalse(activity.findViewById<View>(R.id.attachment_header_layout).isEnabled)
    }

    @Test
    fun serverFailureShowsFailureAlertAndFormStays() {
        ZOHOCreator.baseUrl += "/gone" // the server answers 404 for every path there
        type("Broken", "Nothing loads")
        send()
        // Waits for a failure alert that is actually showing and for the status to return to 0.
        idleUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true && viewModel().getSubmitStatus().value == 0 }
        assertEquals(activity.getString(R.string.feedback_label_submitfailed), alertText())
        assertTrue(FeedbackRoutes.received.isEmpty())
        // Idles as long as the success case does, to show that a failed send neither closes the
        // form nor clears the typed title.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertFalse(activity.isFinishing)
        assertEquals("Broken", activity.findViewById<EditText>(R.id.title_edittext).text.toString())
    }

    @Test
    fun editAccessAfterConsentSendsTheApplicationPickedFromTheServerList() {
        activity.findViewById<View>(R.id.edit_access_switch_layout).performClick()
        assertEquals(activity.getString(R.string.feedback_editaccess_consent), alertText())
        // Accepting the consent dialog puts the application chooser fragment into the container.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        val chooser = activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as SelectFeedbackApplicationFragment
        val list = chooser.requireView() as ListView
        idleUntil { list.adapter != null }
        // The chooser lists every application of every workspace, flattened in the server's order.
        val served = WorkspaceRoutes.workspacesOf("stand-in-user-1").flatMap { ws -> ws.applications.map { it.name } }
        assertEquals(served, (0 until list.adapter.count).map { list.adapter.getItem(it) })
        val pick = served.indexOf("Help Desk")
        list.performItemClick(list.getChildAt(pick), pick, list.adapter.getItemId(pick))
        ShadowLooper.idleMainLooper()

        // After the pick, the form fragment is back in the container and shows the chosen
        // application's name.
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragment_container) is FeedbackFragment)
        assertEquals("Help Desk", activity.findViewById<TextView>(R.id.app_selection_textview).text)
        type("Form breaks", "See my app")
        send()
        idleUntil { viewModel().getSubmitStatus().value == 2 }
        // The message names the picked application, followed by a second value in parentheses.
        assertTrue(FeedbackRoutes.received.single().message.contains("Edit access: Help Desk (help_desk)"))
        assertNull(FeedbackRoutes.received.single().logs)  // the switch was left off
    }

    @Test
    fun signedOutFormChecksTheEmailAndSendsIt() {
        (activity.application as ZCreatorApplication).signOut()
        activity = Robolectric.buildActivity(FeedbackActivity::class.java, activity.intent).setup().get()
        val email = activity.findViewById<EditText>(R.id.email_edittext)
        assertTrue(email.isShown)
        type("Can't sign in", "The sign-in page fails")
        // A value that is not shaped like an email must raise the email alert and send nothing.
        email.setText("not-an-email")
        send()
        ShadowLooper.idleMainLooper()
        assertEquals(activity.getString(R.string.form_buttonclick_message_enteravalidemail), alertText())
        assertEquals(0, viewModel().getSubmitStatus().value)
        email.setText("me@example.org")
        send()
        idleUntil { viewModel().getSubmitStatus().value == 2 }
        assertTrue(FeedbackRoutes.received.single().message.contains("Email: me@example.org"))
    }

    private fun viewModel() = androidx.lifecycle.ViewModelProvider(activity)[FeedbackViewModel::class.java]
}
