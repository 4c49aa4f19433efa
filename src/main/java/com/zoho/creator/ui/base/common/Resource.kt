package com.zoho.creator.ui.base.common

import com.zoho.creator.ui.base.AsyncProperties

/**
 * One state of an asynchronous call as a screen observes it: its [status], the [data] (null until
 * loaded or on error), a user-facing [message] (the error text, or a success text to show) and the
 * [asyncProperties] that tell the screen how to show it.
 */
class Resource<out T>(
    val status: ResourceStatus,
    val data: T?,
    val message: String? = null,
    val asyncProperties: AsyncProperties? = null
) {
    companion object {
        @JvmStatic
        @JvmOverloads
        fun <T> loading(asyncProperties: AsyncProperties? = null, data: T? = null): Resource<T> =
            Resource(ResourceStatus.LOADING, data, null, asyncProperties)

        @JvmStatic
        @JvmOverloads
        fun <T> success(data: T?, asyncProperties: AsyncProperties? = null, message: String? = null): Resource<T> =
            Resource(ResourceStatus.SUCCESS, data, message, asyncProperties)

        @JvmStatic
        @JvmOverloads
        fun <T> error(message: String?, asyncProperties: AsyncProperties? = null, throwable: Throwable? = null, data: T? = null): Resource<T> =
            Resource(ResourceStatus.ERROR, data, message ?: throwable?.message, asyncProperties)
    }
}
