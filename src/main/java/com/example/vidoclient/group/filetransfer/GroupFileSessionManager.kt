/*
 * Runs group file transfers through commands sent over the group socket: a sender asks the teacher
 * for a ticket, uploads with GroupFileTransport once granted, and receivers download the files the
 * teacher offers. A send starts as a pending request, becomes the outgoing transfer when granted,
 * and the next send is refused until that slot is cleared; incoming downloads are kept in a map
 * keyed by transfer id. The pending request, the outgoing transfer, the incoming map and the
 * revision counter are shared between the caller's thread and background threads, and code guards
 * them with one lock. Progress and messages reach observers through a StateFlow of UiState.
 * syncWithGroup and disconnected cancel any work the current session no longer permits.
 */
package com.example.vidoclient.group.filetransfer

import android.content.Context
import android.net.Uri
import com.example.vidoclient.group.session.GroupSessionStore
import com.example.vidoclient.group.session.GroupWireProtocol
import com.example.vidoclient.network.VidoSocketHolder
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject

object GroupFileSessionManager {

    /**
     * busy stays true from the request until grant, rejection, timeout or the end of the upload. A
     * progress of 99 marks a peer upload that has finished but is not yet confirmed.
     * receivedRevision only grows when a download succeeds, so observers can reload received files
     * when it changes.
     */
    data class UiState(
        val busy: Boolean = false,
        val message: String = "",
        val progress: Int = 0,
        val mode: String = "",
        val receivedRevision: Int = 0
    )

    /**
     * These values are compared with the offer's "mode" field and sent in peer requests;
     * SUBMIT_TEACHER is never put on the wire and selects upload_request instead.
     */
    const val SUBMIT_TEACHER = "submit_to_teacher"
    const val SEND_MEMBERS = "send_to_members"
    const val SUBMIT_LEADER = "submit_to_leader"

    /**
     * Code takes this lock before it reads or writes pending, outgoing, incoming or revision,
     * including from the upload, download and timeout threads.
     */
    private val lock = Any()
    private val mutable = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = mutable
    /**
     * Holds a request sent to the teacher and not yet answered. Rejection, the timeout, an invalid
     * ticket, cancellation or promotion to outgoing set it back to null.
     */
    private var pending: Pending? = null
    private var outgoing: Outgoing? = null
    private val incoming = mutableMapOf<String, Incoming>()
    private var revision = 0


    /**
     * Records the session, group and self ids at request time, so a grant that arrives later can
     * be checked against the session as it is then.
     */
    private data class Pending(val id: String, val sessionId: String, val groupId: Int, val selfId: String,
                               val mode: String, val recipientIds: List<String>, val picked: List<GroupFileStorage.Picked>)

    /**
     * id is the transfer_id from the grant, not the request id. In peer modes, staged and complete
     * must both be set before the transfer counts as finished, and either may be set first.
     */
    private data class Outgoing(
        val id: String,
        val pending: Pending,
        val transport: GroupFileTransport,
        var staged: Boolean = false,
        var complete: JSONObject? = null
    )

    /**
     * Returns false when encoding yields null, when there is no socket client, or when
     * sendGroupCommand does not return true; callers decide how to recover.
     */
    private fun send(action: String, fields: JSONObject.() -> Unit): Boolean {
        val message = JSONObject().put("action", action).apply(fields)
        val payload = GroupFileProtocol.encode(message) ?: return false
        return VidoSocketHolder.socketClient?.sendGroupCommand(payload) == true
    }

    /**
     * Validation and file inspection run outside the lock. The slot is only reserved afterwards,
     * and the request is sent after the lock is released.
     */
    fun startSend(context: Context, mode: String, uris: List<Uri>, targets: List<String>) {
        val app = context.applicationContext
        val session = GroupSessionStore.state.value
        if (session == null || !canSend(mode, session, targets)) {
            mutable.value = mutable.value.copy(message = "Vai trò hoặc người nhận đã thay đổi")
            return
        }
        val picked = runCatching { GroupFileStorage.inspect(app, uris) }
            .getOrElse {
                mutable.value = mutable.value.copy(message = it.message ?: "Không đọc được danh sách tệp")
                return
            }
        val next = Pending(
            GroupFileProtocol.newId(), session.sessionId, session.groupId, session.selfId,
            mode, targets.toList(), picked
        )
        // The check and the assignment share one lock, so of two concurrent calls only one
        // reserves the slot; the other gets the busy message and sends nothing.
        synchronized(lock) {
            if (pending != null || outgoing != null) {
                mutable.value = mutable.value.copy(message = "Đang có một lượt gửi tệp chưa hoàn tất")
                return
            }
            pending = next
            mutable.value = mutable.value.copy(
                busy = true,
                mode = mode,
                progress = 0,
                message = "Đang xin giáo viên cấp quyền truyền tệp"
            )
        }
        // A teacher submission sends only ids and files; the peer modes also send mode and
        // recipient_ids.
        val action = if (mode == SUBMIT_TEACHER) "upload_request" else "peer_request"
        val ok = send(action) {
            put("request_id", next.id)
            put("session_id", next.sessionId)
            put("group_id", next.groupId)
            put("sender_id", next.selfId)
            put("files", GroupFileProtocol.fileArray(picked.map { it.info }))
            if (mode != SUBMIT_TEACHER) {
                put("mode", mode)
                put("recipient_ids", JSONArray().apply { next.recipientIds.forEach(::put) })
            }
        }
        if (!ok) synchronized(lock) {
            // The id is compared because cancelOutgoing or syncWithGroup may already have cleared
            // this request and a newer one may be pending.
            if (pending?.id == next.id) pending = null
            mutable.value = mutable.value.copy(busy = false, message = "Không gửi được yêu cầu cấp quyền")
            return
        }
        // Drop the request if the teacher has not answered within 15 seconds.
        Thread({
            // A granted or cleared request has already left pending, so the id check makes this
            // timer do nothing in those cases. The thread is a daemon and does not keep the
            // process alive.
            Thread.sleep(15_000)
            synchronized(lock) {
                if (pending?.id == next.id) {
                    pending = null
                    mutable.value = mutable.value.copy(
                        busy = false,
                        message = "Hết 15 giây chờ giáo viên cấp quyền"
                    )
                }
            }
        }, "VIDO-GroupFile-TicketTimeout").apply { isDaemon = true }.start()
    }

    /**
     * Returns false only when the text is not a file-protocol message, so the caller can route it
     * elsewhere. Undecodable, stale or unmatched commands still return true.
     */
    fun onTeacherCommand(context: Context, raw: String, connectedHost: String): Boolean {
        if (!GroupFileProtocol.accepts(raw)) return false
        val command = GroupFileProtocol.decode(raw) ?: return true
        when (command.optString("action")) {
            "peer_offer" -> acceptOffer(context.applicationContext, command, connectedHost)
            "upload_granted", "upload_rejected", "peer_granted", "peer_rejected" -> {
                // A reply whose request_id does not match the pending request, for example after a
                // timeout, is dropped without changing state.
                val request = synchronized(lock) { pending?.takeIf { it.id == command.optString("request_id") } }
                    ?: return true
                if (command.optString("action").endsWith("rejected")) {
                    synchronized(lock) {
                        if (pending?.id == request.id) pending = null
                        mutable.value = mutable.value.copy(
                            busy = false,
                            message = command.optString("reason", "Giáo viên từ chối truyền tệp")
                        )
                    }
                    return true
                }
                val session = GroupSessionStore.state.value
                // The session may have changed while the teacher was deciding, so identity and
                // send permission are checked again before the ticket is used.
                val ticketValid = session != null && session.sessionId == request.sessionId &&
                    session.groupId == request.groupId && session.selfId == request.selfId &&
                    canSend(request.mode, session, request.recipientIds)
                val port = GroupFileProtocol.port(command)
                val token = command.optString("token")
                val transferId = command.optString("transfer_id")
                if (!ticketValid || port == null || connectedHost.isBlank() || token.isBlank() ||
                    !GroupFileProtocol.validId(transferId) ||
                    (request.mode == SUBMIT_TEACHER) != (command.optString("action") == "upload_granted")) {
                    synchronized(lock) {
                        if (pending?.id == request.id) pending = null
                        mutable.value = mutable.value.copy(busy = false, message = "Vé truyền tệp không hợp lệ hoặc đã đổi nhóm")
                    }
                    return true
                }
                val transport = GroupFileTransport()
                val active = Outgoing(transferId, request, transport)
                synchronized(lock) {
                    // pending may have timed out or been cancelled since the read above. In that
                    // case the grant is dropped and the transport is never used.
                    if (pending?.id != request.id) return true
                    pending = null
                    outgoing = active
                    mutable.value = mutable.value.copy(
                        busy = true,
                        progress = 0,
                        message = "Đang tải tệp lên máy giáo viên"
                    )
                }
                Thread({
                    val result = runCatching {
                        transport.upload(context.applicationContext, connectedHost, port, transferId, token, request.picked) { progress ->
                            synchronized(lock) {
                                // The check uses identity, so a cancelled or replaced transfer can
                                // no longer move the progress bar.
                                if (outgoing === active) {
                                    mutable.value = mutable.value.copy(progress = progress)
                                }
                            }
                        }
                    }
                    synchronized(lock) {
                        // If the transfer was cancelled or replaced during the upload, its result
                        // is thrown away.
                        if (outgoing !== active) return@Thread
                        if (result.isFailure) {
                            outgoing = null
                            mutable.value = mutable.value.copy(
                                busy = false,
                                message = "Gửi tệp thất bại: ${result.exceptionOrNull()?.message}"
                            )
                            // A failed peer upload sends peer_cancel to the teacher; teacher
                            // submissions have no such message.
                            if (request.mode != SUBMIT_TEACHER) {
                                send("peer_cancel") { put("transfer_id", transferId) }
                            }
                        } else if (request.mode == SUBMIT_TEACHER) {
                            outgoing = null
                            mutable.value = mutable.value.copy(
                                busy = false,
                                progress = 100,
                                message = "Giáo viên đã nhận đủ ${request.picked.size} tệp"
                            )
                        } else {
                            // A peer upload stays outgoing at 99 percent after its bytes are sent.
                            // finishPeerIfReady ends it at once only if peer_complete came first.
                            active.staged = true
                            mutable.value = mutable.value.copy(
                                progress = 99,
                                message = "Đã tải lên relay; chờ người nhận xác nhận"
                            )
                            finishPeerIfReady(active)
                        }
                    }
                }, "VIDO-GroupFile-Upload").apply { isDaemon = true }.start()
            }
            "peer_progress" -> synchronized(lock) {
                // Status commands for any transfer other than the current outgoing one are
                // ignored.
                outgoing?.takeIf { it.id == command.optString("transfer_id") } ?: return@synchronized
                mutable.value = mutable.value.copy(
                    message = "Người nhận đang tải tệp (${command.optInt("percent")}%)"
                )
            }
            "peer_uploaded" -> synchronized(lock) {
                outgoing?.takeIf { it.id == command.optString("transfer_id") } ?: return@synchronized
                mutable.value = mutable.value.copy(message = "Đã chuyển lên relay; đang gửi đến người nhận")
            }
            "peer_complete" -> synchronized(lock) {
                val active = outgoing?.takeIf { it.id == command.optString("transfer_id") } ?: return@synchronized
                // peer_complete can arrive while the upload thread is still running, so the
                // command is stored and finishing waits for staged.
                active.complete = command
                finishPeerIfReady(active)
            }
            "peer_result" -> synchronized(lock) {
                outgoing?.takeIf { it.id == command.optString("transfer_id") } ?: return@synchronized
                val ok = command.optBoolean("ok")
                mutable.value = mutable.value.copy(
                    message = if (ok) "Một thành viên đã xác nhận nhận đủ tệp"
                    else "Một thành viên nhận tệp thất bại: ${command.optString("reason")}"
                )
            }
            "peer_cancelled" -> {
                // One cancel message covers both directions: it stops a matching download and ends
                // our outgoing transfer if the id is ours.
                val transferId = command.optString("transfer_id")
                synchronized(lock) {
                    incoming.remove(transferId)?.transport?.cancel()
                    if (outgoing?.id == transferId) {
                        outgoing?.transport?.cancel()
                        outgoing = null
                        mutable.value = mutable.value.copy(busy = false, message = command.optString("reason", "Đã hủy gửi tệp"))
                    }
                }
            }
        }
        return true
    }

    // The peer transfer is done only once the upload is staged and the relay reported completion.
    private fun finishPeerIfReady(active: Outgoing) {
        // Callers hold the lock. The identity check stops a cancelled transfer from overwriting
        // newer state.
        val result = active.complete ?: return
        if (!active.staged || outgoing !== active) return
        // Missing counts default to -1. For example, 3/3 gives progress 100, 2/3 gives 99, and
        // missing counts give -1/-1 and 99.
        val successful = result.optInt("successful", -1)
        val total = result.optInt("total", -1)
        mutable.value = mutable.value.copy(
            busy = false,
            progress = if (successful == total && total > 0) 100 else 99,
            message = "Đã nhận đủ ở $successful/$total máy"
        )
        outgoing = null
    }

    /**
     * Runs on the command thread without the lock until the entry is registered. A refused offer
     * is dropped without any reply.
     */
    private fun acceptOffer(context: Context, offer: JSONObject, teacherHost: String) {
        val session = GroupSessionStore.state.value ?: return
        val sessionId = offer.optString("session_id")
        val transferId = offer.optString("transfer_id")
        val senderId = offer.optString("sender_id")
        val mode = offer.optString("mode")
        val port = GroupFileProtocol.port(offer) ?: return
        val token = offer.optString("token")
        val files = GroupFileProtocol.parseFiles(offer.optJSONArray("files")) ?: return
        if (sessionId != session.sessionId || offer.optInt("group_id", -1) != session.groupId) return
        // Also drops offers from senders not in the member list and offers that arrive while ten
        // or more downloads are registered.
        if (!GroupFileProtocol.validId(transferId) || teacherHost.isBlank() || token.isBlank() ||
            session.members.none { it.id == senderId } || incoming.size >= 10) return
        // Members accept SEND_MEMBERS only from the leader, and only the leader accepts
        // SUBMIT_LEADER, never from itself.
        val allowed = when (mode) {
            SEND_MEMBERS -> !session.isLeader && senderId == session.leaderId
            SUBMIT_LEADER -> session.isLeader && senderId != session.selfId
            else -> false
        }
        if (!allowed) return
        val transport = GroupFileTransport()
        val active = Incoming(transferId, sessionId, session.groupId, mode, senderId, transport)
        synchronized(lock) {
            // A repeated offer with a transfer id already registered is ignored.
            if (incoming.containsKey(transferId)) return
            incoming[transferId] = active
            mutable.value = mutable.value.copy(message = "Đang nhận ${files.size} tệp từ ${offer.optString("sender_name", "học viên")}")
        }
        Thread({
            // This stores the last callback value, not the last step reported. Starting at -1
            // gives -1/5 = 0, so 0 percent is not reported; 5 gives step 1 against 0 and is
            // reported; a following 7 gives 1 against 5/5 = 1 and is not.
            val lastPercent = AtomicInteger(-1)
            val result = runCatching {
                transport.download(context, teacherHost, port, transferId, token, sessionId, session.groupId,
                    offer.optString("sender_name", "Học viên"), senderId, files) { progress ->
                    // Report progress only when it crosses a 5% step.
                    val step = progress / 5
                    if (step != lastPercent.getAndSet(progress) / 5) {
                        send("peer_progress") {
                            put("transfer_id", transferId)
                            put("percent", progress)
                        }
                    }
                }
            }
            // The entry is removed only if it is still this object. When syncWithGroup or
            // peer_cancelled already removed it, nothing is reported.
            val current = synchronized(lock) { incoming.remove(transferId) === active }
            if (current) {
                val stillCurrent = GroupSessionStore.state.value
                // peer_finished is sent only while still in the same session and group. error is
                // empty on success and at most 200 characters on failure.
                if (stillCurrent != null && stillCurrent.sessionId == sessionId && stillCurrent.groupId == session.groupId) {
                    send("peer_finished") {
                        put("transfer_id", transferId)
                        put("ok", result.isSuccess)
                        put("error", if (result.isSuccess) "" else (result.exceptionOrNull()?.message ?: "Lỗi tải tệp").take(200))
                    }
                    synchronized(lock) {
                        // A failed download republishes the same revision with the failure
                        // message, so observers reload only after a success.
                        if (result.isSuccess) revision++
                        mutable.value = mutable.value.copy(
                            receivedRevision = revision,
                            message = if (result.isSuccess) "Đã nhận đủ ${files.size} tệp từ ${offer.optString("sender_name", "học viên")}"
                            else "Nhận tệp nhóm thất bại: ${result.exceptionOrNull()?.message}"
                        )
                    }
                }
            }
        }, "VIDO-GroupFile-Download").apply { isDaemon = true }.start()
    }

    /**
     * Call after the group session changes. It checks pending, outgoing and every incoming entry
     * against the current session, and cancels what no longer fits.
     */
    fun syncWithGroup() {
        synchronized(lock) {
            val session = GroupSessionStore.state.value
            val currentPending = pending
            if (currentPending != null && (session == null || session.sessionId != currentPending.sessionId ||
                    session.groupId != currentPending.groupId || !canSend(currentPending.mode, session, currentPending.recipientIds))) {
                pending = null
                mutable.value = mutable.value.copy(busy = false, message = "Quyền gửi tệp đã thay đổi")
            }
            val currentOutgoing = outgoing
            if (currentOutgoing != null && (session == null || session.sessionId != currentOutgoing.pending.sessionId ||
                    session.groupId != currentOutgoing.pending.groupId || !canSend(currentOutgoing.pending.mode, session, currentOutgoing.pending.recipientIds))) {
                currentOutgoing.transport.cancel()
                // Only peer modes tell the teacher that an outgoing transfer was cancelled.
                if (currentOutgoing.pending.mode != SUBMIT_TEACHER) send("peer_cancel") { put("transfer_id", currentOutgoing.id) }
                outgoing = null
                mutable.value = mutable.value.copy(busy = false, message = "Đã dừng: nhóm hoặc nhóm trưởng thay đổi")
            }
            // The loop runs over a copy because entries are removed from the map while it runs.
            incoming.entries.toList().forEach { (id, item) ->
                val allowed = session != null && session.sessionId == item.sessionId &&
                    session.groupId == item.groupId &&
                    if (item.mode == SUBMIT_LEADER) session.isLeader
                    else !session.isLeader && session.leaderId == item.senderId
                if (!allowed) {
                    item.transport.cancel()
                    incoming.remove(id)
                }
            }
        }
    }

    /**
     * A pending request is dropped without telling the teacher; a grant that arrives later finds
     * no match and is ignored.
     */
    fun cancelOutgoing() {
        synchronized(lock) {
            pending = null
            outgoing?.let {
                it.transport.cancel()
                if (it.pending.mode != SUBMIT_TEACHER) send("peer_cancel") { put("transfer_id", it.id) }
            }
            outgoing = null
            mutable.value = mutable.value.copy(busy = false, message = "Đã hủy lượt gửi")
        }
    }

    /**
     * Resets every UiState field except receivedRevision, so the revision seen by observers never
     * goes back. No cancel messages are sent.
     */
    fun disconnected() {
        synchronized(lock) {
            pending = null
            outgoing?.transport?.cancel()
            outgoing = null
            incoming.values.forEach { it.transport.cancel() }
            incoming.clear()
            mutable.value = UiState(message = "Đã ngắt kết nối phiên nhóm", receivedRevision = revision)
        }
    }

    /**
     * A valid session id, a non-blank self id and self being in the member list are needed for
     * every mode.
     */
    private fun canSend(mode: String, session: GroupWireProtocol.Session, recipients: List<String>): Boolean {
        if (!GroupFileProtocol.validId(session.sessionId) || session.selfId.isBlank() ||
            session.members.none { it.id == session.selfId }
        ) {
            return false
        }
        return when (mode) {
            // Only the leader submits to the teacher, and without naming recipients.
            SUBMIT_TEACHER -> session.isLeader && recipients.isEmpty()
            // The leader may name 1 to 100 distinct online members other than itself; for example
            // [a, a] fails the distinct check.
            SEND_MEMBERS -> session.isLeader && recipients.isNotEmpty() && recipients.size <= 100 &&
                recipients.distinct().size == recipients.size &&
                recipients.all { recipient ->
                    session.members.any { it.id == recipient && it.online } &&
                        recipient != session.selfId
                }

            // A non-leader submits without recipients, and the leader must be known and online.
            SUBMIT_LEADER -> !session.isLeader && recipients.isEmpty() && session.leaderId != null &&
                session.members.any { it.id == session.leaderId && it.online }

            else -> false
        }
    }

    /**
     * Keeps the session, group, mode and sender of an offer so syncWithGroup can check them again,
     * and the transport so the download can be cancelled.
     */
    private data class Incoming(
        val transferId: String,
        val sessionId: String,
        val groupId: Int,
        val mode: String,
        val senderId: String,
        val transport: GroupFileTransport
    )
}
