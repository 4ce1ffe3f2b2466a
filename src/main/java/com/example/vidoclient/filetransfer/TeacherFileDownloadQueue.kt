/*
 * Runs queued jobs one at a time in submission order on a single background daemon thread, off the
 * caller's thread.
 */
package com.example.vidoclient.filetransfer

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object TeacherFileDownloadQueue {
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "VIDO-TeacherFileDownload").apply { isDaemon = true }
    }

    fun enqueue(job: () -> Unit) {
        executor.execute { job() }
    }
}
