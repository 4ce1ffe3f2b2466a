/*
 * Turns the group session and leader-vote text commands into typed values and builds outgoing vote
 * commands. Each command is an optional "[CMD]" marker, a fixed prefix and a JSON object. decode
 * checks the prefix and size and parses the JSON for both readers. Each reader then rejects a
 * payload when any field is out of range. An outgoing vote is checked against the session's
 * members and the same size limit.
 */
package com.example.vidoclient.group.session

import org.json.JSONArray
import org.json.JSONObject

/**
 * Encodes and decodes the group session and leader-vote text commands.
 * Incoming payloads are size-bounded and validated; session updates carry
 * a revision so stale ones can be ignored.
 */
object GroupWireProtocol {
    const val SESSION_PREFIX = "__group_session__|"
    const val VOTE_PREFIX = "__group_leader_vote__|"

    private const val SESSION_MAX_BYTES = 32 * 1024
    private const val VOTE_MAX_BYTES = 8 * 1024

    data class Member(
        val id: String,
        val name: String,
        val online: Boolean
    )

    data class Session(
        val sessionId: String,
        val revision: Int,
        val groupId: Int,
        val selfId: String,
        val leaderId: String?,
        val members: List<Member>
    ) {
        val isLeader: Boolean get() = leaderId == selfId
    }

    sealed class SessionEvent {
        data class Sync(val session: Session) : SessionEvent()
        data class End(val sessionId: String, val revision: Int) : SessionEvent()
    }

    data class VoteMessage(
        val action: String,
        val sessionId: String,
        val electionId: String,
        val groupId: Int,
        val durationSec: Int?,
        val accepted: Boolean?,
        val reason: String
    )

    fun isGroupCommand(raw: String): Boolean {
        val text = normalize(raw)
        return text.startsWith(SESSION_PREFIX) || text.startsWith(VOTE_PREFIX)
    }

    /**
     * Surrounding whitespace is trimmed both before and after the "[CMD]" marker is removed.
     */
    fun normalize(raw: String): String =
        raw.trim().removePrefix("[CMD]").trim()

    private fun decode(raw: String, prefix: String, maxBytes: Int): JSONObject? {
        val text = normalize(raw)
        if (!text.startsWith(prefix)) return null
        val json = text.substring(prefix.length)
        // The limit is counted in UTF-8 bytes of the JSON text alone, without the prefix.
        // Malformed JSON also yields null instead of throwing.
        if (json.toByteArray(Charsets.UTF_8).size > maxBytes || json.isBlank()) return null
        return runCatching { JSONObject(json) }.getOrNull()
    }

    fun decodeSession(raw: String): SessionEvent? {
        val o = decode(raw, SESSION_PREFIX, SESSION_MAX_BYTES) ?: return null
        // Only protocol version 1 is accepted, and a missing version reads as -1.
        if (o.optInt("protocol_version", -1) != 1) return null
        val sessionId = o.optString("session_id", "")
        val action = o.optString("action", "")
        if (sessionId.isBlank() || sessionId.length > 128) return null
        val revision = o.optInt("revision", -1)
        // optInt would coerce a string such as "5", so the raw value must also be an actual Int.
        if (revision < 0 || o.opt("revision") !is Int) return null
        if (action == "end") return SessionEvent.End(sessionId, revision)
        if (action != "sync") return null

        val groupId = o.optInt("group_id", 0)
        val selfId = o.optString("self_id", "")
        // A missing or JSON-null leader_id both mean there is no leader.
        val leaderId = if (o.isNull("leader_id")) null else o.optString("leader_id", "")
        if (groupId <= 0 || selfId.isBlank() || selfId.length > 128) return null
        if (leaderId != null && (leaderId.isBlank() || leaderId.length > 128)) return null

        val items: JSONArray = o.optJSONArray("members") ?: return null
        // A session needs between 1 and 200 members.
        if (items.length() !in 1..200) return null
        val seen = HashSet<String>()
        val members = buildList(items.length()) {
            for (i in 0 until items.length()) {
                // This return leaves decodeSession itself, so one bad member rejects the whole
                // session.
                val m = items.optJSONObject(i) ?: return null
                val id = m.optString("id", "")
                // seen.add returns false on a repeated id, which rejects the payload.
                if (id.isBlank() || id.length > 128 || !seen.add(id)) return null
                add(
                    Member(
                        id = id,
                        name = m.optString("name", "Học viên").take(256).ifBlank { "Học viên" },
                        online = m.opt("online") == true
                    )
                )
            }
        }
        // Both self_id and any leader_id must name one of the listed members.
        if (selfId !in seen || (leaderId != null && leaderId !in seen)) return null
        return SessionEvent.Sync(
            Session(sessionId, revision, groupId, selfId, leaderId, members)
        )
    }

    fun decodeVote(raw: String): VoteMessage? {
        val o = decode(raw, VOTE_PREFIX, VOTE_MAX_BYTES) ?: return null
        val action = o.optString("action", "")
        // Any action other than these three makes the message undecodable.
        if (action !in setOf("start", "ack", "end")) return null
        val sessionId = o.optString("session_id", "")
        val electionId = o.optString("election_id", "")
        val groupId = o.optInt("group_id", 0)
        if (sessionId.length !in 1..128 || electionId.length !in 1..128 || groupId < 1) return null
        // Only start carries a duration. If it is missing it reads as -1 and fails the 1..120
        // check.
        val duration = if (action == "start") o.optInt("duration_sec", -1) else null
        if (duration != null && duration !in 1..120) return null
        // For ack, only a boolean true is an acceptance, so a missing field or the string "true"
        // both give false.
        val accepted = if (action == "ack") o.opt("accepted") == true else null
        val reason = o.optString("reason", "")
        return VoteMessage(action, sessionId, electionId, groupId, duration, accepted, reason)
    }

    fun encodeVote(session: Session, electionId: String, candidateId: String): String? {
        // The candidate must be one of the session's member ids.
        if (candidateId !in session.members.map { it.id }) return null
        if (electionId.length !in 1..128) return null
        val payload = JSONObject()
            .put("action", "vote")
            .put("session_id", session.sessionId)
            .put("election_id", electionId)
            .put("group_id", session.groupId)
            .put("voter_id", session.selfId)
            .put("candidate_id", candidateId)
            .toString()
        val command = VOTE_PREFIX + payload
        // The whole command, prefix included, must fit in VOTE_MAX_BYTES, or null is returned.
        return command.takeIf { it.toByteArray(Charsets.UTF_8).size <= VOTE_MAX_BYTES }
    }
}
