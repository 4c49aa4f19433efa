/*
 * Declares the operations the framework expects its host app to supply, all abstract with no
 * default bodies: phone-number region, dial-code and leading-zero handling, sign-out and browser
 * launch from an AppCompatActivity, SSL-error consent checks, server-version storage by key,
 * analytics events and non-fatal exceptions, and error-report and feedback submission.
 */
package com.zoho.creator.framework.interfaces

import android.content.Context
import android.net.Uri
import androidx.appcompat.app.AppCompatActivity
import com.zoho.creator.framework.api.ServerVersion
import com.zoho.creator.framework.model.components.form.ZCField
import org.json.JSONObject

interface MobileInterface {
    fun getInitialRegionCode(zcField: ZCField): String

    fun getRegionCodeFromNumber(phoneNumber: String): String

    fun getDialCodeFormRegion(regionCode: String): String

    fun signOutFromApp(appCompatActivity: AppCompatActivity)

    /**
     * The nullable return lets an implementation supply no extra header at all.
     */
    fun getCustomRequestHeader(): Pair<String, String>?

    fun isBaihuiLogin(): Boolean

    fun openUrlInBrowser(appCompatActivity: AppCompatActivity, url: String)

    fun isConsentShouldShownToUserForSSLError(context: Context): Boolean

    fun notifyConsentScreenShownToUserForSSLError(context: Context)

    /**
     * The key links this read to the value written by storeServerVersion with the same key.
     */
    fun getServerVersion(key: String): ServerVersion

    fun storeServerVersion(key: String, serverVersion: ServerVersion)

    fun getCoordinates(value: String): String

    fun addJAnalyticsEvent(eventId: Int)

    fun addJAnalyticsEvent(eventId: Int, properties: HashMap<String, String>)

    fun addJAnalyticsNonFatelException(message: String, throwable: Throwable)

    fun addJAnalyticsNonFatalException(message: String, throwable: Throwable, extras: JSONObject)

    fun addNonFatelExceptionOnlyOnceForSSLVersion(sslVersions: Array<String>)

    fun changePreferenceIfSSLVersionUpgraded(upgraded: Boolean)

    fun removePrependedZero(phoneNumber: String, regionCode: String): String

    /**
     * Both submission methods are suspend and return Unit, so they must run in a coroutine and
     * report their outcome only through taskStatusCallback or a thrown exception.
     */
    suspend fun reportError(context: Context, message: String, includeLogs: Boolean, attachments: List<Uri>, taskStatusCallback: TaskStatusCallback)

    suspend fun submitFeedback(context: Context, message: String, includeLogs: Boolean, isAnonymous: Boolean, attachments: List<Uri>, taskStatusCallback: TaskStatusCallback, ifOnlyFetch: ArrayList<Uri>)
}
