package com.zoho.quartz.core.model

import com.zoho.quartz.core.exception.QuartzException

/** State of a background request as seen by the screens. */
sealed class Status<out T> {
    object Loading : Status<Nothing>()
    class Success<T>(val data: T) : Status<T>()
    class Error(val exception: QuartzException) : Status<Nothing>()
}
