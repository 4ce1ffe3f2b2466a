package com.example.vidoclient.group.editor

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

private val groupEditorStorageLock = Mutex()

/** Runs one pass over the editor's stored files at a time. */
internal suspend fun <T> runGroupEditorWrite(block: suspend () -> T): T =
    groupEditorStorageLock.withLock { block() }
