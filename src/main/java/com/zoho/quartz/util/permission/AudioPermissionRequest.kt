/*
 * The PermissionRequest for the RECORD_AUDIO permission.
 */
package com.zoho.quartz.util.permission

import android.Manifest

class AudioPermissionRequest : PermissionRequest {
    override val permission: String = Manifest.permission.RECORD_AUDIO
}
