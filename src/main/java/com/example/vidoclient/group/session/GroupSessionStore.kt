/*
 * Holds the one current group session built from incoming session commands, publishes it as a
 * StateFlow, and keeps GroupVoteStore in step with it. Under a lock, accept applies a sync or end
 * event after comparing revisions, and disconnected clears everything at once.
 */
package com.example.vidoclient.group.session

import com.example.vidoclient.group.leader.GroupVoteStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Latest active group session; cleared when the connection drops. */
object GroupSessionStore {
    private val lock = Any()
    private val mutable = MutableStateFlow<GroupWireProtocol.Session?>(null)
    val state: StateFlow<GroupWireProtocol.Session?> = mutable

    /**
     * Returns false only when the command does not decode; an event that is ignored as stale still
     * returns true.
     */
    fun accept(command: String): Boolean {
        val event = GroupWireProtocol.decodeSession(command) ?: return false
        synchronized(lock) {
            val current = mutable.value
            when (event) {
                is GroupWireProtocol.SessionEvent.End -> {
                    // An end clears only its own session at an equal or newer revision, so an end
                    // at revision 3 leaves a session at revision 5 in place.
                    if (current != null && current.sessionId == event.sessionId && event.revision >= current.revision) {
                        mutable.value = null
                        GroupVoteStore.clear()
                    }
                }
                is GroupWireProtocol.SessionEvent.Sync -> {
                    val next = event.session
                    // For the same session id, an older sync such as 4 against 5 is dropped, while
                    // a different session id always replaces the current one.
                    if (current != null && current.sessionId == next.sessionId && next.revision < current.revision) {
                        return true
                    }
                    mutable.value = next
                    GroupVoteStore.onSessionChanged(next)
                }
            }
            return true
        }
    }

    fun disconnected() {
        synchronized(lock) {
            mutable.value = null
            GroupVoteStore.clear()
        }
    }
}
