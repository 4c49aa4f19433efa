/*
 * Hands collected log lines over in batches, each as a list of ConsoleLog entries.
 */
package com.zoho.quartz.log

import com.zoho.quartz.core.model.ConsoleLog

interface LogcatListener {
    /** Called on a worker thread with each batch of new log lines. */
    fun onLogsAvailable(clientLogs: ArrayList<ConsoleLog>)
}
