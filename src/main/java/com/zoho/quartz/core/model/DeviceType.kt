/*
 * Kinds of device, each carrying a human-readable label string.
 */
package com.zoho.quartz.core.model

enum class DeviceType(val label: String) {
    PHONE("Phone"),
    TABLET("Tablet"),
    TV("TV")
}
