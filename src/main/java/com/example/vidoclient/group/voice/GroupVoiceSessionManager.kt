/*
 * Runs a group voice call that a teacher command starts, as a phase state machine published
 * through a StateFlow. A start command sets WAITING_UI. The UI then claims a permission request,
 * and startFromUi moves the state to CONNECTING and launches a foreground service, which reads its
 * endpoint and reports live, reconnecting or error. Phase changes happen under one lock. Every
 * start and every cancel bumps a request id, so calls that still carry an older id are ignored.
 * syncWithGroup ends the call once the joined group or bound session no longer matches.
 */
package com.example.vidoclient.group.voice

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.example.vidoclient.common.appforeground.VidoForegroundCoordinator
import com.example.vidoclient.group.session.GroupSessionStore
import com.example.vidoclient.group.session.GroupWireProtocol
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object GroupVoiceSessionManager {

  /**
   * ERROR is left only by retryFromUser, by a new start, or by a cancel that resets to IDLE.
   */
  enum class Phase {
    IDLE,
    WAITING_UI,
    REQUESTING_PERMISSION,
    CONNECTING,
    LIVE,
    ERROR,
  }

  /**
   * A reset state has requestId 0, and no real request ever gets 0, because nextId is bumped
   * before each use. chunk and rate are copied from config when a start arrives.
   */
  data class VoiceState(
    val requestId: Long = 0,
    val groupId: Int = 0,
    val phase: Phase = Phase.IDLE,
    val muted: Boolean = false,
    val message: String = "",
    val chunk: Int = 320,
    val rate: Int = 16000,
  )

  data class Endpoint(
    val host: String,
    val port: Int,
    val chunk: Int,
    val rate: Int,
  )

  private val lock = Any()
  private val mutable = MutableStateFlow(VoiceState())
  val state: StateFlow<VoiceState> = mutable

  /**
   * Starts and cancels both bump this. For example, a start takes 1 and a stop bumps it to 2, so a
   * service still holding 1 is refused everywhere, and the next start takes 3.
   */
  private var nextId = 0L
  private var start: GroupVoiceProtocol.Start? = null
  private var teacherHost: String = ""
  private var config: GroupVoiceProtocol.AudioConfig =
    GroupVoiceProtocol.AudioConfig(320, 16000)
  /**
   * Null until startFromUi captures it, so before connecting syncWithGroup compares only the group
   * id.
   */
  private var boundSessionId: String? = null
  /**
   * Read and written outside the lock, so it is marked volatile for cross-thread visibility.
   */
  @Volatile
  private var presentationPaused: Boolean = false

  /**
   * Only later starts pick up the stored config, because the current state already holds its own
   * chunk and rate.
   */
  fun noteAudioConfig(command: String): Boolean {
    val parsed = GroupVoiceProtocol.decodeAudioConfig(command) ?: return false
    synchronized(lock) { config = parsed }
    return true
  }

  /**
   * Returns true for any voice command, valid or not, so the caller treats it as consumed.
   */
  fun onTeacherCommand(raw: String, connectedHost: String): Boolean {
    if (!GroupVoiceProtocol.isVoiceCommand(raw)) return false
    synchronized(lock) {
      if (GroupVoiceProtocol.isStop(raw)) {
        cancelLocked()
        return true
      }
      val parsed = GroupVoiceProtocol.decodeStart(raw)
      // An invalid command leaves ERROR with start cleared, so retryFromUser cannot revive it.
      if (parsed == null || connectedHost.isBlank()) {
        cancelLocked()
        mutable.value = VoiceState(
          phase = Phase.ERROR,
          message = "Lệnh thoại nhóm không hợp lệ",
        )
        return true
      }
      val current = mutable.value
      // A repeated start for the session already in progress is ignored.
      val sameActive =
        start?.groupId == parsed.groupId &&
          start?.port == parsed.port &&
          teacherHost == connectedHost &&
          current.phase in setOf(
            Phase.WAITING_UI,
            Phase.REQUESTING_PERMISSION,
            Phase.CONNECTING,
            Phase.LIVE,
          )
      if (sameActive) return true
      nextId += 1
      start = parsed
      teacherHost = connectedHost.trim()
      // A new start drops the old session binding and pause flag, and the fresh VoiceState also
      // resets muted to false.
      boundSessionId = null
      presentationPaused = false
      mutable.value = VoiceState(
        requestId = nextId,
        groupId = parsed.groupId,
        phase = Phase.WAITING_UI,
        message = "Giáo viên đã mở thoại nhóm; đang chờ VIDO và quyền micro",
        chunk = config.chunk,
        rate = config.rate,
      )
      return true
    }
  }

  /**
   * Returns true only when it cancelled the call.
   */
  fun syncWithGroup(): Boolean {
    synchronized(lock) {
      val current = mutable.value
      if (current.phase == Phase.IDLE) return false
      val group = GroupSessionStore.state.value
      if (
        group == null ||
          group.groupId != current.groupId ||
          (boundSessionId != null && boundSessionId != group.sessionId)
      ) {
        cancelLocked()
        return true
      }
      return false
    }
  }

  fun isWaitingForUi(): Boolean {
    synchronized(lock) {
      val current = mutable.value
      return current.phase == Phase.WAITING_UI && readyForGroupLocked(current)
    }
  }

  // True when a voice start is pending and the joined group matches it.
  private fun readyForGroupLocked(current: VoiceState): Boolean {
    if (start == null) return false
    val group = GroupSessionStore.state.value
    return group != null && group.groupId == current.groupId
  }

  /**
   * Hands out the id at most once per wait, because moving to REQUESTING_PERMISSION makes any
   * second caller get null.
   */
  fun claimPermissionRequest(): Long? {
    synchronized(lock) {
      val current = mutable.value
      if (
        current.phase != Phase.WAITING_UI ||
          !readyForGroupLocked(current) ||
          !VidoForegroundCoordinator.isUiResumed()
      ) return null
      mutable.value = current.copy(phase = Phase.REQUESTING_PERMISSION)
      return current.requestId
    }
  }

  fun permissionDenied(requestId: Long) {
    synchronized(lock) {
      val current = mutable.value
      if (current.requestId == requestId && current.phase == Phase.REQUESTING_PERMISSION) {
        mutable.value = current.copy(
          phase = Phase.ERROR,
          message = "Chưa cấp quyền micro. Bấm Thử lại để tham gia.",
        )
      }
    }
  }

  /**
   * Going back to WAITING_UI lets the next claim ask for permission again after the UI resumes.
   */
  fun deferUntilResume(requestId: Long) {
    synchronized(lock) {
      val current = mutable.value
      if (current.requestId == requestId && current.phase == Phase.REQUESTING_PERMISSION) {
        mutable.value = current.copy(phase = Phase.WAITING_UI)
      }
    }
  }

  fun retryFromUser() {
    synchronized(lock) {
      val current = mutable.value
      if (current.phase == Phase.ERROR && start != null && readyForGroupLocked(current)) {
        mutable.value = current.copy(
          phase = Phase.WAITING_UI,
          message = "Đang thử kết nối lại thoại nhóm",
        )
      }
    }
  }

  /**
   * The foreground and permission checks run before the lock is taken. The id and phase are then
   * checked again under the lock, and the service is started after the lock is released.
   */
  fun startFromUi(context: Context, requestId: Long): Boolean {
    val app = context.applicationContext
    if (!VidoForegroundCoordinator.isUiResumed()) return false
    if (
      ContextCompat.checkSelfPermission(
        app,
        android.Manifest.permission.RECORD_AUDIO,
      ) != PackageManager.PERMISSION_GRANTED
    ) return false
    synchronized(lock) {
      val current = mutable.value
      if (
        current.requestId != requestId ||
          !readyForGroupLocked(current) ||
          current.phase !in setOf(Phase.WAITING_UI, Phase.REQUESTING_PERMISSION)
      ) return false
      // The call is tied to the session joined right now, so syncWithGroup can later cancel if the
      // session changes.
      boundSessionId = GroupSessionStore.state.value?.sessionId
      mutable.value = current.copy(
        phase = Phase.CONNECTING,
        message = "Đang kết nối mixer thoại nhóm",
      )
    }
    return try {
      ContextCompat.startForegroundService(
        app,
        Intent(app, GroupVoiceForegroundService::class.java)
          .setAction("com.example.vidoclient.group.voice.START")
          .putExtra("request_id", requestId),
      )
      true
    } catch (error: Exception) {
      // If the service cannot start, the request moves to ERROR, provided it is still current.
      reportError(requestId, "Android không cho khởi động micro: ${error.message}")
      false
    }
  }

  /**
   * Gives the service its connection target only while this request is CONNECTING or LIVE and the
   * group still matches. The host is the trimmed teacher host.
   */
  fun endpointFor(requestId: Long): Endpoint? {
    synchronized(lock) {
      val current = mutable.value
      val active = start ?: return null
      if (
        current.requestId != requestId ||
          !readyForGroupLocked(current) ||
          current.phase !in setOf(Phase.CONNECTING, Phase.LIVE)
      ) return null
      return Endpoint(
        host = teacherHost,
        port = active.port,
        chunk = current.chunk,
        rate = current.rate,
      )
    }
  }

  /**
   * Lets the service poll whether it should keep running. It turns false after any cancel or new
   * start.
   */
  fun isCurrent(requestId: Long): Boolean = endpointFor(requestId) != null

  fun reportLive(requestId: Long) {
    synchronized(lock) {
      val current = mutable.value
      if (current.requestId == requestId && current.phase == Phase.CONNECTING) {
        mutable.value = current.copy(phase = Phase.LIVE, message = "Đang thoại nhóm")
      }
    }
  }

  /**
   * Moves LIVE back to CONNECTING, so a later reportLive can move it to LIVE again.
   */
  fun reportReconnecting(requestId: Long) {
    synchronized(lock) {
      val current = mutable.value
      if (
        current.requestId == requestId &&
          current.phase in setOf(Phase.LIVE, Phase.CONNECTING)
      ) {
        mutable.value = current.copy(
          phase = Phase.CONNECTING,
          message = "Mất kết nối âm thanh, đang thử lại",
        )
      }
    }
  }

  /**
   * Messages are cut to 200 characters. Any phase except IDLE can move to ERROR, so a stale id
   * cannot overwrite a newer request.
   */
  fun reportError(requestId: Long, message: String) {
    synchronized(lock) {
      val current = mutable.value
      if (current.requestId == requestId && current.phase != Phase.IDLE) {
        mutable.value = current.copy(
          phase = Phase.ERROR,
          message = message.take(200),
        )
      }
    }
  }

  /**
   * Ignored until connecting starts, so a mute set earlier does not carry over.
   */
  fun setMuted(value: Boolean) {
    synchronized(lock) {
      val current = mutable.value
      if (current.phase in setOf(Phase.CONNECTING, Phase.LIVE)) {
        mutable.value = current.copy(muted = value)
      }
    }
  }

  fun isMuted(): Boolean = mutable.value.muted

  fun isPresentationPaused(): Boolean = presentationPaused

  fun setPresentationPaused(paused: Boolean) {
    presentationPaused = paused
  }

  /**
   * Bumping the id here also makes the running service's next endpointFor return null.
   */
  fun stop() {
    synchronized(lock) { cancelLocked() }
  }

  // Invalidates the current request id and resets to the idle state.
  private fun cancelLocked() {
    nextId += 1
    start = null
    teacherHost = ""
    boundSessionId = null
    presentationPaused = false
    mutable.value = VoiceState()
  }

}
