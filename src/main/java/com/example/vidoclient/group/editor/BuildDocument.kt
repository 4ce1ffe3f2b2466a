/*
 * Turns editor HTML into a GroupEditorPackage.Document carrying the session's session, group and
 * self ids, then saves it as a draft before returning it.
 */
package com.example.vidoclient.group.editor

import android.content.Context
import com.example.vidoclient.group.session.GroupWireProtocol

internal class BuildDocument(
    private val session: GroupWireProtocol.Session,
    private val html: String,
    private val context: Context,
) {
    suspend fun run(): GroupEditorPackage.Document {
        return GroupEditorPackage
            .fromEditorHtml(session.sessionId, session.groupId, session.selfId, html)
            .also { document -> GroupEditorDraftStore.save(context, document) }
    }
}
