package com.example.vidoclient.ui.screen

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.vidoclient.filetransfer.StudentCollectFileHandler
import kotlin.jvm.internal.Ref

class CollectFileTask(
    private val context: Context,
    private val command: Ref.ObjectRef<String>,
    private val teacherIpState: MutableState<String>,
) {
    /**
     * Reads the command and teacher IP when run, not when built; the IP is trimmed of surrounding
     * whitespace.
     */
    suspend fun run(): StudentCollectFileHandler.CollectResult =
        StudentCollectFileHandler.sendCollectFileToTeacher(
            context.applicationContext,
            command.element,
            teacherIpState.value.trim(),
        )
}
