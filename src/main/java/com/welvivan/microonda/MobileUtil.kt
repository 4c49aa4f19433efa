/*
 * Gives screens one sign-out entry point that prefers the framework's installed hooks.
 */
package com.welvivan.microonda

import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.ZCBaseActivity

object MobileUtil {
    /**
     * Signs the user out through the app's hooks and closes the app's screens.
     * [isSessionExpired] is false when the user asked for it; the sign-out is the same.
     */
    @JvmStatic
    fun signOut(activity: ZCBaseActivity, isSessionExpired: Boolean) {
        val mobileInterface = ZOHOCreator.mobileInterface
        // Without installed hooks, the app-level sign-out runs directly and the task's activities
        // close, but nothing is relaunched.
        if (mobileInterface != null) {
            mobileInterface.signOutFromApp(activity)
        } else {
            (activity.application as ZCreatorApplication).signOut()
            activity.finishAffinity()
        }
    }
}
