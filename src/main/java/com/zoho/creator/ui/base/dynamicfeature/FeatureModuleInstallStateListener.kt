/*
 * Receives each progress state of a module's install as a FeatureModuleState.
 */
package com.zoho.creator.ui.base.dynamicfeature

fun interface FeatureModuleInstallStateListener {
    fun onFeatureModuleStateUpdated(module: FeatureModule, state: FeatureModuleState)
}
