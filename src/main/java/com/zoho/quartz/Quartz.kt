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
     * Sets the host's helper and client data; call it before opening the reporter. The session and
     * the server client are built on the first call only (with that call's helper for the server
     * URL); later calls replace the helper used for permissions and the client data.
     */
    @JvmStatic
    @JvmOverloads
    fun initialize(context: Context, helper: QuartzClientHelper, client: QuartzClient, userInfo: UserInfo? = null) {
        QuartzClientHelper.register(helper)
        ClientDataRepository.setClientData(client, userInfo)
        if (!QuartzCore.isInitialized) {
            QuartzCore.init(context, helper)
        }
    }

    /** Opens the reporter: the form of a stored session if one is pending, else the home screen. */
    @JvmStatic
    fun navigateToQuartzActivity(activity: Activity) {
        check(QuartzCore.isInitialized) { "Quartz.initialize has not been called" }
        if (!QuartzCore.sessionManager.restorePendingSessionIfAny(activity)) {
            QuartzUtil.navigateToQuartzActivity(activity, null)
        }
    }
}
