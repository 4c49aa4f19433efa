package com.zoho.creator.framework.model.components

/** A URL an action asks the app to open, and where to open it. */
class ZCOpenUrl(val url: String, val windowType: WindowType = WindowType.NEW_WINDOW, val iframeName: String = "") {

    enum class WindowType { NEW_WINDOW, SAME_WINDOW, IFRAME }
}
