/*
 * Wraps Android platform lookups in Context extensions that use the newer API on recent SDK levels
 * and the deprecated call otherwise. getNetworkSpeed reads the active network's bandwidth
 * estimates in Kbps. getFormattedNetworkSpeed passes each direction through formatSpeed to produce
 * text. getDeviceType classifies the device from the UI mode and the screen layout.
 */
package com.zoho.quartz.extensions

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.os.Build
import android.view.Display
import android.view.WindowManager
import com.zoho.quartz.core.model.DeviceType
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * On API 30+ this reads the Context's own display; older levels ask the window service for its
 * default display.
 */
fun Context.getDisplayCompat(): Display? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        display
    } else {
        @Suppress("DEPRECATION")
        (getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
    }

fun Context.getPackageInfoCompat(flags : Int = 0) : PackageInfo
{
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        return packageManager.getPackageInfo(packageName,PackageManager.PackageInfoFlags.of(flags.toLong()))
    }else{
        @Suppress("DEPRECATION")
        return packageManager.getPackageInfo(packageName,flags)
    }
}

fun Context.isDarkMode(): Boolean {
    // Masks out the night bits of uiMode, so only night-yes counts; night-no and undefined both
    // give false.
    return (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
}

fun Context.getApplicationName(): String {
    return packageManager.getApplicationLabel(applicationInfo).toString()
}

/**
 * Each slot comes back as text such as "1.5 Mbps"; with no usable network both slots read "0
 * Kbps".
 */
fun Context.getFormattedNetworkSpeed(): Pair<String, String> {
    val (downloadSpeed, uploadSpeed) = getNetworkSpeed()
    return Pair(formatSpeed(downloadSpeed), formatSpeed(uploadSpeed))
}

fun Context.getDeviceType(): DeviceType {
    val uiModeManager = getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
    // TV mode is checked first, so a TV is never classed by its screen size.
    return if (uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) {
        DeviceType.TV
    } else {
        val screenSize = resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
        // Large and extra-large layouts count as tablets; small, normal and undefined sizes fall
        // through to phone.
        when (screenSize) {
            Configuration.SCREENLAYOUT_SIZE_LARGE,
            Configuration.SCREENLAYOUT_SIZE_XLARGE -> DeviceType.TABLET
            else -> DeviceType.PHONE
        }
    }
}

@Suppress("DEPRECATION")
fun Context.getNetworkSpeed(): Pair<Int, Int> {
    // Both values stay 0 below API 23 or when the active network yields no capabilities, so zero
    // also stands for unknown.
    var downloadKbps = 0
    var uploadKbps = 0

    val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        val activeNetwork = connectivityManager.activeNetwork
        val caps = connectivityManager.getNetworkCapabilities(activeNetwork)
        caps?.let {
            // These are the system's link bandwidth estimates in Kbps, not measured throughput.
            downloadKbps = it.linkDownstreamBandwidthKbps
            uploadKbps = it.linkUpstreamBandwidthKbps
        }
    }
    return Pair(downloadKbps, uploadKbps)
}


private fun formatSpeed(speedKbps: Int): String {
    // US symbols keep a dot as the decimal separator in any locale; "#.##" keeps at most two
    // decimals and drops trailing zeros.
    val decimalFormat = DecimalFormat("#.##", DecimalFormatSymbols(Locale.US))

    val speedMbps = speedKbps.toFloat() / 1000

    // Any positive speed takes the Mbps branch, e.g. 1500 gives "1.5 Mbps" and 500 gives "0.5
    // Mbps"; only zero or less prints in Kbps.
    return if (speedMbps > 0) {
        "${decimalFormat.format(speedMbps)} Mbps"
    } else {
        "${decimalFormat.format(speedKbps)} Kbps"
    }
}
