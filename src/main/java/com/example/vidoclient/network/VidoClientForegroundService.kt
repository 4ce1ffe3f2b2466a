package com.example.vidoclient.network

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.example.vidoclient.R
import com.example.vidoclient.appcontrol.StudentCloseAppsManager
import com.example.vidoclient.broadcast.audiobroadcast.AudioBroadcastForegroundController
import com.example.vidoclient.broadcast.audiobroadcast.AudioBroadcastProtocol
import com.example.vidoclient.broadcast.audiobroadcast.AudioBroadcastSessionManager
import com.example.vidoclient.broadcast.audiobroadcast.OpusAudioProtocol
import com.example.vidoclient.broadcast.audiobroadcast.OpusAudioSessionManager
import com.example.vidoclient.broadcast.camerabroadcast.CameraBroadcastProtocol
import com.example.vidoclient.broadcast.samplestudent.SampleNativeProtocol
import com.example.vidoclient.broadcast.screenareabroadcast.ScreenAreaBroadcastProtocol
import com.example.vidoclient.broadcast.screenareabroadcast.ScreenAreaBroadcastSessionManager
import com.example.vidoclient.broadcast.screenbroadcast.ScreenBroadcastProtocol
import com.example.vidoclient.common.appforeground.PendingUiActionStore
import com.example.vidoclient.common.appforeground.VidoForegroundCoordinator
import com.example.vidoclient.exam.ExamSessionManager
import com.example.vidoclient.exam.sendresult.ExamResultOpenManager
import com.example.vidoclient.filetransfer.TeacherFileDownloadQueue
import com.example.vidoclient.filetransfer.TeacherFileReceiver
import com.example.vidoclient.group.bridge.GroupCommandRouter
import com.example.vidoclient.group.filetransfer.GroupFileSessionManager
import com.example.vidoclient.group.screen.GroupScreenSessionManager
import com.example.vidoclient.group.presentation.GroupPresentationSessionManager
import com.example.vidoclient.group.voice.GroupVoiceSessionManager
import com.example.vidoclient.lock.StudentScreenLockManager
import com.example.vidoclient.network.discovery.TeacherIdentityStore
import com.example.vidoclient.record.TeacherRecordAck
import com.example.vidoclient.response.ResponseSessionManager
import com.example.vidoclient.screen.ScreenCaptureService
import com.example.vidoclient.security.disconnect.DisconnectPasswordStore
import com.example.vidoclient.tab.learning_material.slideexercise.SlideExerciseProtocol
import com.example.vidoclient.tab.learning_material.slideexercise.SlideExerciseSessionManager
import com.example.vidoclient.tab.learning_material.slideexercise.reportInvalidSlideExercise
import org.json.JSONObject

/**
 * Owns the app's one VidoSocketClient (published in VidoSocketHolder), so the class connection
 * lives on while the screen is hidden. Every status of the client becomes the package-scoped
 * broadcast ACTION_CLIENT_STATUS; the service stops once the connection has ended.
 */
class VidoClientForegroundService : Service() {
    companion object {
        const val ACTION_CLIENT_STATUS = "com.example.vidoclient.ACTION_CLIENT_STATUS"
        const val ACTION_TEACHER_COMMAND = "com.example.vidoclient.ACTION_TEACHER_COMMAND"
        private const val ACTION_CONNECT = "com.example.vidoclient.ACTION_CONNECT"
        private const val ACTION_DISCONNECT = "com.example.vidoclient.ACTION_DISCONNECT"
        private const val CHANNEL_ID = "vido_client_channel"
        private const val NOTIFICATION_ID = 3002

        @Volatile
        var uiVisible = false
            private set

        fun connect(context: Context, host: String, port: Int, studentName: String) {
            val intent = Intent(context, VidoClientForegroundService::class.java)
                .setAction(ACTION_CONNECT)
                .putExtra("host", host.trim())
                .putExtra("port", port)
                .putExtra("student_name", studentName.trim())
            ContextCompat.startForegroundService(context, intent)
        }

        /** Leaves the class; the service refuses a stop token DisconnectPasswordStore did not issue. */
        fun disconnect(context: Context, stopToken: String) {
            context.startService(
                Intent(context, VidoClientForegroundService::class.java)
                    .setAction(ACTION_DISCONNECT)
                    .putExtra("stop_token", stopToken)
            )
        }

        fun notifyUiVisible(context: Context, visible: Boolean) {
            uiVisible = visible
        }
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private var host = ""
    private var port = 19100
    private var studentName = ""
    private var clientId = ""
    @Volatile
    private var connected = false
    private var hlsAudio = false
    private var opusSession: String? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_CONNECT -> {
                AudioBroadcastForegroundController.update(this, NOTIFICATION_ID, buildNotification(), false)
                // A client that is connecting or connected already is kept.
                if (VidoSocketHolder.socketClient == null) {
                    host = intent.getStringExtra("host").orEmpty()
                    port = intent.getIntExtra("port", 19100)
                    studentName = intent.getStringExtra("student_name").orEmpty()
                    clientId = DeviceIdStore.getClientId(this)
                    // The exam session reads who the student is from here after a restart.
                    getSharedPreferences("vido_client_state", MODE_PRIVATE).edit()
                        .putString("last_client_id", clientId)
                        .putString("last_student_name", studentName)
                        .apply()
                    lateinit var client: VidoSocketClient
                    client = VidoSocketClient(
                        clientId,
                        onStatus = { status -> onClientStatus(client, status) },
                        onMessage = { line -> onTeacherLine(client, line) }
                    )
                    VidoSocketHolder.socketClient = client
                    client.connect(host, port, studentName)
                }
            }
            ACTION_DISCONNECT -> {
                val token = intent.getStringExtra("stop_token").orEmpty()
                if (DisconnectPasswordStore.consumeStopToken(token)) {
                    VidoSocketHolder.socketClient?.disconnect()
                }
            }
        }
        return START_NOT_STICKY
    }

    private fun onClientStatus(client: VidoSocketClient, status: String) {
        // A client that was already dropped stays silent, so "Mất kết nối máy giáo viên" is the
        // last word of a lost connection.
        if (VidoSocketHolder.socketClient !== client) return
        val ended = status == "Mất kết nối máy giáo viên" || status == "Đã ngắt kết nối" ||
            status.startsWith("Lỗi kết nối")
        if (status == "Đã kết nối") connected = true
        if (ended) connected = false
        sendBroadcast(
            Intent(ACTION_CLIENT_STATUS)
                .setPackage(packageName)
                .putExtra("status", status)
                .putExtra("connected", connected)
                .putExtra("host", host)
                .putExtra("port", port)
        )
        if (ended) {
            ResponseSessionManager.onDisconnected(this)
            resetGroupWork()
            // The teacher's view of the screen ends with the class.
            stopService(Intent(this, ScreenCaptureService::class.java))
            VidoSocketHolder.socketClient = null
            client.closeSilently()
            stopSelf()
        }
    }

    private fun onTeacherLine(client: VidoSocketClient, line: String) {
        val json = if (line.trimStart().startsWith("{")) runCatching { JSONObject(line) }.getOrNull() else null
        when (json?.optString("type")) {
            "welcome" -> {
                if (TeacherIdentityStore.confirmWelcome(this, json.optString("server_id"), host, port)) {
                    client.enableMiniScreenAfterWelcome()
                }
            }
            "student_exit_policy" -> {
                val authority = json.optString("authority")
                val revision = json.optInt("revision", 0)
                val status = DisconnectPasswordStore.applyPolicy(this, authority, revision, json.optString("password"))
                client.sendStudentExitPolicyAck(authority, revision, status)
            }
            else -> {
                // Recording receipts, classroom control, quick response and exams work here while
                // the screen is hidden.
                val bare = line.trim().removePrefix("[CMD]").trim()
                if (!TeacherRecordAck.consume(this, bare, client::sendRecordStatus) &&
                    !handleClassroomControl(bare) && !ResponseSessionManager.onTeacherCommand(this, bare) &&
                    !ExamSessionManager.onCommand(
                        this, bare, clientId, host, studentName, sendStatus = client::sendExamStatus
                    ) && !openExamResult(bare) && !receiveTeacherFile(client, bare) &&
                    !handleSlideExercise(bare) && !deferViewerStart(bare) && !handleTeacherAudio(client, bare) &&
                    !handleGroupWork(bare)
                ) {
                    // Every other line is the screen's: TeacherCommandReceiver dispatches it.
                    sendBroadcast(
                        Intent(ACTION_TEACHER_COMMAND)
                            .setPackage(packageName)
                            .putExtra("command", line)
                            .putExtra("raw_message", line)
                    )
                }
            }
        }
    }

    /** The teacher's result page ("open <url>"): opened now while the screen is up, else once it is. */
    private fun openExamResult(command: String): Boolean {
        if (!ExamResultOpenManager.storeFromTeacher(this, command)) return ExamResultOpenManager.isResultCommand(command)
        if (VidoForegroundCoordinator.isUiResumed()) {
            sendBroadcast(Intent(ExamResultOpenManager.ACTION_RESULT_AVAILABLE).setPackage(packageName))
        } else if (VidoForegroundCoordinator.bringToFront(this) == VidoForegroundCoordinator.Result.FAILED) {
            ExamResultOpenManager.showFallbackNotification(this)
        }
        return true
    }

    /**
     * A file from the teacher: downloaded in turn, acknowledged (file_transfer_result), then handed
     * to the screen (file_ready) to be opened as the command asks.
     */
    private fun receiveTeacherFile(client: VidoSocketClient, command: String): Boolean {
        if (!TeacherFileReceiver.isTeacherFileCommand(command)) return false
        TeacherFileDownloadQueue.enqueue {
            val result = TeacherFileReceiver.receiveFromTeacher(this, command)
            val ack = TeacherFileReceiver.getAckInfo(command)
            client.sendTeacherFileResult(
                ack.xferId, if (result.success) result.fileName else ack.fileName, result.success,
                if (result.success) "" else result.message
            )
            if (result.success) {
                sendBroadcast(
                    Intent(ACTION_TEACHER_COMMAND)
                        .setPackage(packageName)
                        .putExtra("file_ready", true)
                        .putExtra("file_uri", result.uri?.toString())
                        .putExtra("file_name", result.fileName)
                        .putExtra("file_mime", result.mimeType)
                        .putExtra("file_open_file", result.openFile)
                        .putExtra("file_open_folder", result.openFolder)
                        .putExtra("file_relative_folder", result.relativeFolder)
                )
            }
        }
        return true
    }

    /** Slide exercises: a valid start opens the exercise (the app comes to the front), a stop ends it. */
    private fun handleSlideExercise(command: String): Boolean {
        when {
            SlideExerciseProtocol.isStart(command) -> SlideExerciseSessionManager.onStart(this, command, host)
                .onSuccess { VidoForegroundCoordinator.bringToFront(this) }
                .onFailure { reportInvalidSlideExercise(host, command, it.message ?: "Bài tập không hợp lệ.") }
            SlideExerciseProtocol.isStop(command) ->
                SlideExerciseProtocol.stopId(command)?.let { SlideExerciseSessionManager.onStop(this, it) }
            else -> return false
        }
        return true
    }

    /**
     * A broadcast start while the screen is hidden: kept for the screen, which opens its viewer once
     * it is back (the app is brought to the front). A stop drops a start still kept.
     */
    private fun deferViewerStart(command: String): Boolean {
        for ((feature, isStart, isStop) in viewerCommands) {
            if (isStop(command)) PendingUiActionStore.clear(this, feature)
            if (!isStart(command) || VidoForegroundCoordinator.isUiResumed()) continue
            // The area's fullscreen commands that follow apply to the kept start.
            if (feature == PendingUiActionStore.SCREEN_AREA_BROADCAST) ScreenAreaBroadcastSessionManager.noteStart(command)
            PendingUiActionStore.announceStart(this, feature, command)
            VidoForegroundCoordinator.bringToFront(this)
            return true
        }
        return false
    }

    private val viewerCommands = listOf(
        Triple(PendingUiActionStore.SCREEN_BROADCAST, ScreenBroadcastProtocol::isStart, ScreenBroadcastProtocol::isStop),
        Triple(PendingUiActionStore.SCREEN_AREA_BROADCAST, ScreenAreaBroadcastProtocol::isStart, ScreenAreaBroadcastProtocol::isStop),
        Triple(PendingUiActionStore.CAMERA_BROADCAST, CameraBroadcastProtocol::isStart, CameraBroadcastProtocol::isStop),
        Triple(PendingUiActionStore.SAMPLE_STUDENT_VIEW, SampleNativeProtocol::isViewStart, SampleNativeProtocol::isViewStop),
    )

    /**
     * The teacher's audio broadcast, HLS or Opus over UDP, plays here so it goes on while the screen
     * is hidden; the service is a media-playback one while either plays. Opus status goes to the
     * teacher, STOPPED once its stop is done.
     */
    private fun handleTeacherAudio(client: VidoSocketClient, command: String): Boolean {
        when (val hls = AudioBroadcastProtocol.parse(command)) {
            is AudioBroadcastProtocol.Command.Start -> {
                AudioBroadcastSessionManager.start(this, hls.url)
                hlsAudio = AudioBroadcastProtocol.isValidHlsUrl(hls.url)
            }
            AudioBroadcastProtocol.Command.Stop -> {
                AudioBroadcastSessionManager.stop()
                hlsAudio = false
            }
            null -> when (val opus = OpusAudioProtocol.parse(command)) {
                is OpusAudioProtocol.Command.Prepare -> {
                    OpusAudioSessionManager.prepare(this, opus, client::sendAudioOpusStatus)
                    opusSession = opus.sessionId
                }
                is OpusAudioProtocol.Command.Stop -> {
                    OpusAudioSessionManager.stop(opus.sessionId)
                    client.sendAudioOpusStatus(opus.sessionId, "STOPPED", 0, 0, "Đã dừng")
                    if (opusSession == opus.sessionId) opusSession = null
                }
                null -> return false
            }
        }
        AudioBroadcastForegroundController.update(this, NOTIFICATION_ID, buildNotification(), hlsAudio || opusSession != null)
        return true
    }

    /**
     * Group work: the session and the leader vote, group voice, presentations, the group screen and
     * group files go on here while the screen is hidden; each part follows each session change. The audio format is
     * noted and still goes on to the screen's teaching audio.
     */
    private fun handleGroupWork(command: String): Boolean {
        GroupVoiceSessionManager.noteAudioConfig(command)
        when {
            GroupCommandRouter.accepts(command) -> {
                GroupCommandRouter.onTeacherCommand(command)
                GroupVoiceSessionManager.syncWithGroup()
                GroupPresentationSessionManager.syncWithGroup()
                GroupScreenSessionManager.syncWithGroup(this)
                GroupFileSessionManager.syncWithGroup()
            }
            // The microphone is asked for by the screen, so a waiting start brings the app up.
            GroupVoiceSessionManager.onTeacherCommand(command, host) ->
                if (GroupVoiceSessionManager.isWaitingForUi()) VidoForegroundCoordinator.bringToFront(this)
            else -> return GroupPresentationSessionManager.onTeacherCommand(command, host) ||
                GroupScreenSessionManager.onTeacherCommand(this, command, host) ||
                GroupFileSessionManager.onTeacherCommand(this, command, host)
        }
        return true
    }

    private fun resetGroupWork() {
        GroupCommandRouter.disconnected()
        GroupVoiceSessionManager.stop()
        GroupPresentationSessionManager.stop()
        GroupScreenSessionManager.disconnect(this)
        GroupFileSessionManager.disconnected()
    }

    /** Screen lock, internet block and "close other apps"; false for any other command. */
    private fun handleClassroomControl(command: String): Boolean {
        when (command.substringBefore('|')) {
            "__lock_screen__" -> mainHandler.post {
                val message = command.substringAfter('|', "").trim()
                val shown = if (message.isBlank()) StudentScreenLockManager.show(this)
                else StudentScreenLockManager.show(this, message)
                // Without the overlay permission the lock waits (restoreIfNeeded) until it is given.
                if (!shown && !StudentScreenLockManager.canDrawOverlays(this)) {
                    StudentScreenLockManager.openOverlayPermissionSettings(this)
                }
            }
            "__unlock_screen__" -> mainHandler.post { StudentScreenLockManager.hide(this) }
            "__internet_block__" ->
                if (command.substringAfter('|', "0").trim().lowercase() in setOf("1", "true", "on", "yes")) {
                    VidoNetBlockVpnService.startBlock(this)
                } else {
                    VidoNetBlockVpnService.stopBlock(this)
                }
            "__close_apps__" -> StudentCloseAppsManager.closeOpenAppsForClass(this)
            else -> return false
        }
        return true
    }

    private fun buildNotification() = NotificationCompat.Builder(this, CHANNEL_ID)
        .setSmallIcon(R.mipmap.ic_launcher)
        .setContentTitle("VIDO")
        .setContentText("Đang kết nối lớp học")
        .setOngoing(true)
        .build()
        .also {
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "VIDO", NotificationManager.IMPORTANCE_LOW)
            )
        }

    override fun onDestroy() {
        VidoSocketHolder.socketClient?.let {
            it.closeSilently()
            ResponseSessionManager.onDisconnected(this)
            resetGroupWork()
        }
        VidoSocketHolder.socketClient = null
        super.onDestroy()
    }
}
