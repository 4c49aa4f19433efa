package com.zoho.quartz.core.exception

/** Why a reporter request failed. */
enum class ErrorCode {
    NETWORK_ERROR,
    UNKNOWN,
    INVALID_DATA,
    RESPONSE_ERROR
}
