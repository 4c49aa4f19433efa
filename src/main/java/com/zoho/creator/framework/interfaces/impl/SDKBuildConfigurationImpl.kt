/*
 * Supplies fixed BuildConfiguration values for the SDK build: user-agent prefix, agent type and
 * version, an empty user-agent suffix, and flags that mark the app as not code-signed, keep log
 * writing on, restrict offline use and remove the push-notification option in reports.
 */
package com.zoho.creator.framework.interfaces.impl

import com.zoho.creator.framework.interfaces.BuildConfiguration

class SDKBuildConfigurationImpl : BuildConfiguration {
    override fun getUserAgentPrefix(): String {
        return "AndroidAPISDK"
    }

    override fun getUserAgentSuffix(): String {
        return ""
    }

    override fun getAgentType(): String {
        return "Android SDK"
    }

    private val authDescription: String
        get() = "ZohoCreator Android"

    override fun getAgentVersion(): String {
        return "347"
    }

    override fun isCodeSignedApp(): Boolean {
        return false
    }

    override fun getDisableWritingLogs(): Boolean {
        return false
    }

    override fun getRestrictOffline(): Boolean {
        return true
    }

    override fun getRemovePushNotificationOptionInReport(): Boolean {
        return true
    }
}
