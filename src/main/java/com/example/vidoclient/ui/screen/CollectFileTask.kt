package com.example.vidoclient.ui.screen

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.vidoclient.filetransfer.StudentCollectFileHandler

class CollectFileTask(
    private val context: Context,
    private val command: String,
    private val teacherIpState: MutableState<String>,
) {
    /**
     * Reads the teacher IP when run, not when built; the IP is trimmed of surrounding whitespace.
     */
    suspend fun run(): StudentCollectFileHandler.CollectResult =
        StudentCollectFileHandler.sendCollectFileToTeacher(
            context.applicationContext,
            command,
            teacherIpState.value.trim(),
        )
}
