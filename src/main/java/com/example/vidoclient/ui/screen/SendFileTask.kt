/*
 * Wraps one suspending send of a file URI to the given teacher IP through StudentFileSender;
 * SendFileLauncherJob builds it and runs it on Dispatchers.IO.
 */
package com.example.vidoclient.ui.screen

import android.content.Context
import android.net.Uri
import com.example.vidoclient.filetransfer.StudentFileSender

class SendFileTask(
    private val context: Context,
    private val uri: Uri,
    private val ip: String,
    private val name: String,
    private val androidClientId: String,
) {
    suspend fun run(): StudentFileSender.SendResult =
        StudentFileSender.sendFileToTeacher(context, uri, ip, name, androidClientId)
}
