/*
 * Lifecycle stages of one screen recording, from initiation to completion.
 */
package com.zoho.quartz.recorder.model

/** Sent by ordinal from the recorder service, so the order is fixed. */
enum class RecorderState {
    INITIATED,
    STARTED,
    IN_PROGRESS,
    COMPLETED
}
