/*
 * Runs logcat filtered to this process's pid and reads its output on a daemon thread, parsing each
 * line into a ConsoleLog. Parsed logs collect in a buffer guarded by its own lock. The buffer is
 * drained through flush by the reader when a batch is full, by a single-thread scheduler on a
 * fixed delay, and by stop. Listeners receive each batch on whichever thread flushed. start does
 * nothing while a process exists.
 */
package com.zoho.quartz.log

import android.os.Process
import android.util.Log
import com.zoho.quartz.core.model.ConsoleLog
import java.io.IOException
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Reads the log of this app's process ([packageName]) through the `logcat` tool and hands the lines
 * to the listeners in batches: every few seconds, when a batch is full, and on [stop].
 */
class Logcat(private val packageName: String) {

    /**
     * Copy-on-write, so listeners can be added while another thread is iterating during a flush.
     */
    private val listeners = CopyOnWriteArrayList<LogcatListener>()
    private val buffer = ArrayList<ConsoleLog>()
    private var process: java.lang.Process? = null
    private var scheduler: ScheduledExecutorService? = null
    private var reader: Thread? = null

    fun addEventListener(listener: LogcatListener) {
        listeners.add(listener)
    }

    /** With [onlyNewLogs], lines written before this call are skipped. */
    fun start(onlyNewLogs: Boolean) {
        if (process != null) return
        val command = mutableListOf("logcat", "-v", "epoch", "--pid=${Process.myPid()}")
        if (onlyNewLogs) {
            // Locale.US keeps the decimal separator a dot whatever the device locale.
            command += listOf("-T", String.format(Locale.US, "%.3f", System.currentTimeMillis() / 1000.0))
        }
        val logProcess = try {
            startLogProcess(command)
        } catch (e: IOException) {
            Log.w(TAG, "Log capture unavailable for $packageName", e)
            return
        }
        process = logProcess
        reader = thread(name = "Logcat-$packageName", isDaemon = true) {
            try {
                logProcess.inputStream.bufferedReader().forEachLine { line ->
                    val log = parse(line) ?: return@forEachLine
                    // Only the add and the size check hold the lock; flush takes the lock itself,
                    // so it is called after the lock is released.
                    val isFull = synchronized(buffer) {
                        buffer.add(log)
                        buffer.size >= MAX_BATCH_SIZE
                    }
                    if (isFull) flush()
                }
            } catch (e: IOException) {
                // The stream closes when the process is destroyed in stop().
            }
        }
        scheduler = Executors.newSingleThreadScheduledExecutor().apply {
            scheduleWithFixedDelay({ flush() }, BATCH_INTERVAL_S, BATCH_INTERVAL_S, TimeUnit.SECONDS)
        }
    }

    fun stop() {
        process?.destroy()
        process = null
        // The reader takes the lines still in the pipe before the last batch is sent.
        reader?.join(READER_DRAIN_MS)
        reader = null
        scheduler?.shutdown()
        scheduler = null
        flush()
    }

    private fun flush() {
        val logs = synchronized(buffer) {
            // Returning here leaves flush and releases the lock; an empty buffer sends no batch.
            if (buffer.isEmpty()) return
            // Listeners get a copy, so the buffer can refill while they run.
            ArrayList(buffer).also { buffer.clear() }
        }
        listeners.forEach { it.onLogsAvailable(logs) }
    }

    companion object {
        /** Starts the device's log tool; where a host has none, a stand-in device log takes its place. */
        @JvmStatic
        var startLogProcess: (List<String>) -> java.lang.Process = { ProcessBuilder(it).redirectErrorStream(true).start() }

        private const val TAG = "QuartzLogcat"
        private const val MAX_BATCH_SIZE = 200
        private const val BATCH_INTERVAL_S = 5L
        private const val READER_DRAIN_MS = 1000L

        /** "1712345678.123  1234  1250 D Tag: message" (logcat -v epoch). */
        private val LINE = Regex("""^\s*(\d+)\.(\d{3})\s+\d+\s+\d+\s+([VDIWEFA])\s+(.*)$""")

        private fun parse(line: String): ConsoleLog? {
            // Lines not in epoch format, such as logcat's buffer divider lines, are dropped.
            val match = LINE.find(line) ?: return null
            val (seconds, millis, level, message) = match.destructured
            // F and A both map to Log.ASSERT, the highest android.util.Log priority.
            val priority = when (level) {
                "V" -> Log.VERBOSE
                "D" -> Log.DEBUG
                "I" -> Log.INFO
                "W" -> Log.WARN
                "E" -> Log.ERROR
                else -> Log.ASSERT
            }
            // Seconds and the three-digit millis part combine into epoch ms: seconds 12 and millis
            // 345 give 12345.
            return ConsoleLog(priority, message.trim(), seconds.toLong() * 1000 + millis.toLong())
        }
    }
}
