package com.zoho.creator.ui.base.dynamicfeature

/** Why an install failed: [message] for the user, [technicalMessage] for logs, and the cause if any. */
class FeatureModuleInstallError(
    val message: String,
    val technicalMessage: String,
    val throwable: Throwable?
)
