/*
 * Builds a document from HTML off the main thread, clears the busy flag, and then either stores
 * and publishes the result or shows a failure message containing the error text.
 */
package com.example.vidoclient.group.editor

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.vidoclient.group.session.GroupWireProtocol
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun saveDraft(
    session: GroupWireProtocol.Session,
    html: String,
    context: Context,
    busy: MutableState<Boolean>,
    setDraft: (GroupEditorPackage.Document?) -> Unit,
    setMessage: (String) -> Unit,
    publishAfterSave: (GroupEditorPackage.Document) -> Unit
) {
    // Any exception from building is captured here, so the busy flag below is reset on both
    // success and failure.
    val result = runCatching {
        withContext(Dispatchers.IO) {
            BuildDocument(session = session, html = html, context = context).run()
        }
    }
    busy.value = false
    result
        .onSuccess { document ->
            setDraft(document)
            setMessage("")
            // Publishing starts only after the draft is stored and the message is cleared, and it
            // receives the same document.
            publishAfterSave(document)
        }
        .onFailure { error -> setMessage("Lưu nháp thất bại: ${error.message}") }
}
