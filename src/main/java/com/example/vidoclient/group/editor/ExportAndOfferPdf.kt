/*
 * Renders the group document to a PDF on the IO dispatcher. On success, it opens a document picker
 * for the saved file; on failure, it writes an error to the shared message state. busy is cleared
 * as soon as the export ends, whatever the outcome.
 */
package com.example.vidoclient.group.editor

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import java.io.File
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun exportAndOfferPdf(
    context: Context,
    doc: GroupEditorPackage.Document,
    target: File,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    pdfPicker: ManagedActivityResultLauncher<String, Uri?>,
    exportedPdf: MutableState<File?>,
    message: MutableState<String>,
) {
    // runCatching also catches CancellationException; a cancelled export is passed on, not
    // reported as a failure.
    val saved = runCatching {
        withContext(Dispatchers.IO) { exportGroupPdf(context, doc, target) }
    }
    busy.value = false
    saved.onSuccess {
        exportedPdf.value = it
        // The file is stored in exportedPdf before the picker opens, and its name is offered as
        // the suggested title.
        pdfPicker.launch(it.name)
    }.onFailure {
        if (it is CancellationException) throw it
        message.value = "Xuất PDF thất bại: ${it.message}"
    }
}
