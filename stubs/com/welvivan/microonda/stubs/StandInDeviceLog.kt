// STAND-IN for the device's log tool (`logcat`), which a host without Android lacks: a process whose
// output is the lines written here, in logcat's "-v epoch" format. Set it with
// `Logcat.startLogProcess = StandInDeviceLog::start`; the feedback service's stand-in reads it too.
package com.welvivan.microonda.stubs

import java.io.ByteArrayInputStream
import java.io.InputStream
import java.io.OutputStream
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

object StandInDeviceLog {
    private val lines = CopyOnWriteArrayList<String>()
    private var out: PipedOutputStream? = null

    /**
     * Starts the log process; [command] is what the app asked the log tool for (its own process only).
     * With "-d" it prints the lines written so far (the last "-t" count of them) and ends; otherwise it
     * prints each line written from now on, until it is destroyed.
     */
    fun start(command: List<String>): Process {
        // Only "-d" dumps here; real logcat also dumps and exits for "-t" alone.
        val pipe = if ("-d" in command) null else PipedOutputStream()
        val input = if (pipe == null) {
            val count = command.getOrNull(command.indexOf("-t") + 1)?.toIntOrNull() ?: lines.size
            ByteArrayInputStream(lines.takeLast(count).joinToString("").toByteArray())
        } else {
            PipedInputStream(pipe, 64 * 1024).also { out = pipe }
        }
        return object : Process() {
            override fun getOutputStream(): OutputStream = OutputStream.nullOutputStream()
            override fun getInputStream(): InputStream = input
            override fun getErrorStream(): InputStream = InputStream.nullInputStream()
            /**
             * Returns 0 at once even when streaming; a real Process blocks in waitFor and throws
             * from exitValue until it ends.
             */
            override fun waitFor(): Int = 0
            override fun exitValue(): Int = 0
            override fun destroy() {
                if (out === pipe) out = null
                pipe?.close()
            }
        }
    }

    /** Writes one line of the app's log, as the device's log tool prints it. */
    fun log(level: Char, tag: String, message: String) {
        val now = System.currentTimeMillis()
        val line = String.format(Locale.US, "%d.%03d  %5d  %5d %c %s: %s\n", now / 1000, now % 1000, 1000, 1000, level, tag, message)
        lines += line
        out?.apply { write(line.toByteArray()); flush() }
    }
}
