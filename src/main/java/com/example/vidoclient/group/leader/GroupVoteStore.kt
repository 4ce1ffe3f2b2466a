/*
 * Keeps at most one current group election as observable state and updates it from decoded wire
 * commands, local vote casting, session changes and expiry checks. Every change runs under one
 * lock, so each check-then-set sequence sees a consistent election. A matching "start" command is
 * the only way to create an election. Later "end" and "ack" commands, and local votes, apply only
 * when session, group and election ids all match. A vote is recorded locally only after the socket
 * reports that the command was sent.
 */
package com.example.vidoclient.group.leader

import android.os.SystemClock
import com.example.vidoclient.group.session.GroupSessionStore
import com.example.vidoclient.group.session.GroupWireProtocol
import com.example.vidoclient.network.VidoSocketHolder
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object GroupVoteStore {

    private val lock = Any()
    private val mutable = MutableStateFlow<Election?>(null)
    val state: StateFlow<Election?> = mutable

    data class Election(
        val sessionId: String,
        val groupId: Int,
        val electionId: String,
        val expiresAtElapsed: Long,
        val submittedCandidate: String? = null,
        val ackAccepted: Boolean? = null,
        val message: String = ""
    )

    fun accept(command: String): Boolean {
        /**
         * Returns false only when decoding fails. Every decoded command returns true, whether or
         * not it changed the state.
         */
        val payload = GroupWireProtocol.decodeVote(command) ?: return false
        synchronized(lock) {
            val current = mutable.value
            val session = GroupSessionStore.state.value
            if (payload.action == "start") {
                if (session == null || session.sessionId != payload.sessionId || session.groupId != payload.groupId) {
                    return true
                }

                // An election is only taken up while this device is an online member of the group
                val hasValidMembership = session.members.any { member ->
                    member.id == session.selfId && member.online
                }

                if (!hasValidMembership) {
                    return true
                }

                // A repeated start for the same election is ignored, so it cannot push back the
                // expiry or wipe a vote already submitted.
                if (current?.sessionId == payload.sessionId &&
                    current.electionId == payload.electionId &&
                    current.groupId == payload.groupId
                ) {
                    return true
                }
                mutable.value = Election(
                    sessionId = payload.sessionId,
                    groupId = payload.groupId,
                    electionId = payload.electionId,
                    expiresAtElapsed = SystemClock.elapsedRealtime() + payload.durationSec!! * 1000L
                )
                return true
            }

            // End and ack commands for any other election, or when there is no election, are
            // ignored.
            if (current == null ||
                current.sessionId != payload.sessionId ||
                current.groupId != payload.groupId ||
                current.electionId != payload.electionId
            ) {
                return true
            }

            if (payload.action == "end") {
                mutable.value = null
            } else if (payload.action == "ack") {
                // A rejected or null acceptance resets submittedCandidate to null, which lets
                // castVote send again. An accepted ack keeps the candidate.
                mutable.value = current.copy(
                    submittedCandidate = current.submittedCandidate.takeIf { payload.accepted == true },
                    ackAccepted = payload.accepted,
                    message = if (payload.accepted == true) {
                        "Giáo viên đã nhận phiếu bầu"
                    } else {
                        "Phiếu chưa được chấp nhận: ${payload.reason.orEmpty().ifBlank { "Không rõ lý do" }}"
                    }
                )
            }
        }
        return true
    }

    fun castVote(candidateId: String): Boolean {
        synchronized(lock) {
            val current = mutable.value ?: return false
            val session = GroupSessionStore.state.value ?: return false
            // Refuses a second vote, and refuses at or after expiry, since the check uses >=.
            if (session.sessionId != current.sessionId ||
                session.groupId != current.groupId ||
                current.submittedCandidate != null ||
                SystemClock.elapsedRealtime() >= current.expiresAtElapsed
            ) {
                return false
            }

            // Only an online member of the current session can be voted for.
            val candidate = session.members.firstOrNull { it.id == candidateId && it.online } ?: return false
            val command = GroupWireProtocol.encodeVote(session, current.electionId, candidate.id) ?: return false
            // A missing socket client counts as not sent. The state is then left unchanged, so the
            // vote can be retried.
            val sent = VidoSocketHolder.socketClient?.sendGroupCommand(command) == true
            if (sent) {
                mutable.value = current.copy(
                    submittedCandidate = candidate.id,
                    message = "Đang chờ giáo viên xác nhận..."
                )
            }
            return sent
        }
    }

    fun onSessionChanged(session: GroupWireProtocol.Session) {
        synchronized(lock) {
            val current = mutable.value ?: return
            if (current.sessionId != session.sessionId ||
                current.groupId != session.groupId ||
                session.members.all { it.id != session.selfId || !it.online }
            ) {
                mutable.value = null
            }
        }
    }

    fun dismissIfExpired(electionId: String): Boolean {
        synchronized(lock) {
            val current = mutable.value ?: return false
            // Acts only on the given election id, so a check meant for a different election leaves
            // the current one alone.
            if (current.electionId == electionId && SystemClock.elapsedRealtime() >= current.expiresAtElapsed) {
                mutable.value = null
                return true
            }
            return false
        }
    }

    fun clear() {
        synchronized(lock) {
            mutable.value = null
        }
    }
}
