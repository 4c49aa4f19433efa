/*
 * Callbacks for recording state changes, each with the file path, and for failures.
 */
package com.zoho.quartz.recorder

import com.zoho.quartz.recorder.model.RecorderState

interface QuartzRecorderListener {
    fun onRecorderStateUpdated(state: RecorderState, recordingPath: String)
    fun onRecorderFailed()
}
