/*
 * Stores raw app-list replies as strings in a private preferences file, one key per workspace.
 * Every method needs the application context and throws a ZCException without it.
 */
package com.zoho.creator.framework.repository

import android.content.Context
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.utils.ZOHOCreator

/** The user's app list as last fetched, cached on the device per workspace (null: the user's own apps). */
class ZCAppRepository internal constructor() {

    /**
     * Throws rather than returning null, so every public method fails loudly without a context.
     */
    @Throws(ZCException::class)
    private fun prefs() = ZOHOCreator.applicationContext?.getSharedPreferences("zc_app_list", Context.MODE_PRIVATE)
        ?: throw ZCException(ZOHOCreator.getResourceString().getString("an_error_has_occured"), 1, "Framework has no application context")

    /** Keeps the raw app-list reply of [workspaceId]. */
    @Throws(ZCException::class)
    fun cacheAppList(workspaceId: String?, response: String) {
        // Overwrites any earlier reply kept for the same workspace.
        prefs().edit().putString(key(workspaceId), response).apply()
    }

    /**
     * True only for a stored non-empty string; an empty cached reply counts as no cache.
     */
    @Throws(ZCException::class)
    fun isAppListCacheAvailable(workspaceId: String?): Boolean = !prefs().getString(key(workspaceId), null).isNullOrEmpty()

    /** Forgets every cached app list (the user signed out). */
    @Throws(ZCException::class)
    fun clearAppListCache() {
        // Clears every workspace's entry at once, including the one for a null workspace.
        prefs().edit().clear().apply()
    }

    /**
     * Example: "ws1" gives "app_list_ws1"; null and "" both give "app_list_".
     */
    private fun key(workspaceId: String?) = "app_list_" + (workspaceId ?: "")
}
