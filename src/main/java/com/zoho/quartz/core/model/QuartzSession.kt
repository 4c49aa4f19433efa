package com.zoho.quartz.core.model

/** A recording session started on the server; [sessionStartTime] is epoch ms. */
data class QuartzSession(
    val product: Product,
    val recordingIdentifier: String,
    val sessionStartTime: Long
)
