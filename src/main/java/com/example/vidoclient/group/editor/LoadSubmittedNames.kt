/*
 * Returns the names the submission index reports as already submitted for the given session.
 */
package com.example.vidoclient.group.editor

import android.content.Context
import com.example.vidoclient.group.session.GroupWireProtocol

internal suspend fun loadSubmittedNames(context: Context, session: GroupWireProtocol.Session): List<String> =
    GroupEditorSubmissionIndex.submittedNames(context, session)
