/*
 * Copies a PDF file to a user-chosen uri on the IO dispatcher and reports the outcome as a
 * user-facing message in messageState.
 */
package com.example.vidoclient.group.editor

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.example.vidoclient.group.filetransfer.GroupFileStorage

/** Xuat PDF ra uri duoc chon, chay tren Dispatchers.IO. */
internal class PdfExportJob(
    private val context: Context,
    private val file: File,
    private val uri: Uri,
    private val messageState: MutableState<String>,
) {
    suspend fun run() {
        // The success text is assigned only if export returns without throwing; any exception
        // becomes the failure text, which includes its message.
        messageState.value =
            runCatching {
                withContext(Dispatchers.IO) { GroupFileStorage.export(context, file, uri) }
                "Đã lưu PDF vào thư mục được chọn"
            }.getOrElse { error -> "Không xuất được PDF: ${error.message}" }
    }
}
