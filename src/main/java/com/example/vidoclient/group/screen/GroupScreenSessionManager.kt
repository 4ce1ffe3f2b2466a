/*
 * Runs this device's side of group screen sharing. As group leader it can be a source that
 * captures and streams its screen; otherwise it can be a viewer that shows frames pulled from the
 * teacher host. Raw teacher lines enter through onTeacherCommand, and the capture side reports
 * back through sourcePrepared, sourceFailed and sourceLost, which send ready or error lines over
 * the shared socket. All state changes happen under one lock and are published as UiState copies
 * on a StateFlow. Being a source and viewing are exclusive, so starting either one tears down the
 * other.
 */
package com.example.vidoclient.group.screen

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.util.Log
import com.example.vidoclient.group.session.GroupSessionStore
import com.example.vidoclient.group.session.GroupWireProtocol
import com.example.vidoclient.network.VidoSocketHolder
import com.example.vidoclient.screen.ScreenCaptureService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object GroupScreenSessionManager {

    /**
     * The usual source path is IDLE, then REQUESTED from toggleFromLeader, NEED_CAPTURE on
     * source_start, READY from sourcePrepared, and STREAMING on source_active; ERROR or IDLE can
     * be reached from several points.
     */
    enum class SourcePhase {
        IDLE,
        REQUESTED,
        NEED_CAPTURE,
        READY,
        STREAMING,
        ERROR
    }

    data class UiState(
        val sourcePhase: SourcePhase = SourcePhase.IDLE,
        val sourceCommand: String = "",
        val sourceKey: GroupScreenProtocol.Key? = null,
        val sourceMessage: String = "",
        val viewKey: GroupScreenProtocol.Key? = null,
        val viewClass: Boolean = false,
        val viewBitmap: Bitmap? = null,
        val viewMessage: String = "",
        val showViewer: Boolean = false
    ) {
        /**
         * This stays true after hideViewer, because hiding clears only the bitmap and showViewer
         * and keeps viewKey.
         */
        val isViewing: Boolean get() = viewKey != null
    }

    private val lock = Any()
    private val mutable = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = mutable

    /**
     * The viewer fields are kept across hideViewer so that reopenViewer can reconnect with the
     * same host, port and token. Only closeViewerInternal clears all three.
     */
    private var viewer: GroupScreenViewerReceiver? = null
    private var viewerHost: String = ""
    private var viewerCommand: GroupScreenProtocol.Command? = null

    fun onTeacherCommand(context: Context, raw: String, teacherHost: String): Boolean {
        // A line that does not parse returns whatever accepts reports for it, so the caller can
        // tell whether the line belonged to this protocol. Every parsed line returns true, even
        // when it is ignored.
        val command = GroupScreenProtocol.parse(raw) ?: return GroupScreenProtocol.accepts(raw)
        val currentSession = GroupSessionStore.state.value
        synchronized(lock) {
            when (command.action) {
                "source_start" -> {
                    val key = command.key ?: return true
                    // source_start is honoured only when this device leads the exact session and
                    // group named in the key.
                    if (currentSession?.isLeader != true ||
                        currentSession.sessionId != key.sessionId ||
                        currentSession.groupId != key.groupId
                    ) return true
                    val current = mutable.value
                    // A repeated source_start for the same key while capture is pending or running
                    // is ignored, so capture does not restart.
                    if (current.sourceKey == key &&
                        current.sourcePhase in setOf(
                            SourcePhase.NEED_CAPTURE,
                            SourcePhase.READY,
                            SourcePhase.STREAMING
                        )
                    ) return true
                    // Any old source and any viewer are torn down first, so the new key starts
                    // from a clean state.
                    stopSourceInternal(context)
                    closeViewerInternal()
                    mutable.value = mutable.value.copy(
                        sourcePhase = SourcePhase.NEED_CAPTURE,
                        sourceCommand = raw,
                        sourceKey = key,
                        sourceMessage = "Cần quyền chia sẻ màn hình Android"
                    )
                }
                "source_active" -> {
                    val key = command.key
                    // Only READY moves to STREAMING. An activation that arrives in NEED_CAPTURE or
                    // any other phase is dropped.
                    if (key != null && mutable.value.sourceKey == key &&
                        mutable.value.sourcePhase == SourcePhase.READY
                    ) {
                        mutable.value = mutable.value.copy(
                            sourcePhase = SourcePhase.STREAMING,
                            sourceMessage = "Đang phát màn hình cho nhóm"
                        )
                    }
                }
                "source_stop" -> {
                    val key = command.key
                    // A stop with the matching key ends the source. Any other stop only cancels an
                    // outstanding request.
                    if (key != null && key == mutable.value.sourceKey) {
                        stopSourceInternal(context)
                    } else if (mutable.value.sourcePhase == SourcePhase.REQUESTED) {
                        mutable.value = mutable.value.copy(sourcePhase = SourcePhase.IDLE)
                    }
                }
                "view_start" -> {
                    val key = command.key ?: return true
                    // A group view needs a non-leader member of the same session and group.
                    val joined = currentSession != null &&
                        currentSession.sessionId == key.sessionId &&
                        currentSession.groupId == key.groupId &&
                        !currentSession.isLeader
                    // A class presentation is also accepted with no session at all, or with the
                    // same session whatever the group or role.
                    val leaderPreview = command.presentationClass &&
                        (currentSession == null || currentSession.sessionId == key.sessionId)
                    if ((!joined && !leaderPreview) || teacherHost.isBlank()) return true
                    val current = mutable.value
                    // A different host, token or port counts as a new stream and causes a
                    // reconnect. Only a full match is treated as a duplicate.
                    if (current.viewKey == key && viewerHost == teacherHost && viewer != null &&
                        viewerCommand?.token == command.token &&
                        viewerCommand?.port == command.port
                    ) return true
                    closeViewerInternal()
                    stopSourceInternal(context)
                    // The host and command are set only after closeViewerInternal, because that
                    // call blanks them.
                    viewerHost = teacherHost
                    viewerCommand = command
                    mutable.value = mutable.value.copy(
                        viewKey = key,
                        viewClass = command.presentationClass,
                        viewBitmap = null,
                        viewMessage = "Đang kết nối màn hình nhóm",
                        showViewer = true
                    )
                    startViewerLocked()
                }
                "view_stop" -> {
                    val key = command.key
                    if (key != null && key == mutable.value.viewKey) closeViewerInternal()
                }
                "rejected" -> {
                    // A rejection matters only while a request is pending. In later phases it is
                    // ignored.
                    if (mutable.value.sourcePhase == SourcePhase.REQUESTED) {
                        mutable.value = mutable.value.copy(
                            sourcePhase = SourcePhase.IDLE,
                            sourceMessage = "Máy giáo viên từ chối: ${command.reason}"
                        )
                    }
                }
            }
            return true
        }
    }

    fun toggleFromLeader(): Boolean {
        synchronized(lock) {
            val session = GroupSessionStore.state.value ?: return false
            // A new request is refused while one is pending, while capture permission is awaited,
            // or while this device is viewing.
            if (!session.isLeader ||
                mutable.value.sourcePhase == SourcePhase.REQUESTED ||
                mutable.value.sourcePhase == SourcePhase.NEED_CAPTURE ||
                mutable.value.viewKey != null
            ) return false
            val line = GroupScreenProtocol.encode("request", session.sessionId, session.groupId)
                ?: return false
            val sent = VidoSocketHolder.socketClient?.sendGroupCommand(line) == true
            // A send made while READY or STREAMING leaves the phase unchanged, and the method
            // still returns true.
            if (sent && mutable.value.sourcePhase in setOf(SourcePhase.IDLE, SourcePhase.ERROR)) {
                mutable.value = mutable.value.copy(
                    sourcePhase = SourcePhase.REQUESTED,
                    sourceMessage = "Đang chờ giáo viên cấp quyền phát"
                )
            }
            return sent
        }
    }

    /**
     * Called by the capture side with the raw command from pendingCaptureCommand and the local
     * port it opened. It succeeds only if that key is still the one awaiting capture.
     */
    fun sourcePrepared(rawCommand: String, port: Int): Boolean {
        val command = GroupScreenProtocol.parse(rawCommand) ?: return false
        val key = command.key ?: return false
        synchronized(lock) {
            if (mutable.value.sourceKey != key ||
                mutable.value.sourcePhase != SourcePhase.NEED_CAPTURE
            ) return false
            val line = GroupScreenProtocol.encode(
                "ready", key.sessionId, key.groupId, key.streamId, port
            )
            // If the line cannot be encoded or sent, the phase becomes ERROR but sourceKey is
            // kept, so a later source_stop with that key still stops capture.
            val sent = line != null && VidoSocketHolder.socketClient?.sendGroupCommand(line) == true
            if (!sent) {
                mutable.value = mutable.value.copy(
                    sourcePhase = SourcePhase.ERROR,
                    sourceMessage = "Không gửi được READY tới giáo viên"
                )
                return false
            }
            mutable.value = mutable.value.copy(
                sourcePhase = SourcePhase.READY,
                sourceMessage = "Nguồn màn hình đã sẵn sàng; đang chờ relay"
            )
            return true
        }
    }

    fun sourceFailed(rawCommand: String, reason: String) {
        val command = GroupScreenProtocol.parse(rawCommand) ?: return
        val key = command.key ?: return
        synchronized(lock) {
            // The error line is sent without checking the result, and local state is cleared
            // either way. For example, a 200-character reason is shown as its first 150
            // characters.
            if (mutable.value.sourceKey != key) return
            GroupScreenProtocol.encode(
                "error", key.sessionId, key.groupId, key.streamId, reason = reason
            )?.let { VidoSocketHolder.socketClient?.sendGroupCommand(it) }
            mutable.value = mutable.value.copy(
                sourcePhase = SourcePhase.ERROR,
                sourceCommand = "",
                sourceKey = null,
                sourceMessage = reason.take(150)
            )
        }
    }

    /**
     * Unlike sourceFailed, this needs no command and uses whatever source key is current. It does
     * nothing when there is none.
     */
    fun sourceLost(reason: String) {
        synchronized(lock) {
            val key = mutable.value.sourceKey ?: return
            GroupScreenProtocol.encode(
                "error", key.sessionId, key.groupId, key.streamId, reason = reason
            )?.let { VidoSocketHolder.socketClient?.sendGroupCommand(it) }
            mutable.value = mutable.value.copy(
                sourcePhase = SourcePhase.ERROR,
                sourceCommand = "",
                sourceKey = null,
                sourceMessage = reason.take(150)
            )
        }
    }

    /**
     * Returns an empty string in every phase except NEED_CAPTURE, so a stale command cannot start
     * capture.
     */
    fun pendingCaptureCommand(): String = synchronized(lock) {
        if (mutable.value.sourcePhase == SourcePhase.NEED_CAPTURE) mutable.value.sourceCommand else ""
    }

    /**
     * A source needs the same session and group and the leader role; a class view needs only the
     * same session, or none, as when it was accepted; a group view also needs the same group and a
     * non-leader role.
     */
    fun syncWithGroup(context: Context) {
        synchronized(lock) {
            val session = GroupSessionStore.state.value
            if (mutable.value.sourceKey != null &&
                (session == null || session.sessionId != mutable.value.sourceKey?.sessionId ||
                        session.groupId != mutable.value.sourceKey?.groupId || !session.isLeader)
            ) stopSourceInternal(context)
            if (mutable.value.viewKey != null &&
                (if (session == null) !mutable.value.viewClass else (session.sessionId != mutable.value.viewKey?.sessionId ||
                        (!mutable.value.viewClass && (session.groupId != mutable.value.viewKey?.groupId ||
                                session.isLeader))))
            ) closeViewerInternal()
            // Leaving the session also drops a pending request, which would otherwise wait forever
            // for an answer that no longer applies.
            if (session == null && mutable.value.sourcePhase == SourcePhase.REQUESTED) {
                mutable.value = mutable.value.copy(sourcePhase = SourcePhase.IDLE)
            }
        }
    }

    /**
     * Only the receiver and the displayed frame are dropped. The key, host and command stay so the
     * viewer can be reopened.
     */
    fun hideViewer() = synchronized(lock) {
        viewer?.stop()
        viewer = null
        mutable.value = mutable.value.copy(viewBitmap = null, showViewer = false)
    }

    fun reopenViewer() = synchronized(lock) {
        // This runs only when the viewer was hidden rather than closed, meaning a key, command and
        // host remain but no receiver exists.
        if (viewer == null && mutable.value.viewKey != null && viewerCommand != null && viewerHost.isNotBlank()) {
            mutable.value = mutable.value.copy(
                viewMessage = "Đang kết nối màn hình nhóm",
                showViewer = true
            )
            startViewerLocked()
        }
    }

    /**
     * Both sides are closed before the state is replaced with defaults, so no running capture or
     * receiver is left orphaned.
     */
    fun disconnect(context: Context) = synchronized(lock) {
        closeViewerInternal()
        stopSourceInternal(context)
        mutable.value = UiState()
    }

    /**
     * The caller must already hold the lock. The callbacks capture the key, so frames or status
     * from a receiver that has since been replaced are dropped once viewKey changes.
     */
    private fun startViewerLocked() {
        val command = viewerCommand ?: return
        val key = command.key ?: return
        viewer = GroupScreenViewerReceiver(
            viewerHost, command.port, command.token,
            onStatus = { text -> updateViewerStatus(key, text) },
            onFrame = { bitmap -> updateFrame(key, bitmap) }
        ).also { it.start() }
    }

    private fun stopSourceInternal(context: Context) {
        // The stop intent is sent only when a key exists and capture is reported active.
        // Exceptions from startService are logged and swallowed, and the state is reset
        // regardless.
        if (mutable.value.sourceKey != null && ScreenCaptureService.isCaptureActive()) {
            try {
                val appContext = context.applicationContext
                appContext.startService(Intent(appContext, ScreenCaptureService::class.java).apply {
                    action = "com.example.vidoclient.screen.GROUP_SOURCE_STOP"
                    putExtra("group_stream_id", mutable.value.sourceKey?.streamId ?: "")
                })
            } catch (error: Exception) {
                Log.d("VIDO_GROUP_SCREEN", "Stop source: ${error.message}")
            }
        }
        mutable.value = mutable.value.copy(
            sourcePhase = SourcePhase.IDLE,
            sourceCommand = "",
            sourceKey = null,
            sourceMessage = ""
        )
    }

    private fun closeViewerInternal() {
        viewer?.stop()
        viewer = null
        viewerHost = ""
        viewerCommand = null
        mutable.value = mutable.value.copy(
            viewKey = null,
            viewClass = false,
            viewBitmap = null,
            viewMessage = "",
            showViewer = false
        )
    }

    /**
     * Status text is applied only if it still belongs to the current view key.
     */
    private fun updateViewerStatus(key: GroupScreenProtocol.Key, text: String) {
        synchronized(lock) {
            if (mutable.value.viewKey == key) mutable.value = mutable.value.copy(viewMessage = text)
        }
    }

    private fun updateFrame(key: GroupScreenProtocol.Key, bitmap: Bitmap) {
        synchronized(lock) {
            // Frames that arrive while the viewer is hidden are discarded, so no bitmap is held
            // for a screen that is not shown.
            if (mutable.value.viewKey == key && mutable.value.showViewer) {
                mutable.value = mutable.value.copy(viewBitmap = bitmap, viewMessage = "")
            }
        }
    }
}
