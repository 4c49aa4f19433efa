package com.zoho.creator.ui.base.dynamicfeature

/** The on-demand feature modules of the app. */
enum class FeatureModule {
    MAP,
    AR
}
