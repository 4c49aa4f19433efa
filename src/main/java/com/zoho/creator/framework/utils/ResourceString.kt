/*
 * Looks up app string resources by name at run time.
 */
package com.zoho.creator.framework.utils

import android.content.Context

/** The app's string resources looked up by name; a name the app does not define is returned as is. */
class ResourceString internal constructor(private val context: Context?) {
    fun getString(name: String): String {
        // Without a context no lookup is possible, so the name itself is returned.
        val context = context ?: return name
        // An id of 0 means the app's package defines no string of that name.
        val id = context.resources.getIdentifier(name, "string", context.packageName)
        return if (id != 0) context.getString(id) else name
    }
}
