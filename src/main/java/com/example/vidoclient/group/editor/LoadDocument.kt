/*
 * Loads the stored editor draft for the given session from the draft store, giving null when none
 * is returned.
 */
package com.example.vidoclient.group.editor

import android.content.Context
import com.example.vidoclient.group.session.GroupWireProtocol

internal suspend fun loadDraft(
    context: Context,
    session: GroupWireProtocol.Session,
): GroupEditorPackage.Document? = GroupEditorDraftStore.load(context, session)
