package com.zoho.quartz.util

/**
 * Hold the [content]. Also track whether the [content] has already been handled.
 */
class ViewModelEvent<out T>(private val content: T) {

    /**
     * The content is handed out once. This flag is not synchronized, so it is meant for one
     * thread.
     */
    private var hasBeenHandled = false

    /**
     * Returns the content of this instance if the event is not handled yet.
     */
    fun getContentIfNotHandled(): T? {
        // The first call returns content and every later call returns null.
        return when (hasBeenHandled) {
            true -> null
            else -> {
                hasBeenHandled = true
                content
            }
        }
    }

    /**
     * Directly returns the content of this instance.
     */
    fun peekContent(): T = content
}
