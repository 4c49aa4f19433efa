// STAND-IN for the device's log tool (`logcat`), which a host without Android lacks: a process whose
// output is the lines written here, in logcat's "-v epoch" format. Set it with
// `Logcat.startLogProcess = StandInDeviceLog::start`.
package com.welvivan.microonda.stubs

import java.io.InputStream
import java.io.OutputStream
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.util.Locale

object StandInDeviceLog {
    private var out: PipedOutputStream? = null

    /** Starts the log process; [command] is what the app asked the log tool for (its own process only). */
    @Suppress("UNUSED_PARAMETER")
    fun start(command: List<String>): Process {
        val input = PipedInputStream(64 * 1024)
        out = PipedOutputStream(input)
        return object : Process() {
            override fun getOutputStream(): OutputStream = OutputStream.nullOutputStream()
            override fun getInputStream(): InputStream = input
            override fun getErrorStream(): InputStream = InputStream.nullInputStream()
            override fun waitFor(): Int = 0
            override fun exitValue(): Int = 0
            override fun destroy() {
                out?.close()
            }
        }
    }

    /** Writes one line of the app's log, as the device's log tool prints it. */
    fun log(level: Char, tag: String, message: String) {
        val now = System.currentTimeMillis()
        val line = String.format(Locale.US, "%d.%03d  %5d  %5d %c %s: %s\n", now / 1000, now % 1000, 1000, 1000, level, tag, message)
        out?.apply { write(line.toByteArray()); flush() }
    }
}
