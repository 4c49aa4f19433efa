/*
 * Drives the notification preference screen of SettingsActivity under Robolectric, after
 * pointAppAtStandInServer has run. Each test calls open, which refills the per-user flag map from
 * NotificationPreferenceRoutes.flagsOf, launches the activity on the notification screen and waits
 * until the view model holds data or the network error layout shows. The helper methods reach the
 * fragment in fragment_container, its view model and its rows, so they only work after open.
 * Assertions compare the switches on screen, the preference held by the view model and the flag
 * map, which the tests read again to see what a save changed.
 */
package com.welvivan.microonda.settings

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.ViewModelProvider
import com.welvivan.microonda.R
import com.welvivan.microonda.SettingsActivity
import com.welvivan.microonda.idleUntil
import com.welvivan.microonda.pointAppAtStandInServer
import com.welvivan.microonda.settings.viewmodels.NotificationPreferenceViewModel
import com.welvivan.microonda.stubs.NotificationPreferenceRoutes
import com.welvivan.microonda.stubs.StandInSignIn
import com.zoho.creator.framework.model.notification.ZCNotificationCategory
import com.zoho.creator.framework.user.ZOHOUser
import com.zoho.creator.framework.utils.ZOHOCreator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NotificationPreferencesTest {
    /**
     * A getter, so every use looks the map up again for this user id. The last test signs in again
     * with the same id, so its save lands in this map too.
     */
    private val flags get() = NotificationPreferenceRoutes.flagsOf("stand-in-user-1")
    /**
     * Set by open; every helper below reads it, so calling one before open throws.
     */
    private lateinit var activity: SettingsActivity

    @Before
    fun setUp() {
        pointAppAtStandInServer()
    }

    /**
     * Clearing first keeps flags from an earlier test out of the reply. Each pair is a category
     * key and whether it is on, for example "blueprint" to true.
     */
    private fun open(vararg held: Pair<String, Boolean>) {
        flags.clear()
        flags.putAll(held)
        val intent = Intent(RuntimeEnvironment.getApplication(), SettingsActivity::class.java)
            .putExtra(SettingsActivity.LOAD_SCREEN, SettingsActivity.SCREEN_NOTIFICATION_PREFERENCES)
        // setup() takes the activity through create, start and resume, so the fragment and its
        // views exist when get() returns.
        activity = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
        // Waits for either outcome of the fetch, loaded data or the error layout;
        // failedFetchShowsNetworkErrorView depends on the second.
        idleUntil { viewModel().notificationPreferenceLiveData.value?.data != null || view(R.id.networkerrorlayout).isShown }
    }

    private fun fragment() = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)!!
    /**
     * A ViewModelProvider returns one instance per owner and class, so repeated calls here see the
     * same object.
     */
    private fun viewModel() = ViewModelProvider(fragment())[NotificationPreferenceViewModel::class.java]
    private fun view(id: Int): View = fragment().requireView().findViewById(id)
    private fun rows() = view(R.id.notification_preferences_screen_options_parent_layout) as LinearLayout
    private fun row(i: Int) = rows().getChildAt(i)
    private fun switchOf(row: View) = row.findViewById<SwitchCompat>(R.id.settings_screen_option_layout_switch)
    private fun labelOf(row: View) = row.findViewById<android.widget.TextView>(R.id.settings_screen_option_layout_label_textview).text.toString()
    /**
     * The master option is a separate layout outside the rows parent, so rows().childCount counts
     * category rows only.
     */
    private val master get() = view(R.id.notification_preferences_screen_system_notification_option_layout)
    /**
     * Reads the preference the view model currently holds, which is why waits use this and not the
     * switch state.
     */
    private fun held(category: ZCNotificationCategory) = viewModel().requireNotificationPreference().isEnabledForCategory(category)

    @Test
    fun showsServerCategoriesAndSavesRowAndMasterTaps() {
        // Three keys give three rows, labelled in this order, for example "record_mentions" shows
        // the record comments label.
        open("record_mentions" to true, "approval_workflow" to false, "blueprint" to true)
        assertEquals(3, rows().childCount)
        assertEquals(
            listOf(
                R.string.notification_preferences_label_record_comments_notification,
                R.string.notification_preferences_label_approval_notification,
                R.string.notification_preferences_label_blueprint_notification
            ).map(activity::getString),
            (0..2).map { labelOf(row(it)) }
        )
        assertEquals(listOf(true, false, true), (0..2).map { switchOf(row(it)).isChecked })
        // The master switch is shown and checked here even though approval is off.
        assertTrue(master.isShown && switchOf(master).isChecked)
        assertFalse(view(R.id.relativelayout_progressbar).isShown)

        // Clicking the row, not the switch, flips approval from false to true. The wait is on the
        // view model, so the save has finished before the map is checked.
        row(1).performClick()
        idleUntil { held(ZCNotificationCategory.APPROVAL) == true }
        assertEquals(true, flags["approval_workflow"])
        assertTrue(switchOf(row(1)).isChecked)

        // The master is on, so one click turns every category off: all three keys end false,
        // including approval, which was just turned on.
        master.performClick()
        idleUntil { held(ZCNotificationCategory.RECORD_MENTIONS) == false }
        assertEquals(mapOf("record_mentions" to false, "approval_workflow" to false, "blueprint" to false), flags.toMap())
        assertEquals(listOf(false, false, false, false), (0..2).map { switchOf(row(it)).isChecked } + switchOf(master).isChecked)
    }

    @Test
    fun oneCategoryHidesMasterRow() {
        open("blueprint" to false)
        assertEquals(1, rows().childCount)
        assertEquals(activity.getString(R.string.notification_preferences_label_blueprint_notification), labelOf(row(0)))
        // With a single category the master row, its description and its end divider are all gone,
        // not just hidden.
        assertEquals(View.GONE, master.visibility)
        assertEquals(View.GONE, view(R.id.notification_preferences_screen_system_notification_description_textview).visibility)
        assertEquals(View.GONE, view(R.id.notification_preferences_screen_system_notification_option_end_divider).visibility)
    }

    @Test
    fun failedFetchShowsNetworkErrorView() {
        (ZOHOCreator.oauthHelper as StandInSignIn).signOut()
        open("record_mentions" to true)
        assertTrue(view(R.id.networkerrorlayout).isShown)
        assertEquals(0, rows().childCount)
        assertFalse(master.isEnabled)
    }

    @Test
    fun refusedSaveLeavesSwitchAsBeforeAndIsNotResent() {
        open("record_mentions" to true, "approval_workflow" to true, "blueprint" to true)
        (ZOHOCreator.oauthHelper as StandInSignIn).signOut()
        // Signed out, so the save of row 0 is refused. The test waits for the alert dialog and
        // also expects a toast.
        row(0).performClick()
        idleUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        assertNotNull(ShadowToast.getLatestToast())
        // Both the switch and the map still show record_mentions as on.
        assertTrue(switchOf(row(0)).isChecked)
        assertEquals(true, flags["record_mentions"])

        // Signed in again, a save of another row sends only that change.
        (ZOHOCreator.oauthHelper as StandInSignIn).signIn(ZOHOUser("Sam Rivera", listOf("sam.rivera@example.com"), "", "stand-in-user-1"))
        // Row 2 is blueprint. Only it turns false, while record_mentions stays true in both the
        // map and the switch.
        row(2).performClick()
        idleUntil { held(ZCNotificationCategory.BLUE_PRINT_TRANSITION) == false }
        assertEquals(mapOf("record_mentions" to true, "approval_workflow" to true, "blueprint" to false), flags.toMap())
        assertTrue(switchOf(row(0)).isChecked)
    }
}
