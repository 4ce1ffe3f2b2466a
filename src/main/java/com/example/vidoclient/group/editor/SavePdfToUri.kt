/*
 * Copies a finished PDF to a chosen URI on the IO dispatcher and reports the outcome as text in
 * the given message state.
 */
package com.example.vidoclient.group.editor

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.example.vidoclient.group.filetransfer.GroupFileStorage
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun savePdfToUri(
    context: Context,
    pdf: File,
    uri: Uri,
    message: MutableState<String>,
) {
    // runCatching turns any exception from the copy into the failure text with its message, so the
    // copy never throws out of this function.
    message.value = runCatching {
        withContext(Dispatchers.IO) {
            GroupFileStorage.export(context, pdf, uri)
        }
    }.fold(
        onSuccess = { "\u2713 Đã lưu PDF bản ghép" },
        onFailure = { "Không lưu được PDF: ${it.message}" },
    )
}
