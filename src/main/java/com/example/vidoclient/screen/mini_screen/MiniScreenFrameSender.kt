package com.example.vidoclient.screen.mini_screen

import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

/**
 * One background worker for mini-screen frames where the newest frame wins: each submit gets a
 * new ticket, a queued task whose ticket is no longer current is skipped, and clear() makes every
 * pending task stale.
 */
class MiniScreenFrameSender {
    private val latestTicket = AtomicLong(0)
    private val worker = Executors.newSingleThreadExecutor { task ->
        Thread(task, "VIDO-MiniScreen").apply { isDaemon = true }
    }

    fun submit(task: (ticket: Long) -> Unit) {
        val ticket = latestTicket.incrementAndGet()
        worker.execute {
            if (isCurrent(ticket)) task(ticket)
        }
    }

    fun isCurrent(ticket: Long): Boolean = latestTicket.get() == ticket

    fun clear() {
        latestTicket.incrementAndGet()
    }
}
