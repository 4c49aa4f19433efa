/*
 * Observes ViewModelEvent wrappers and passes the callback only content that
 * getContentIfNotHandled still yields.
 */
package com.zoho.quartz.extensions

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import com.zoho.quartz.util.ViewModelEvent

fun <T> LiveData<ViewModelEvent<T>>.observerEvent(
    owner: LifecycleOwner,
    onEventUnHandled : (T) -> Unit
)
{
    this.observe(owner) { value ->
        value.getContentIfNotHandled()?.let(onEventUnHandled)
    }
}
