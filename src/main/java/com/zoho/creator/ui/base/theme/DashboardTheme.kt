package com.zoho.creator.ui.base.theme

import android.app.Activity
import android.graphics.Color
import android.view.View
import androidx.core.content.ContextCompat
import com.zoho.creator.ui.base.R
import com.zoho.creator.ui.base.isDarkMode
import com.zoho.creator.ui.base.theme.ui.ZCTheme

/** Applies the plain dashboard theme: a light (or, in dark mode, dark) status bar and title bar. */
fun Activity.setDashboardTheme() {
    ZCTheme.isDashboardTheme = true
    val window = window ?: return
    if (isDarkMode(this)) {
        window.statusBarColor = ContextCompat.getColor(this, R.color.zc_dashboard_dark_bar)
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
    } else {
        window.statusBarColor = Color.WHITE
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    }
}
