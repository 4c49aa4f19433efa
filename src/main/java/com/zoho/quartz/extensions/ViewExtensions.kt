/*
 * Small View and Context helpers. One looks up the display through WindowManager from any context,
 * one enables a whole view tree, and one plays a confirm haptic, using CONFIRM from API 30 and the
 * virtual-key tap on earlier releases.
 */
package com.zoho.quartz.extensions

import android.content.Context
import android.os.Build
import android.view.Display
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children

/** The display this context's window manager shows on (also for a context without a display of its own). */
@Suppress("DEPRECATION")
val Context.displayCompat: Display?
    get() = (getSystemService(Context.WINDOW_SERVICE) as android.view.WindowManager).defaultDisplay

/** Enables or disables this view and every view inside it. */
fun View.setLayoutEnabled(enabled: Boolean) {
    isEnabled = enabled
    if (this is ViewGroup) {
        // Recurses into nested groups, so changing a container reaches every descendant, not only
        // its direct children.
        children.forEach { it.setLayoutEnabled(enabled) }
    }
}

/** A short confirming vibration for a completed action. */
fun View.performConfirmHapticFeedback(): Boolean =
    performHapticFeedback(
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) HapticFeedbackConstants.CONFIRM
        else HapticFeedbackConstants.VIRTUAL_KEY
    )

@Suppress("UnusedReceiverParameter")
fun Context.performConfirmHapticFeedback(view: View): Boolean = view.performConfirmHapticFeedback()
