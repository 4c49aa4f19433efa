/*
 * Bundles a parsed result with the reply text it came from and the start time of the call; success
 * is the only way to build one.
 */
package com.zoho.creator.framework.utils

/** A parsed server reply with its raw text and the time the call started (epoch ms). */
class NetworkResponse<T> private constructor(val data: T, val rawResponse: String, val startTime: Long) {
    /**
     * The constructor is private, so instances come only from here.
     */
    companion object {
        fun <T> success(data: T, rawResponse: String, startTime: Long): NetworkResponse<T> =
            NetworkResponse(data, rawResponse, startTime)
    }
}
