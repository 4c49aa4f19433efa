package com.zoho.quartz.core

import android.content.Context
import android.os.Build
import android.util.Size
import com.zoho.quartz.core.model.DeviceInfo
import com.zoho.quartz.extensions.getDeviceType
import com.zoho.quartz.extensions.getFormattedNetworkSpeed
import com.zoho.quartz.extensions.getPackageInfoCompat

/** Reads the device and network facts sent with each report. */
class DeviceMetricsCollector(private val context: Context) {

    val deviceInfo: DeviceInfo
        get() {
            val metrics = context.resources.displayMetrics
            return DeviceInfo(
                os = "Android",
                osVersion = Build.VERSION.RELEASE.orEmpty(),
                deviceName = "${Build.MANUFACTURER} ${Build.MODEL}",
                deviceType = context.getDeviceType(),
                appVersion = context.getPackageInfoCompat().versionName.orEmpty(),
                resolution = Size(metrics.widthPixels, metrics.heightPixels)
            )
        }

    /** The system's downstream bandwidth estimate, e.g. "1.5 Mbps". */
    val networkDownloadSpeed: String
        get() = context.getFormattedNetworkSpeed().first
}
