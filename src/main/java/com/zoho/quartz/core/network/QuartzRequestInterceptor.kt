/*
 * Rewrites every outgoing request to target the current session host and adds a User-Agent header.
 * The host is read from SessionManager on each request, so a change applies to the next call. The
 * User-Agent is built once, on first use, and then reused.
 */
package com.zoho.quartz.core.network

import com.zoho.quartz.core.ClientDataRepository
import com.zoho.quartz.core.DeviceMetricsCollector
import com.zoho.quartz.core.SessionManager
import com.zoho.quartz.core.model.DeviceInfo
import com.zoho.quartz.core.model.QuartzClient

import okhttp3.Interceptor
import okhttp3.Response

internal class QuartzRequestInterceptor(
    private val clientDataRepository: ClientDataRepository,
    private val sessionManager: SessionManager,
    private val deviceMetricsCollector: DeviceMetricsCollector
) : Interceptor {

    private val client: QuartzClient
        get() = clientDataRepository.getQuartzClient()

    private val deviceInfo: DeviceInfo by lazy { deviceMetricsCollector.deviceInfo }

    private val userAgent: String by lazy {
        // With link names ws and dep this yields ws(dep).
        val clientInfo = "${client.workspaceLinkName}(${client.departmentLinkName})"
        val deviceData = "Android ${deviceInfo.osVersion}; ${deviceInfo.deviceName} ${deviceInfo.deviceType.label}"

        "Quartz/1.0.0-alpha06 ($deviceData)/$clientInfo"
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        val hostUrl = sessionManager.hostUrl

        // Only the host is swapped; the scheme, port, path and query of the original URL are kept.
        val dynamicUrl = originalRequest.url.newBuilder()
            .host(hostUrl.host)
            .build()

        // addHeader appends, so an existing User-Agent stays alongside this one.
        val newRequest = originalRequest.newBuilder()
            .addHeader("User-Agent", userAgent)
            .url(dynamicUrl)
            .build()

        return chain.proceed(newRequest)
    }
}
