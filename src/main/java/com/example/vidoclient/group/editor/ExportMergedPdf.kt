/*
 * Builds the merged PDF from the stored snapshot, and only when that snapshot still equals the one
 * passed in as current. Otherwise it throws before any HTML is made. The stored snapshot is merged
 * to HTML and written to the target file by the PDF exporter.
 */
package com.example.vidoclient.group.editor

import android.content.Context
import com.example.vidoclient.group.editor.GroupEditorMerger.Snapshot
import com.example.vidoclient.group.editor.pdf.GroupHtmlPdfExporter
import com.example.vidoclient.group.session.GroupWireProtocol.Session
import java.io.File

internal suspend fun exportMergedPdf(
    context: Context,
    session: Session,
    current: Snapshot,
    target: File,
): File {
    // When nothing has been stored for this session, load returns null and error throws
    // IllegalStateException, so no comparison or export happens.
    val saved = GroupEditorMerger.load(context, session)
        ?: error("Chưa lưu bản ghép")
    // The PDF is only built from the saved snapshot when it still matches what is on screen.
    val sameSnapshot = saved.order == current.order &&
        saved.parts.size == current.parts.size &&
        saved.parts.zip(current.parts).all { (left, right) ->
            left.authorId == right.authorId && left.bytes.contentEquals(right.bytes)
        }
    // contentEquals compares array contents, so equal bytes held in different arrays still match.
    // Any change in order, count, author or bytes makes require throw IllegalArgumentException.
    require(sameSnapshot) {
        "Bài ghép đã thay đổi; hãy cập nhật bài nhận"
    }
    // The stored copy is merged rather than current; the check above makes them equal.
    val html = GroupEditorMerger.mergeHtml(session, saved)
    return GroupHtmlPdfExporter.export(
        context.applicationContext,
        html,
        target,
    )
}
