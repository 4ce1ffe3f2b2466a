/*
 * Suspends while StudentCollectFileHandler lists the collect files, passing it the application
 * context rather than the caller's own context.
 */
package com.example.vidoclient.ui.screen

import android.content.Context

import com.example.vidoclient.filetransfer.StudentCollectFileHandler

import kotlinx.coroutines.CoroutineScope

class CollectFileListTask(
    private val context: Context
) {
    suspend fun invoke(scope: CoroutineScope): List<String> =
        StudentCollectFileHandler.listCollectFiles(context.applicationContext)
}
