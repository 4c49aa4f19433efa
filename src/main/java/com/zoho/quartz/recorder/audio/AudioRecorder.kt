/*
 * Wraps one MediaRecorder at a time: startRecording builds and starts it, and a non-null recorder
 * field marks a take in progress. A take ends either through stopRecording, which the max-duration
 * info event also calls, or through cancel. Both go through finishRecorder, which clears the
 * fields before it stops and releases the recorder. The single listener hears start, finish or
 * failure, and the file of every failed or cancelled take is deleted.
 */
package com.zoho.quartz.recorder.audio

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import com.zoho.quartz.util.QuartzUtil
import java.io.File

/**
 * Records the microphone into an MP4 (AAC) file in the reporter's cache folder, stopping by itself
 * after the given length. Needs the RECORD_AUDIO permission.
 */
class AudioRecorder(private val context: Context) {

    interface Listener {
        fun onAudioRecordStarted(filePath: String)
        fun onAudioRecordFinished(filePath: String)
        fun onAudioRecordFailed()
    }

    /**
     * One listener only; setListener replaces the previous one.
     */
    private var listener: Listener? = null
    private var mediaRecorder: MediaRecorder? = null
    private var currentFile: File? = null
    /**
     * elapsedRealtime is used so getDuration is unaffected by changes to the wall clock.
     */
    private var startTime = 0L

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    fun isRecording(): Boolean = mediaRecorder != null

    /** Time recorded so far, in ms; 0 when not recording. */
    fun getDuration(): Long = if (isRecording()) SystemClock.elapsedRealtime() - startTime else 0L

    fun startRecording(maxDurationMs: Long) {
        // A second start while recording is ignored, and no callback is sent.
        if (isRecording()) return
        val file = File(QuartzUtil.getQuartzCacheDir(context), "Audio_${System.currentTimeMillis()}.mp4")
        // The constructor that takes a context exists from Android 12 (S); older releases use the
        // deprecated no-argument one.
        val recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context)
        else @Suppress("DEPRECATION") MediaRecorder()
        try {
            recorder.apply {
                // MediaRecorder needs this order: source, then output format, then encoder and its
                // settings, then output file, prepare and start.
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioEncodingBitRate(128_000)
                setAudioSamplingRate(44_100)
                // setMaxDuration takes an Int, so longer values are clamped to Int.MAX_VALUE ms
                // before the cast instead of wrapping to a negative.
                setMaxDuration(maxDurationMs.coerceAtMost(Int.MAX_VALUE.toLong()).toInt())
                setOutputFile(file.absolutePath)
                // Reaching the cap finishes the take as a normal stop, so the listener gets
                // onAudioRecordFinished.
                setOnInfoListener { _, what, _ ->
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) stopRecording()
                }
                prepare()
                start()
            }
        } catch (e: Exception) {
            // Any error in setup or start releases the recorder, removes the file and reports
            // failure; the fields stay null, so isRecording remains false.
            e.printStackTrace()
            recorder.release()
            file.delete()
            listener?.onAudioRecordFailed()
            return
        }
        // The fields are set only after a successful start.
        mediaRecorder = recorder
        currentFile = file
        startTime = SystemClock.elapsedRealtime()
        listener?.onAudioRecordStarted(file.absolutePath)
    }

    /** Ends the take and keeps it; a take too short to hold any audio fails. */
    fun stopRecording() {
        // The path is captured here because finishRecorder clears currentFile; with no take in
        // progress nothing happens.
        val file = currentFile ?: return
        // finishRecorder is false when MediaRecorder.stop throws.
        if (finishRecorder()) {
            listener?.onAudioRecordFinished(file.absolutePath)
        } else {
            file.delete()
            listener?.onAudioRecordFailed()
        }
    }

    /**
     * Discards the take in progress, reported as failed. A finished take stays: it is on the
     * timeline by then (the panel's back press cancels too).
     */
    fun cancel() {
        val file = currentFile ?: return
        // The stop result does not matter here, because the file is deleted either way.
        finishRecorder()
        file.delete()
        listener?.onAudioRecordFailed()
    }

    private fun finishRecorder(): Boolean {
        // The fields are cleared before stop, so a re-entrant stop or cancel finds no take and
        // returns early.
        val recorder = mediaRecorder ?: return false
        mediaRecorder = null
        currentFile = null
        val stopped = try {
            recorder.stop()
            true
        } catch (e: RuntimeException) {
            false
        }
        // release runs whether stop succeeded or not, freeing the recorder in both cases.
        recorder.release()
        return stopped
    }
}
