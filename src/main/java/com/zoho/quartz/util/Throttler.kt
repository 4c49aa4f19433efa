/*
 * Keeps one pending block and at most one queued Runnable. The first post schedules runPending
 * after whatever time is left in the interval; later posts only swap the block until it runs.
 */
package com.zoho.quartz.util

import android.os.Handler
import android.os.Looper
import android.os.SystemClock

/**
 * Runs posted blocks on the main thread at most once per [intervalMs]. A block posted inside the
 * interval replaces any waiting one, so the latest block always runs.
 */
class Throttler(private val intervalMs: Long = 100L) {

    private val handler = Handler(Looper.getMainLooper())
    private var lastRunTime = 0L
    private var pendingBlock: (() -> Unit)? = null
    private val runPending = Runnable {
        val block = pendingBlock ?: return@Runnable
        pendingBlock = null
        // The time is taken when the block runs, so the next interval counts from the actual run.
        lastRunTime = SystemClock.uptimeMillis()
        block()
    }

    fun post(block: () -> Unit) {
        // With interval 100, last run at 1000 and a post at 1030, wait is 70, so the block runs at
        // 1100; a post at 1150 gives a negative wait and runs at once.
        val wait = lastRunTime + intervalMs - SystemClock.uptimeMillis()
        val hadPending = pendingBlock != null
        pendingBlock = block
        if (!hadPending) {
            if (wait <= 0) handler.post(runPending) else handler.postDelayed(runPending, wait)
        }
    }
}
