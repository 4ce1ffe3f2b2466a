/*
 * Asks the draft store to produce a published copy of the document and returns that file.
 */
package com.example.vidoclient.group.editor

import android.content.Context
import java.io.File

internal suspend fun publishDraftCopy(
    context: Context,
    doc: GroupEditorPackage.Document,
): File = GroupEditorDraftStore.publishedCopy(context, doc)
