/*
 * Receives the outcome of a permission request made through QuartzClientHelper.requestPermissions.
 */
package com.zoho.quartz.core.interfaces

interface PermissionResultListener {
    fun onPermissionGranted()
    fun onPermissionDenied()
}
