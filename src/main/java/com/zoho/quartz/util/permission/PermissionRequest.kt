/*
 * A contract that names one permission string, as AudioPermissionRequest does.
 */
package com.zoho.quartz.util.permission

/** A runtime permission that a [PermissionHandler] asks for. */
interface PermissionRequest {
    val permission: String
}
