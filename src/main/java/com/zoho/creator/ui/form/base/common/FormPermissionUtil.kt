/*
 * Decides whether a file pick may go ahead. It either calls the callback right away or passes it
 * to the fragment's permission request, which keeps the same callback to report the user's answer.
 */
package com.zoho.creator.ui.form.base.common

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.zoho.creator.ui.form.FormFragment
import com.zoho.creator.ui.form.fileUpload.StoragePermissionCallback

object FormPermissionUtil {
    /**
     * Goes on to [callback] at once when storage may be read (always from Android 13, where picked
     * documents need no storage permission), else asks the user through [fragment] first.
     */
    @JvmStatic
    fun checkStoragePermission(activity: AppCompatActivity, fragment: FormFragment, callback: StoragePermissionCallback) {
        // The version test comes first, so checkSelfPermission is never consulted on Android 13
        // and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        ) {
            callback.onPermissionGranted()
        } else {
            fragment.requestStoragePermission(callback)
        }
    }
}
