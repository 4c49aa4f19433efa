package com.zoho.creator.ui.base

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.RippleDrawable
import android.net.Uri
import android.util.TypedValue
import android.view.View
import android.widget.Toast
import androidx.annotation.ColorRes
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import com.zoho.creator.ui.base.common.Resource
import com.zoho.creator.ui.base.common.ResourceStatus
import com.zoho.creator.ui.base.theme.ui.ZCTheme

/** Statics of the base kit: theme colour, sizes, dialogs, ripples and app-type flags. */
object ZCBaseUtil {

    /** File extensions (lower case) that the form treats as images. */
    @JvmField
    val supportedImageFormats: List<String> = listOf("jpg", "jpeg", "png", "gif", "bmp", "webp", "heic", "heif")

    /** Theme colours by the application's theme index (1 = the default blue). */
    private val THEME_COLORS = intArrayOf(
        0xFF1E88E5.toInt(), // 1 blue
        0xFF43A047.toInt(), // 2 green
        0xFFE53935.toInt(), // 3 red
        0xFF8E24AA.toInt(), // 4 purple
        0xFFFB8C00.toInt(), // 5 orange
        0xFF00897B.toInt(), // 6 teal
        0xFF3949AB.toInt(), // 7 indigo
        0xFF546E7A.toInt()  // 8 blue grey
    )

    private var themeColorIndex = 1

    /** The colour for a theme index; an unknown index gives the default (1). */
    @JvmStatic
    fun getThemeColorForIndex(themeColor: Int): Int = THEME_COLORS.getOrElse(themeColor - 1) { THEME_COLORS[0] }

    /** Makes [themeColor] (an application's theme index) the current theme and colours the status bar. */
    @JvmStatic
    fun setTheme(themeColor: Int, activity: Activity) {
        themeColorIndex = themeColor
        ZCTheme.isDashboardTheme = false
        activity.window?.statusBarColor = darken(getThemeColorForIndex(themeColor))
    }

    /** The current theme colour. */
    @JvmStatic
    fun getThemeColor(context: Context?): Int = getThemeColorForIndex(themeColorIndex)

    /**
     * Colours [toolbar] from the current theme and sets its [title]. Type 1 is the plain title bar:
     * theme-coloured with white text, or, under the dashboard theme, the dashboard's plain bar.
     */
    @JvmStatic
    fun setTitleBarFromTheme(activity: Activity, toolbar: Toolbar, type: Int, title: String) {
        val background: Int
        val textColor: Int
        if (ZCTheme.isDashboardTheme) {
            val dark = isDarkMode(activity)
            background = if (dark) ContextCompat.getColor(activity, R.color.zc_dashboard_dark_bar) else Color.WHITE
            textColor = if (dark) Color.WHITE else ContextCompat.getColor(activity, R.color.zc_dashboard_title_text)
        } else {
            background = getThemeColor(activity)
            textColor = Color.WHITE
        }
        toolbar.setBackgroundColor(background)
        toolbar.setTitleTextColor(textColor)
        toolbar.title = title
        activity.title = title
    }

    @JvmStatic
    fun dp2px(dp: Int, context: Context?): Int = dp2px(dp.toFloat(), context)

    @JvmStatic
    fun dp2px(dp: Float, context: Context?): Int = Math.round(dp2pxFloat(dp, context))

    @JvmStatic
    fun dp2pxFloat(dp: Int, context: Context?): Float = dp2pxFloat(dp.toFloat(), context)

    @JvmStatic
    fun dp2pxFloat(dp: Float, context: Context?): Float {
        val metrics = (context?.resources ?: android.content.res.Resources.getSystem()).displayMetrics
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics)
    }

    @JvmStatic
    fun getStatusBarHeight(context: Context): Int = systemDimension(context, "status_bar_height")

    @JvmStatic
    fun getNavigationBarHeight(context: Context): Int = systemDimension(context, "navigation_bar_height")

    private fun systemDimension(context: Context, name: String): Int {
        val id = context.resources.getIdentifier(name, "dimen", "android")
        return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
    }

    /** Shows [message] (titled [title] when not empty) with one OK button. Nothing when there is no live activity. */
    @JvmStatic
    fun showAlertDialogWithOneButton(activity: Activity?, message: String, title: String): AlertDialog? {
        if (activity == null || activity.isFinishing) return null
        val builder = AlertDialog.Builder(activity)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }
        if (title.isNotEmpty()) builder.setTitle(title)
        return builder.show()
    }

    /** Same as [showAlertDialogWithOneButton]. */
    @JvmStatic
    fun showAlertDialog(activity: Activity?, message: String, title: String): AlertDialog? =
        showAlertDialogWithOneButton(activity, message, title)

    /**
     * Shows a dialog with [positiveText] and a Cancel button and returns it already shown, so the
     * caller can take its buttons. Both buttons dismiss it unless the caller replaces the listener.
     */
    @JvmStatic
    fun showAlertDialogWithPositiveAndNegativeButtons(activity: Activity, title: String, message: String, positiveText: String): AlertDialog {
        val builder = AlertDialog.Builder(activity)
            .setMessage(message)
            .setPositiveButton(positiveText) { dialog, _ -> dialog.dismiss() }
            .setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.dismiss() }
        if (title.isNotEmpty()) builder.setTitle(title)
        return builder.show()
    }

    /** A short message at the bottom of the screen. */
    @JvmStatic
    fun showCrouton(context: Context, message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    /** A new ripple over [base] (masked to the view's bounds when [base] is null). */
    @JvmStatic
    fun getRippleDrawable(base: Drawable?): Drawable {
        val rippleColor = ColorStateList.valueOf(0x33000000)
        return RippleDrawable(rippleColor, base, if (base == null) ColorDrawable(Color.WHITE) else null)
    }

    /** Whether this build is a customer-portal app (set by the app's `zc_is_customer_portal_app`). */
    @JvmStatic
    fun isCustomerPortalApp(context: Context): Boolean = context.resources.getBoolean(R.bool.zc_is_customer_portal_app)

    /** Whether this build is a single application's own app (set by `zc_is_individual_mobile_creator_app`). */
    @JvmStatic
    fun isIndividualMobileCreatorApp(context: Context): Boolean =
        context.resources.getBoolean(R.bool.zc_is_individual_mobile_creator_app)

    private fun darken(color: Int): Int {
        val hsv = FloatArray(3)
        Color.colorToHSV(color, hsv)
        hsv[2] *= 0.8f
        return Color.HSVToColor(Color.alpha(color), hsv)
    }
}

// Theme, dark-mode, store and async-state helpers of the base kit.

fun getAppThemeColorFromContext(context: Context): Int = ZCBaseUtil.getThemeColor(context)

/** Whether [context] is showing the night configuration. */
fun isDarkMode(context: Context): Boolean =
    (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES

/** Whether the app's own dark mode is in force: the night configuration, unless the app forces light mode. */
fun isDarkModeApplied(context: Context): Boolean =
    AppCompatDelegate.getDefaultNightMode() != AppCompatDelegate.MODE_NIGHT_NO && isDarkMode(context)

/** Tints [drawable] with [colorRes] in dark mode only. */
fun applyTintIfDarkMode(context: Context, drawable: Drawable, @ColorRes colorRes: Int) {
    if (isDarkMode(context)) {
        DrawableCompat.setTint(drawable, ContextCompat.getColor(context, colorRes))
    }
}

/** The colour of menu icons on the title bar: dark on the light dashboard bar, white otherwise. */
fun getThemeColorForMenuIcon(activity: Activity): Int =
    if (ZCTheme.isDashboardTheme && !isDarkMode(activity)) {
        ContextCompat.getColor(activity, R.color.zc_dashboard_title_text)
    } else {
        Color.WHITE
    }

/** Opens this app's store listing, in the store app when there is one, else in a browser. */
fun openAppInPlayStore(activity: Activity) {
    val packageName = activity.packageName
    try {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
    } catch (e: ActivityNotFoundException) {
        activity.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName"))
        )
    }
}

/**
 * Shows one state of an async call on a screen, as its [Resource.asyncProperties] ask:
 * LOADING shows the progress view (when showLoading) and hides the network-error view;
 * SUCCESS hides both and shows the resource's message as a crouton when asked;
 * ERROR hides the progress view, then shows the message in an alert dialog and/or a crouton,
 * or, when neither is asked, the network-error view. Views are looked up inside [view].
 */
fun doDefaultScreenHandlingForResource(activity: ZCBaseActivity, fragment: Fragment, view: View, resource: Resource<*>) {
    val props = resource.asyncProperties ?: AsyncProperties()
    val progressView = if (props.progressbarId != 0) view.findViewById<View>(props.progressbarId) else null
    val networkErrorView = if (props.networkErrorId != 0) view.findViewById<View>(props.networkErrorId) else null
    when (resource.status) {
        ResourceStatus.LOADING -> {
            if (props.showLoading) progressView?.visibility = View.VISIBLE
            networkErrorView?.visibility = View.GONE
        }
        ResourceStatus.SUCCESS -> {
            progressView?.visibility = View.GONE
            networkErrorView?.visibility = View.GONE
            val message = resource.message
            if (props.showCrouton && !message.isNullOrEmpty() && fragment.isAdded) {
                ZCBaseUtil.showCrouton(activity, message)
            }
        }
        ResourceStatus.ERROR -> {
            progressView?.visibility = View.GONE
            if (!fragment.isAdded) return
            val message = resource.message?.takeIf { it.isNotEmpty() }
                ?: activity.getString(R.string.commonerror_erroroccured)
            if (props.showAlertDialogForErrorOccurredCase) {
                ZCBaseUtil.showAlertDialogWithOneButton(activity, message, "")
            }
            if (props.showCrouton) {
                ZCBaseUtil.showCrouton(activity, message)
            }
            if (!props.showAlertDialogForErrorOccurredCase && !props.showCrouton) {
                networkErrorView?.visibility = View.VISIBLE
            }
        }
    }
}
