/*
 * Wraps one suspending send of a recording URI to the given teacher IP, forwarding name and client
 * id unchanged to StudentFileSender.
 */
package com.example.vidoclient.ui.screen

import android.content.Context
import android.net.Uri
import com.example.vidoclient.filetransfer.StudentFileSender

class RecordSubmitCommandTask(
    private val context: Context,
    private val recordingUri: Uri,
    private val ip: String,
    private val name: String,
    private val androidClientId: String,
) {
    /**
     * run adds no dispatcher switch of its own; the caller picks the coroutine context.
     */
    suspend fun run(): StudentFileSender.SendResult =
        StudentFileSender.sendFileToTeacher(context, recordingUri, ip, name, androidClientId)
}
