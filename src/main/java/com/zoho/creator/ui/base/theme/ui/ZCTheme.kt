package com.zoho.creator.ui.base.theme.ui

import android.content.Context
import com.zoho.creator.ui.base.isDarkMode

/** The theme in force for the current screen: the application's colour theme or the plain dashboard theme. */
object ZCTheme {

    /** Set by `setDashboardTheme()`, cleared by `ZCBaseUtil.setTheme`. */
    @JvmStatic
    var isDashboardTheme: Boolean = false

    /**
     * The menu icon colour as "#AARRGGBB" when the theme fixes one (dark icons on the light
     * dashboard bar); an empty string means "use the title bar's colour".
     */
    @JvmStatic
    fun getMenuIconColor(context: Context): String =
        if (isDashboardTheme && !isDarkMode(context)) "#DE000000" else ""
}
