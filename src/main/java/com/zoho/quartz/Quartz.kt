/*
 * Public entry point that connects the host app to the issue reporter and opens it. initialize
 * must run first, because it registers the helper, stores client and user data, and sets up
 * QuartzCore. navigateToQuartzActivity checks that setup was done, then prefers resuming a pending
 * session over showing a fresh home screen.
 */
package com.zoho.quartz

import android.app.Activity
import android.content.Context
import com.zoho.quartz.core.ClientDataRepository
import com.zoho.quartz.core.di.QuartzCore
import com.zoho.quartz.core.interfaces.QuartzClientHelper
import com.zoho.quartz.core.model.QuartzClient
import com.zoho.quartz.core.model.UserInfo
import com.zoho.quartz.util.QuartzUtil

/** Entry point of the issue reporter for the host app. */
object Quartz {

    /**
     * Sets the host's helper and client data and builds the reporter's session manager for
     * [context]'s application; call it before opening the reporter (once per process).
     */
    @JvmStatic
    @JvmOverloads
    fun initialize(context: Context, helper: QuartzClientHelper, client: QuartzClient, userInfo: UserInfo? = null) {
        QuartzClientHelper.register(helper)
        ClientDataRepository.setClientData(client, userInfo)
        QuartzCore.init(context, helper)
    }

    /** Opens the reporter: the form of a stored session if one is pending, else the home screen. */
    @JvmStatic
    fun navigateToQuartzActivity(activity: Activity) {
        // check throws IllegalStateException with this message, so a missing initialize fails here
        // rather than later inside sessionManager.
        check(QuartzCore.isInitialized) { "Quartz.initialize has not been called" }
        // The home screen opens, with a null argument, only when no pending session was restored.
        if (!QuartzCore.sessionManager.restorePendingSessionIfAny(activity)) {
            QuartzUtil.navigateToQuartzActivity(activity, null)
        }
    }
}
