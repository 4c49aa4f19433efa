/*
 * Callbacks through which a host task reports its progress and its final outcome.
 */
package com.zoho.creator.framework.interfaces

/** Progress and outcome of a long task the host runs (error report, feedback). */
interface TaskStatusCallback {
    fun onProgress(progress: Int)

    fun onSuccess()

    fun onFailure(message: String)
}
