/*
 * Holds settings-screen visibility checks as static helpers, callable from Java through
 * @JvmStatic; the one here depends on sign-in state alone.
 */
package com.welvivan.microonda.utils

import android.content.Context
import com.zoho.creator.framework.utils.ZOHOCreator

object CreatorAppSettingsUtil {
    /** Privacy and security settings belong to an account, so they show only with a signed-in user. */
    @JvmStatic
    fun isPrivacyAndSettingsOptionShouldShown(context: Context): Boolean = ZOHOCreator.getCurrentUser() != null
}
