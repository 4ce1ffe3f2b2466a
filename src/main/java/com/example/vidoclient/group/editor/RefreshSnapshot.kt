/*
 * Rebuilds the merged snapshot from the leader's own stored draft and the parts collected for the
 * session. It keeps the author order already in use, stores the result and returns it.
 */
package com.example.vidoclient.group.editor

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.vidoclient.group.editor.GroupEditorMerger.Snapshot
import com.example.vidoclient.group.session.GroupWireProtocol.Session

internal suspend fun refreshSnapshot(
    context: Context,
    session: Session,
    snapshotState: MutableState<Snapshot?>,
): Snapshot {
    // The leader's own draft must exist, or this throws IllegalStateException before anything is
    // collected.
    val own = GroupEditorDraftStore.load(context, session)
        ?: error("Nhóm trưởng chưa lưu bài của mình")
    val parts = GroupEditorMerger.collect(context, session, own)
    val authors = parts.map { it.authorId }
    val saved = GroupEditorMerger.load(context, session)
    // The in-memory order wins, then the stored order, then an empty list. For example, previous
    // [B, A] and authors [A, C, B] give [B, A, C]. snapshotState is read here but never written.
    val previous = snapshotState.value?.order ?: saved?.order.orEmpty()
    // Keep the previous order for authors still present, then append newly seen authors.
    val merged = Snapshot(
        parts = parts,
        order = previous.filter { it in authors } + authors.filter { it !in previous },
    )
    GroupEditorMerger.save(context, session, merged.parts, merged.order)
    return merged
}
