/*
 * Holds the URL an action opens and the window types it can request.
 */
package com.zoho.creator.framework.model.components

/** A URL an action asks the app to open. */
class ZCOpenUrl(val url: String) {

    enum class WindowType { NEW_WINDOW }
}
