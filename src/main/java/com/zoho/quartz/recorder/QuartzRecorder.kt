/*
 * Contract for screen recording. Listeners are registered here, startRecording takes the
 * screen-capture permission result and an audio choice, stopRecording ends the take, and isRunning
 * reports whether one is going.
 */
package com.zoho.quartz.recorder

import android.content.Intent

/** Records the screen into a file of the current session. */
interface QuartzRecorder {

    val isRunning: Boolean

    fun registerRecorderListener(listener: QuartzRecorderListener)

    fun unregisterRecorderListener(listener: QuartzRecorderListener)

    /** [resultCode] and [data] are the screen-capture prompt's result. */
    suspend fun startRecording(resultCode: Int, data: Intent, isAudioEnabled: Boolean)

    fun stopRecording()
}
