package com.zoho.creator.ui.base.dynamicfeature

import android.content.Context
import androidx.appcompat.app.AppCompatActivity

/** Installs on-demand feature modules and makes their code reachable from a context or activity. */
interface FeatureModuleHelper {
    fun isModuleInstalled(module: FeatureModule): Boolean

    fun installFeatureModule(module: FeatureModule, listener: FeatureModuleInstallStateListener?)

    fun installContext(context: Context): Boolean

    fun installActivity(activity: AppCompatActivity): Boolean
}
