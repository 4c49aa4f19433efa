/*
 * Groups the operating system, its version, device name and type, app version and resolution of a
 * device.
 */
package com.zoho.quartz.core.model

import android.util.Size

data class DeviceInfo(
    val os: String,
    val osVersion: String,
    val deviceName: String,
    val deviceType: DeviceType,
    val appVersion: String,
    val resolution: Size
)
