/*
 * The states a Resource can report for one asynchronous call.
 */
package com.zoho.creator.ui.base.common

enum class ResourceStatus {
    LOADING,
    SUCCESS,
    ERROR
}
