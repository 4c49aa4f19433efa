package com.zoho.quartz.core.interfaces

import androidx.appcompat.app.AppCompatActivity

/**
 * What the host app does for the reporter. The host implements it and hands it to
 * [com.zoho.quartz.Quartz.initialize], which also makes it the [getInstance] one.
 */
interface QuartzClientHelper {

    /** Maps the reporter's default server URL to the one this host uses (data centre, setting). */
    fun transformUrl(url: String): String

    /**
     * Asks the user for [permissions]. The result must reach [listener], either directly or through
     * the activity's onRequestPermissionsResult.
     */
    fun requestPermissions(
        activity: AppCompatActivity,
        permissions: Array<String>,
        listener: PermissionResultListener
    )

    companion object {
        @Volatile
        private var instance: QuartzClientHelper? = null

        @JvmStatic
        fun getInstance(): QuartzClientHelper =
            instance ?: throw IllegalStateException("Quartz.initialize has not been called")

        internal fun register(helper: QuartzClientHelper) {
            instance = helper
        }
    }
}
