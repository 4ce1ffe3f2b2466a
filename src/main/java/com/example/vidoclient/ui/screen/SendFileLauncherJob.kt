/*
 * Runs a file send for the UI: it sets a progress message in lastMessage, runs SendFileTask on
 * Dispatchers.IO, then puts the result message in lastMessage and a short toast.
 */
package com.example.vidoclient.ui.screen

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SendFileLauncherJob(
    private val context: Context,
    private val lastMessage: MutableState<String>,
    private val uri: Uri,
    private val ip: String,
    private val name: String,
    private val androidClientId: String,
) {
    suspend fun run() {
        lastMessage.value = "Đang gửi tệp..."
        val result =
            withContext(Dispatchers.IO) {
                SendFileTask(context, uri, ip, name, androidClientId).run()
            }
        // After withContext returns, execution is back on the caller's context, so run should be
        // called from the main thread for the state write and the Toast.
        lastMessage.value = result.message
        Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show()
    }
}
