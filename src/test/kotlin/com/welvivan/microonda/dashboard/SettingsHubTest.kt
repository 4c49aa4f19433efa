/*
 * Tests the settings hub: which rows and headers it shows under different sign-in, build, SDK and
 * launch-extra conditions, and what each row starts. It also checks how the dark-mode,
 * default-workspace, sign-out and rate-us choices change stored state. Each test opens a fresh hub
 * through openHub, and tests that need user data first call pointAppAtStandInServer. Static state
 * that a test changes is restored or cleared so later tests start clean: the build configuration,
 * SDK_INT and AppCompat's delegate list.
 */
package com.welvivan.microonda.dashboard

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import com.welvivan.microonda.DashboardOptionsActivity
import com.welvivan.microonda.R
import com.welvivan.microonda.SettingsActivity
import com.welvivan.microonda.ZCreatorApplication
import com.welvivan.microonda.idleUntil
import com.welvivan.microonda.openHub
import com.welvivan.microonda.pointAppAtStandInServer
import com.welvivan.microonda.stubs.StandInSignIn
import com.welvivan.microonda.stubs.WorkspaceRoutes
import com.zoho.creator.framework.interfaces.BuildConfiguration
import com.zoho.creator.framework.interfaces.impl.SDKBuildConfigurationImpl
import com.zoho.creator.framework.user.ZOHOUser
import com.zoho.creator.framework.utils.ZOHOCreator
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import java.net.InetAddress
import java.net.ServerSocket

/** The settings hub, opened as the launcher opens it: SettingsActivity without LOAD_SCREEN. */
@RunWith(RobolectricTestRunner::class)
class SettingsHubTest {
    /**
     * This is read through a getter on every use because Robolectric makes a new application for
     * each test.
     */
    private val app get() = RuntimeEnvironment.getApplication() as ZCreatorApplication

    /**
     * Runs after every test, so an overriding BuildConfiguration, such as the code-signed one
     * below, never carries into the next test.
     */
    @After
    fun restoreBuild() {
        ZOHOCreator.buildConfiguration = SDKBuildConfigurationImpl()
    }

    private fun open(intent: Intent = Intent()) = openHub(intent)

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Checks only the view's own visibility, not its parents', so a row inside a hidden section
     * still counts as shown.
     */
    private fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    /**
     * label and subLabel look for the option layout's two TextViews inside the given row, so they
     * only work on ids of rows built from that layout.
     */
    private fun Activity.label(row: Int) = findViewById<View>(row).findViewById<TextView>(R.id.settings_screen_option_layout_label_textview).text.toString()
    private fun Activity.subLabel(row: Int) = findViewById<View>(row).findViewById<TextView>(R.id.settings_screen_option_layout_sub_label_textview).text.toString()

    @Test
    fun hubShowsSignedInUserAndAllowedRows() {
        pointAppAtStandInServer()
        val hub = open().get()
        assertEquals("Settings", hub.supportActionBar!!.title)
        assertEquals("Sam Rivera", hub.text(R.id.settings_screen_User_Display_Name))
        assertEquals("stand-in-user-1", hub.text(R.id.settings_screen_User_Email))
        val picture = hub.findViewById<ImageView>(R.id.settings_screen_User_Image).drawable
        assertEquals(R.drawable.ic_dummy_profile, shadowOf(picture).createdFromResId)
        // The resource entry name is used as the failure message, so a failing assertion names the
        // row that was hidden.
        listOf(
            R.id.settings_offline_setup_layout, R.id.setting_screen_shortcuts_layout, R.id.setting_screen_app_theme_config_layout,
            R.id.settings_screen_privacy_settings_layout, R.id.settings_screen_notification_preference_layout, R.id.setting_screen_about_layout,
            R.id.setting_screen_feedback_layout, R.id.setting_screen_recording_layout, R.id.setting_screen_signout_layout,
            R.id.settings_screen_default_workspace_layout, R.id.settings_screen_user_info_divider, R.id.setting_screen_rateus_layout
        ).forEach { assertTrue(hub.resources.getResourceEntryName(it), hub.shown(it)) }
        // The start stored the first workspace the server lists as the default.
        assertEquals(WorkspaceRoutes.workspacesOf("stand-in-user-1").first().name, hub.subLabel(R.id.settings_screen_default_workspace_layout))
        assertTrue(hub.shown(R.id.settings_screen_header_general_textview))
    }

    @Test
    fun hubOpensWithoutWorkspaceAndRateUsWhenTheServerIsOutOfReach() {
        // Binding port 0 takes a free loopback port, and use closes the socket at once. The URL
        // therefore points at a port nothing listens on, and every server call fails to connect.
        ZOHOCreator.baseUrl = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { "http://127.0.0.1:${it.localPort}" }
        val hub = open().get()
        // Feedback stays visible when the load fails, while the three rows checked next are
        // hidden.
        assertTrue(hub.shown(R.id.setting_screen_feedback_layout))
        assertFalse(hub.shown(R.id.settings_screen_default_workspace_layout))
        assertFalse(hub.shown(R.id.settings_screen_user_info_divider))
        assertFalse(hub.shown(R.id.setting_screen_rateus_layout))
    }

    @Test
    fun rowsAndHeadersFollowTheHubRules() {
        // A code-signed app hides notification preferences; signed out, privacy goes; dark mode keeps the header.
        ZOHOCreator.buildConfiguration = object : BuildConfiguration by SDKBuildConfigurationImpl() {
            override fun isCodeSignedApp() = true
        }
        app.signOut()
        var hub = open().get()
        assertFalse(hub.shown(R.id.settings_screen_notification_preference_layout))
        assertFalse(hub.shown(R.id.settings_screen_privacy_settings_layout))
        assertTrue(hub.shown(R.id.settings_screen_header_preference_textview))
        // Below Android 10 dark mode is not offered either: the section is empty and its header goes.
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is a static final field, so it is written through reflection; P is API 28. The
        // finally puts the real value back even if opening fails, because a leftover value would
        // change every later test.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
        try {
            hub = open().get()
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        // These checks can run after the restore because the hub decided its row visibility while
        // it was created under API 28.
        assertFalse(hub.shown(R.id.setting_screen_app_theme_config_layout))
        assertFalse(hub.shown(R.id.settings_screen_header_preference_textview))
        // From the profile popup: no user block and no sign out, nor their dividers.
        hub = open(Intent().putExtra("FROM_PROFILE_POPUP", true)).get()
        assertFalse(hub.shown(R.id.settings_screen_User_Info_Parent_Layout))
        assertFalse(hub.shown(R.id.setting_screen_signout_layout))
        assertFalse(hub.shown(R.id.settings_screen_signout_divider))
    }

    @Test
    fun darkModeChoiceSetsStoresAndLabelsTheMode() {
        // AppCompat keeps every activity of earlier tests in a static list, and a night-mode change would
        // recreate them on loopers that are gone: forget them, so only this test's screens follow the mode.
        AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates").apply { isAccessible = true }
            .let { (it.get(null) as MutableCollection<*>).clear() }
        val controller = open()
        val row = R.id.setting_screen_app_theme_config_layout
        assertEquals("System default", controller.get().subLabel(row))
        val prefs = app.getSharedPreferences(ZCreatorApplication.SETTINGS_PREFS, 0)
        // Each triple is a dialog item position, the night mode AppCompat should then use, and the
        // row's label. For example, position 1 must set MODE_NIGHT_YES, store 1 under
        // dark_mode_preference and label the row "Enable always". The loop ends on position 0,
        // which leaves follow-system as the default mode.
        for ((choice, mode, label) in listOf(
            Triple(1, AppCompatDelegate.MODE_NIGHT_YES, "Enable always"),
            Triple(2, AppCompatDelegate.MODE_NIGHT_NO, "Disable"),
            Triple(0, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, "System default")
        )) {
            controller.get().findViewById<View>(row).performClick()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            // This fires the dialog's item listener as a tap would, with no row view, and with the
            // position and id both equal to choice.
            dialog.listView.performItemClick(null, choice, choice.toLong())
            // Idling runs the mode change, and any activity recreation it posts, before the
            // checks.
            shadowOf(android.os.Looper.getMainLooper()).idle()
            assertEquals(mode, AppCompatDelegate.getDefaultNightMode())
            // -1 as the fallback makes a missing key fail the check instead of matching choice 0.
            assertEquals(choice, prefs.getInt("dark_mode_preference", -1))
            assertEquals(label, controller.get().subLabel(row))
        }
    }

    @Test
    fun defaultWorkspaceRoundTrip() {
        pointAppAtStandInServer()
        val hub = open().get()
        val row = R.id.settings_screen_default_workspace_layout
        assertEquals("My Workspace", hub.subLabel(row))
        hub.findViewById<View>(row).performClick()
        // The row starts SettingsActivity for a result, and the LOAD_SCREEN extra selects the
        // workspace screen.
        val request = shadowOf(hub).nextStartedActivityForResult.intent
        assertEquals("settings_default_workspace", request.getStringExtra(SettingsActivity.LOAD_SCREEN))
        // Robolectric only records started intents, so the requested screen is built from that
        // intent here.
        pick(Robolectric.buildActivity(SettingsActivity::class.java, request).setup().get(), "Team Projects")
        // The result carries no data, so the new label has to come from what the picker screen
        // stored.
        shadowOf(hub).receiveResult(request, Activity.RESULT_OK, null)
        assertEquals("Team Projects", hub.subLabel(row))
    }

    /** Picks [name] on the workspace screen, which lists the user's workspaces from the server. */
    private fun pick(screen: SettingsActivity, name: String) {
        // The adapter is only set after the server's workspace list arrives, which is why the wait
        // is needed before reading it.
        val list = screen.findViewById<FrameLayout>(R.id.fragment_container).getChildAt(0) as ListView
        idleUntil { list.adapter != null }
        val names = (0 until list.adapter.count).map { list.adapter.getItem(it) }
        // The listed names must match the server's workspace names, in the server's order.
        assertEquals(WorkspaceRoutes.workspacesOf("stand-in-user-1").map { it.name }, names)
        // indexOf gives -1 for a name that is not listed, so only names the server serves can be
        // picked.
        list.performItemClick(null, names.indexOf(name), 0)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun signOutClearsTheUserAndReturnsToTheStart() {
        pointAppAtStandInServer()
        val hub = open().get()
        // The app-list cache is confirmed as filled first, so the false after sign-out shows that
        // sign-out cleared it.
        assertTrue(ZOHOCreator.getZCAppRepository().isAppListCacheAvailable(null))
        hub.findViewById<View>(R.id.setting_screen_signout_layout).performClick()
        assertFalse(ZOHOCreator.oauthHelper!!.isUserSignedIn)
        assertNull(ZOHOCreator.getCurrentUser())
        assertNull(ZOHOCreator.getWorkSpaceRepository().getDefaultWorkSpace())
        assertFalse(ZOHOCreator.getZCAppRepository().isAppListCacheAvailable(null))
        assertTrue(hub.isFinishing)
        val start = shadowOf(hub).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, start.component!!.className)
        // CLEAR_TASK means the signed-out hub does not stay on the back stack under the new start
        // screen.
        assertTrue(start.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }

    @Test
    fun rateUsOpensTheStoreListing() {
        pointAppAtStandInServer()
        var hub = open().get()
        assertTrue(hub.shown(R.id.setting_screen_rateus_layout))
        hub.findViewById<View>(R.id.setting_screen_rateus_layout).performClick()
        val store = shadowOf(hub).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=com.welvivan.microonda", store.dataString)
        // Users of the partner domain are never asked.
        (ZOHOCreator.oauthHelper as StandInSignIn).signIn(ZOHOUser("Pat Lee", listOf("pat@partner-org.example"), null, "stand-in-user-2"))
        hub = open().get()
        assertFalse(hub.shown(R.id.setting_screen_rateus_layout))
    }

    @Test
    fun rowsOpenTheirScreensTitledWithTheirLabel() {
        val hub = open().get()
        // Three rows reopen SettingsActivity with another screen inside it, and one opens
        // DashboardOptionsActivity. In every case, the new screen's action bar title must equal
        // the row's label.
        mapOf(
            R.id.setting_screen_about_layout to SettingsActivity::class.java,
            R.id.settings_screen_privacy_settings_layout to SettingsActivity::class.java,
            R.id.setting_screen_shortcuts_layout to SettingsActivity::class.java,
            R.id.settings_offline_setup_layout to DashboardOptionsActivity::class.java
        ).forEach { (row, screenClass) ->
            hub.findViewById<View>(row).performClick()
            // nextStartedActivity removes the intent it returns, so each pass sees only the intent
            // its own click started.
            val intent = shadowOf(hub).nextStartedActivity
            assertEquals(screenClass.name, intent.component!!.className)
            val screen = Robolectric.buildActivity(screenClass, intent).setup().get() as AppCompatActivity
            assertEquals(hub.label(row), screen.supportActionBar!!.title)
        }
    }
}
