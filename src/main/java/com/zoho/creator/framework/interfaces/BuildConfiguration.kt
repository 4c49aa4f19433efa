/*
 * Contract the host implements so the framework can query build-time values; every member is an
 * argument-free getter.
 */
package com.zoho.creator.framework.interfaces

/** Build-time settings of the host: user-agent parts, agent details and feature switches. */
interface BuildConfiguration {
    fun getUserAgentPrefix(): String

    fun getUserAgentSuffix(): String

    fun getAgentType(): String

    fun getAgentVersion(): String

    fun isCodeSignedApp(): Boolean

    fun getDisableWritingLogs(): Boolean

    fun getRestrictOffline(): Boolean

    fun getRemovePushNotificationOptionInReport(): Boolean
}
