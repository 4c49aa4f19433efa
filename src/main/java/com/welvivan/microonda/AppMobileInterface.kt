/*
 * Answers the framework's questions about phone regions, sign-out, SSL consent, stored server
 * versions, address lookup and analytics, and sends error reports and feedback to
 * StandInFeedbackService. Small settings live in one private SharedPreferences file, opened
 * through prefs() on each call: the SSL consent flag, a server version per key, which SSL version
 * lists were logged, and whether SSL was upgraded. Analytics calls only write to the log under
 * TAG. ZCreatorApplication creates one instance with the application context and installs it as
 * the framework's mobileInterface, where MobileUtil and the feedback submission find it.
 */
package com.welvivan.microonda

import android.content.Context
import android.content.Intent
import android.location.Geocoder
import android.net.Uri
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.zoho.creator.framework.api.ServerVersion
import com.zoho.creator.framework.interfaces.MobileInterface
import com.zoho.creator.framework.interfaces.TaskStatusCallback
import com.zoho.creator.framework.model.components.form.ZCField
import com.welvivan.microonda.stubs.StandInFeedbackService
import com.zoho.creator.framework.utils.ZOHOCreator
import org.json.JSONObject
import java.io.IOException
import java.util.Locale

/** The app's hooks for the framework. Feedback and error reports go to the feedback service. */
class AppMobileInterface(private val appContext: Context) : MobileInterface {

    /**
     * Every preference read and write in this class goes through this one file. Writes use apply,
     * so they are saved in the background, while a read right after already sees the new value in
     * memory.
     */
    private fun prefs() = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Can be empty when the default locale has no country.
     */
    override fun getInitialRegionCode(zcField: ZCField): String = Locale.getDefault().country

    override fun getRegionCodeFromNumber(phoneNumber: String): String {
        // Only outer blanks and a leading plus are removed. "+44…" matches only "44" and gives
        // "GB". "+1…" matches US and CA with equal length; maxByOrNull keeps the first of equals
        // and mapOf keeps insertion order, so the result is "US". No match gives "".
        val digits = phoneNumber.trim().removePrefix("+")
        // The longest dial code that the number starts with wins ("1" vs "971").
        return DIAL_CODES.entries.filter { digits.startsWith(it.value) }.maxByOrNull { it.value.length }?.key ?: ""
    }

    /**
     * Locale.ROOT keeps the upper-casing independent of the device language, so "gb" becomes "GB"
     * and gives "44". A region not in DIAL_CODES gives "".
     */
    override fun getDialCodeFormRegion(regionCode: String): String = DIAL_CODES[regionCode.uppercase(Locale.ROOT)] ?: ""

    /**
     * The user's data is cleared before anything restarts. If the package has no launch intent,
     * nothing is started, but the current task's activities are still finished.
     */
    override fun signOutFromApp(appCompatActivity: AppCompatActivity) {
        (appCompatActivity.application as ZCreatorApplication).signOut()
        // Back to the app's start, in a fresh task.
        appCompatActivity.packageManager.getLaunchIntentForPackage(appCompatActivity.packageName)?.let {
            // CLEAR_TASK drops the old task, so Back cannot return to signed-in screens; it only
            // takes effect together with NEW_TASK.
            appCompatActivity.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        }
        // Finishes this activity and every activity below it in the same task.
        appCompatActivity.finishAffinity()
    }

    /**
     * No extra header is added to the framework's requests.
     */
    override fun getCustomRequestHeader(): Pair<String, String>? = null

    override fun isBaihuiLogin(): Boolean = false

    override fun openUrlInBrowser(appCompatActivity: AppCompatActivity, url: String) {
        // Opens in whichever app handles ACTION_VIEW for the URL's scheme. If none is installed,
        // startActivity throws ActivityNotFoundException.
        appCompatActivity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    /**
     * True until notifyConsentScreenShownToUserForSSLError has run once. Nothing in this class
     * sets the flag back to false, so the consent shows once per install.
     */
    override fun isConsentShouldShownToUserForSSLError(context: Context): Boolean =
        !prefs().getBoolean(KEY_SSL_CONSENT_SHOWN, false)

    override fun notifyConsentScreenShownToUserForSSLError(context: Context) {
        prefs().edit().putBoolean(KEY_SSL_CONSENT_SHOWN, true).apply()
    }

    /**
     * Each key has its own entry: key "x" reads "server_version_x". A key that was never stored
     * yields a ServerVersion of "".
     */
    override fun getServerVersion(key: String): ServerVersion =
        ServerVersion(prefs().getString(KEY_SERVER_VERSION + key, "") ?: "")

    override fun storeServerVersion(key: String, serverVersion: ServerVersion) {
        prefs().edit().putString(KEY_SERVER_VERSION + key, serverVersion.version).apply()
    }

    /** "latitude,longitude" of an address, or "" when it cannot be found. */
    @Suppress("DEPRECATION")
    override fun getCoordinates(value: String): String = try {
        // Asks for at most one match. A null result, no match, or an IOException from the lookup
        // all give "". The lookup blocks the calling thread.
        Geocoder(appContext).getFromLocationName(value, 1)?.firstOrNull()?.let { "${it.latitude},${it.longitude}" } ?: ""
    } catch (e: IOException) {
        ""
    }

    // Analytics has no service in this build: events are written to the log.
    override fun addJAnalyticsEvent(eventId: Int) {
        Log.i(TAG, "event $eventId")
    }

    override fun addJAnalyticsEvent(eventId: Int, properties: HashMap<String, String>) {
        Log.i(TAG, "event $eventId $properties")
    }

    override fun addJAnalyticsNonFatelException(message: String, throwable: Throwable) {
        Log.w(TAG, message, throwable)
    }

    override fun addJAnalyticsNonFatalException(message: String, throwable: Throwable, extras: JSONObject) {
        Log.w(TAG, "$message $extras", throwable)
    }

    override fun addNonFatelExceptionOnlyOnceForSSLVersion(sslVersions: Array<String>) {
        // The key holds the whole list in order, so each distinct list is logged only once.
        // ["TLSv1.2","TLSv1.3"] uses "ssl_versions_logged_TLSv1.2,TLSv1.3", and the same versions
        // in another order count as a new list.
        val key = KEY_SSL_VERSIONS_LOGGED + sslVersions.joinToString(",")
        if (!prefs().getBoolean(key, false)) {
            Log.w(TAG, "SSL versions: ${sslVersions.joinToString()}")
            prefs().edit().putBoolean(key, true).apply()
        }
    }

    override fun changePreferenceIfSSLVersionUpgraded(upgraded: Boolean) {
        prefs().edit().putBoolean(KEY_SSL_UPGRADED, upgraded).apply()
    }

    /**
     * Strips every leading zero, not just one: "0044123" becomes "44123", and a number made only
     * of zeros becomes "".
     */
    override fun removePrependedZero(phoneNumber: String, regionCode: String): String = phoneNumber.trimStart('0')

    /**
     * Sent as kind "issue" and never anonymous.
     */
    override suspend fun reportError(
        context: Context,
        message: String,
        includeLogs: Boolean,
        attachments: List<Uri>,
        taskStatusCallback: TaskStatusCallback
    ) = StandInFeedbackService.send(context, "issue", message, includeLogs, false, attachments, taskStatusCallback)

    /**
     * Sent as kind "feedback" and carries the sender's anonymity choice.
     */
    override suspend fun submitFeedback(
        context: Context,
        message: String,
        includeLogs: Boolean,
        isAnonymous: Boolean,
        attachments: List<Uri>,
        taskStatusCallback: TaskStatusCallback,
        ifOnlyFetch: ArrayList<Uri>
    ) = StandInFeedbackService.send(context, "feedback", message, includeLogs, isAnonymous, attachments, taskStatusCallback)

    private companion object {
        const val TAG = "Microonda"
        const val PREFS = "app_mobile_interface"
        const val KEY_SSL_CONSENT_SHOWN = "ssl_consent_shown"
        const val KEY_SERVER_VERSION = "server_version_"
        const val KEY_SSL_VERSIONS_LOGGED = "ssl_versions_logged_"
        const val KEY_SSL_UPGRADED = "ssl_version_upgraded"
        // Maps a region code to its dial code, without the plus. getRegionCodeFromNumber reads it
        // from value to key, and getDialCodeFormRegion from key to value.
        val DIAL_CODES = mapOf(
            "US" to "1", "CA" to "1", "GB" to "44", "IN" to "91", "DE" to "49", "FR" to "33", "ES" to "34",
            "IT" to "39", "NL" to "31", "BR" to "55", "MX" to "52", "JP" to "81", "CN" to "86", "AU" to "61",
            "RU" to "7", "ZA" to "27", "AE" to "971", "SG" to "65"
        )
    }
}
