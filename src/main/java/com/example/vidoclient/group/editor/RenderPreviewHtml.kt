/*
 * Merges the current snapshot into HTML for the preview and rejects any result that is too large.
 */
package com.example.vidoclient.group.editor

import com.example.vidoclient.group.editor.GroupEditorMerger.Snapshot
import com.example.vidoclient.group.session.GroupWireProtocol.Session
import kotlin.text.Charsets

/**
 * That is 8,388,608 bytes. The check counts UTF-8 bytes, not characters, so non-ASCII text uses
 * more of the limit.
 */
private const val MAX_PREVIEW_BYTES = 8 * 1024 * 1024

internal suspend fun renderPreviewHtml(
    session: Session,
    current: Snapshot,
): String {
    val html = GroupEditorMerger.mergeHtml(session, current)
    require(html.toByteArray(Charsets.UTF_8).size <= MAX_PREVIEW_BYTES) {
        "Bản xem trước quá 8 MB. Hãy giảm kích thước/số ảnh để tránh WebView hết bộ nhớ."
    }
    return html
}
