package com.zoho.creator.ui.base.dynamicfeature

/** Progress of one feature-module install, in the order a listener receives them. */
sealed class FeatureModuleState {
    class Downloading(val totalBytes: Int, val downloadedBytes: Int) : FeatureModuleState()

    class Installing(val totalBytes: Int, val downloadedBytes: Int) : FeatureModuleState()

    object Installed : FeatureModuleState()

    class InstallError(val error: FeatureModuleInstallError) : FeatureModuleState()
}
