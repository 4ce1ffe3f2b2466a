/*
 * Stores an edited snapshot's parts and order as given, without comparing them to what was stored
 * before.
 */
package com.example.vidoclient.group.editor

import android.content.Context
import com.example.vidoclient.group.editor.GroupEditorMerger.Snapshot
import com.example.vidoclient.group.session.GroupWireProtocol.Session

internal suspend fun saveUpdatedSnapshot(
    context: Context,
    session: Session,
    updated: Snapshot,
) {
    GroupEditorMerger.save(context, session, updated.parts, updated.order)
}
