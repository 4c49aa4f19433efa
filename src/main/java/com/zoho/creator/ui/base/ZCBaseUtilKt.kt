package com.zoho.creator.ui.base

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View
import androidx.annotation.ColorRes
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import com.zoho.creator.ui.base.common.Resource
import com.zoho.creator.ui.base.common.ResourceStatus
import com.zoho.creator.ui.base.theme.ui.ZCTheme

/** Theme, dark-mode, store and async-state helpers of the base kit (called as `ZCBaseUtilKt.x(...)`). */
object ZCBaseUtilKt {

    @JvmStatic
    fun getAppThemeColorFromContext(context: Context): Int = ZCBaseUtil.getThemeColor(context)

    /** Whether [context] is showing the night configuration. */
    @JvmStatic
    fun isDarkMode(context: Context): Boolean =
        (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES

    /** Whether the app's own dark mode is in force: the night configuration, unless the app forces light mode. */
    @JvmStatic
    fun isDarkModeApplied(context: Context): Boolean =
        AppCompatDelegate.getDefaultNightMode() != AppCompatDelegate.MODE_NIGHT_NO && isDarkMode(context)

    /** Tints [drawable] with [colorRes] in dark mode only. */
    @JvmStatic
    fun applyTintIfDarkMode(context: Context, drawable: Drawable, @ColorRes colorRes: Int) {
        if (isDarkMode(context)) {
            DrawableCompat.setTint(drawable, ContextCompat.getColor(context, colorRes))
        }
    }

    /** The colour of menu icons on the title bar: dark on the light dashboard bar, white otherwise. */
    @JvmStatic
    fun getThemeColorForMenuIcon(activity: Activity): Int =
        if (ZCTheme.isDashboardTheme && !isDarkMode(activity)) {
            ContextCompat.getColor(activity, R.color.zc_dashboard_title_text)
        } else {
            Color.WHITE
        }

    /** Opens this app's store listing, in the store app when there is one, else in a browser. */
    @JvmStatic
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
    @JvmStatic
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
}
