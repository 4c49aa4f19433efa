/*
 * Tells callers whether the platform supports app shortcuts.
 */
package com.welvivan.microonda

import android.os.Build

object AppShortcutsUtil {
    /** App shortcuts (ShortcutManager) exist from Android 7.1. */
    @JvmStatic
    fun isNougatAppShortcutFeaturesEnabled(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1
}
