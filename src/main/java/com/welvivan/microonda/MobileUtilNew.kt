/*
 * Answers platform-version checks for screen capture and dark mode. It also stores and applies the
 * dark-mode choice in the settings file that ZCreatorApplication also reads.
 */
package com.welvivan.microonda

import android.content.Context
import android.os.Build
import androidx.appcompat.app.AppCompatDelegate

object MobileUtilNew {
    private const val KEY_DARK_MODE = "dark_mode_preference"

    /** Screen capture needs MediaProjection (API 21). */
    @JvmStatic
    fun isQuartzSupported(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP

    /** The system-wide dark theme that "system default" follows exists from Android 10. */
    @JvmStatic
    fun isDarkModeSupported(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    /** Stores the dark-mode choice: 0 follow the system, 1 always dark, 2 never dark. */
    @JvmStatic
    fun storeDarkModePreference(context: Context, value: Int) {
        // The value is stored as given. applyStoredDarkModePreference maps anything other than 1
        // or 2 to following the system.
        prefs(context).edit().putInt(KEY_DARK_MODE, value).apply()
    }

    /** Applies the stored dark-mode choice (follow the system when none is stored). */
    @JvmStatic
    fun applyStoredDarkModePreference(context: Context) {
        // An unknown stored value such as 3 falls back to following the system, the same as 0.
        val mode = when (prefs(context).getInt(KEY_DARK_MODE, 0)) {
            1 -> AppCompatDelegate.MODE_NIGHT_YES
            2 -> AppCompatDelegate.MODE_NIGHT_NO
            else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
        }
        // Sets the process-wide default, so activities created later use it and AppCompat
        // recreates the ones already running.
        AppCompatDelegate.setDefaultNightMode(mode)
    }

    private fun prefs(context: Context) =
        context.getSharedPreferences(ZCreatorApplication.SETTINGS_PREFS, Context.MODE_PRIVATE)
}
