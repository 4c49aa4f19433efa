/*
 * A single-method contract. The returned handler is marked non-null, so Kotlin callers see a
 * non-nullable type.
 */
package com.zoho.quartz.util.permission;

import androidx.annotation.NonNull;

/**
 * A screen that owns a PermissionHandler, so its activity can pass permission results on. Java,
 * because callers use both getPermissionHandler() and the property form.
 */
public interface PermissionHandlerHelper {
    @NonNull
    PermissionHandler getPermissionHandler();
}
