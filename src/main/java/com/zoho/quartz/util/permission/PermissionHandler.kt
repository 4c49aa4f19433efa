/*
 * Checks whether one permission, taken from a PermissionRequest, is held, and if not asks for it
 * through the shared QuartzClientHelper. The outcome goes to an optional listener. The handler
 * passes itself as the callback, so its onPermissionGranted and onPermissionDenied just forward to
 * the listener. onRequestPermissionsResult reports from raw grant arrays instead.
 */
package com.zoho.quartz.util.permission

import android.content.pm.PackageManager
import android.os.Build
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.zoho.quartz.core.interfaces.PermissionResultListener
import com.zoho.quartz.core.interfaces.QuartzClientHelper

class PermissionHandler(
    private val activity: AppCompatActivity,
    permissionRequest: PermissionRequest,
    private val listener: PermissionResultListener? = null
) : PermissionResultListener {
    private val permission = permissionRequest.permission
    private val requester: QuartzClientHelper by lazy { QuartzClientHelper.getInstance() }

    fun requestPermission() {
        if (hasPermission()) {
            listener?.onPermissionGranted()
        } else {
            requester.requestPermissions(activity, arrayOf(permission), this)
        }
    }

    fun hasPermission(): Boolean {
        // Below API 23 (M), permissions are granted at install time, so the check returns true
        // without calling checkSelfPermission.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(
            activity,
            permission
        ) == PackageManager.PERMISSION_GRANTED
    }

    fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Only the first entry equal to this handler's permission is reported, and the break stops
        // after that one callback; if the permission is absent, the listener hears nothing.
        for (i in permissions.indices) {
            val permission = permissions[i]

            if (permission == this.permission) {
                val granted = grantResults[i] == PackageManager.PERMISSION_GRANTED

                if (granted) {
                    listener?.onPermissionGranted()
                } else {
                    listener?.onPermissionDenied()
                }
                break
            }
        }
    }

    override fun onPermissionGranted() {
        listener?.onPermissionGranted()
    }

    override fun onPermissionDenied() {
        listener?.onPermissionDenied()
    }
}
