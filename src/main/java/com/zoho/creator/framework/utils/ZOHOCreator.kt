/*
 * Holds the framework's process-wide settings in one object that the rest of the code reads
 * directly. The context serves resources and preferences, the sign-in helper serves URLs and
 * tokens, the build configuration serves the user agent, and the host hooks serve headers and
 * analytics. Set the context and sign-in before any network or storage call, because those calls
 * read them at call time.
 */
package com.zoho.creator.framework.utils

import android.content.Context
import com.zoho.creator.framework.interfaces.BuildConfiguration
import com.zoho.creator.framework.interfaces.MobileInterface
import com.zoho.creator.framework.interfaces.ZCOauthHelper
import com.zoho.creator.framework.interfaces.impl.SDKBuildConfigurationImpl
import com.zoho.creator.framework.repository.WorkSpaceRepository
import com.zoho.creator.framework.repository.ZCAppRepository
import com.zoho.creator.framework.user.ZOHOUser

/** The framework's entry point: the host app sets its context, sign-in, hooks and server here. */
object ZOHOCreator {

    /** Application context; string resources and the local stores are read through it. */
    var applicationContext: Context? = null

    /** Base URL of the REST server every API path is resolved on (e.g. `http://127.0.0.1:<port>`). */
    var baseUrl: String = ""

    /** The sign-in in use; its access token goes with every request. */
    var oauthHelper: ZCOauthHelper? = null

    /**
     * Supplies the user-agent parts until the host replaces it.
     */
    var buildConfiguration: BuildConfiguration = SDKBuildConfigurationImpl()

    /** The host app's hooks. */
    var mobileInterface: MobileInterface? = null

    /**
     * Kept even after sign-out; getCurrentUser hides it while no user is signed in.
     */
    private var currentUser: ZOHOUser? = null

    /**
     * Both repositories are created on first use and then live for the whole process.
     */
    private val apps by lazy { ZCAppRepository() }
    private val workSpaces by lazy { WorkSpaceRepository() }

    /**
     * The JVM name stops this getter from clashing with getResourceString() below, which has the
     * same signature.
     */
    @get:JvmName("resourceStringProperty")
    val resourceString: ResourceString
        get() = ResourceString(applicationContext)

    /**
     * A new ResourceString is made on each call, so it always uses the current context.
     */
    fun getResourceString(): ResourceString = resourceString

    /** The signed-in user, or null when nobody is signed in. */
    fun getCurrentUser(): ZOHOUser? = if (oauthHelper?.isUserSignedIn == true) currentUser else null

    fun setCurrentUser(user: ZOHOUser?) {
        currentUser = user
    }

    /** Whether the current app is a bookings service; null: not known (nothing in this app tells). */
    fun isBookingsService(): Boolean? = null

    fun getZCAppRepository(): ZCAppRepository = apps

    fun getWorkSpaceRepository(): WorkSpaceRepository = workSpaces

    /**
     * Without host hooks, analytics calls do nothing.
     */
    fun addJAnalyticsEvent(eventId: Int) {
        mobileInterface?.addJAnalyticsEvent(eventId)
    }

    fun addJAnalyticsEvent(eventId: Int, properties: Map<String?, String?>) {
        val values = HashMap<String, String>()
        // Null keys are dropped and null values become "": {"a": null, null: "b"} sends {"a": ""}.
        properties.forEach { (key, value) -> if (key != null) values[key] = value ?: "" }
        mobileInterface?.addJAnalyticsEvent(eventId, values)
    }

    fun addJAnalyticsNonFatelException(message: String, throwable: Throwable) {
        mobileInterface?.addJAnalyticsNonFatelException(message, throwable)
    }
}
