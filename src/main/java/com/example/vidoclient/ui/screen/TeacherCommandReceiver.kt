/*
 * Receives teacher-command broadcasts and routes each one to one of two handlers. It holds the
 * screen's Compose state holders, permission launchers, coroutine scope and services only so it
 * can pass them on. An intent with the file-ready flag is rebuilt into a successful
 * TeacherFileReceiver.ReceiveResult and handed to handleTeacherFileAfterReceived. Any other intent
 * must carry a command string, which goes to handleCommandFromService together with every held
 * dependency. The receiver changes no state directly; every effect comes from those two handlers,
 * so its own logic is limited to filtering and choosing a branch.
 */
package com.example.vidoclient.ui.screen

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Handler

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

import com.example.vidoclient.chat.ChatState
import com.example.vidoclient.filetransfer.TeacherFileReceiver
import com.example.vidoclient.record.StudentAudioRecorder
import com.example.vidoclient.survey.StudentSurvey
import com.example.vidoclient.survey.StudentSurveyResult
import com.example.vidoclient.talk_listen.TeachingAudioClient

import kotlinx.coroutines.CoroutineScope

/**
 * Constructor arguments are stored only so they can be forwarded by name to the two handlers. A
 * handler that needs another piece of state must also get a matching parameter here, or the call
 * below will not compile.
 */
class TeacherCommandReceiver(
    private val mainHandler: Handler,
    private val context: Context,
    private val showTeacherFileEditNotice: MutableState<Boolean>,
    private val teacherFileEditResult: MutableState<TeacherFileReceiver.ReceiveResult?>,
    private val teacherFileEditFolderPath: MutableState<String?>,
    private val clientStatePrefs: SharedPreferences,
    private val chatState: ChatState,
    private val lastMessage: MutableState<String>,
    private val currentSurvey: MutableState<StudentSurvey?>,
    private val showSurveyDialog: MutableState<Boolean>,
    private val showTeacherMedia: MutableState<Boolean>,
    private val currentSurveyResult: MutableState<StudentSurveyResult?>,
    private val showSurveyResultDialog: MutableState<Boolean>,
    private val studentName: MutableState<String?>,
    private val attendanceName: MutableState<String>,
    private val showAttendanceDialog: MutableState<Boolean>,
    private val sendFileBlocked: MutableState<Boolean>,
    private val teachingAudioClient: TeachingAudioClient,
    private val teachingMode: MutableState<String>,
    private val scope: CoroutineScope,
    private val teacherIp: MutableState<String>,
    private val studentAudioRecorder: StudentAudioRecorder,
    private val teacherRecordPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val recording: MutableState<Boolean>,
    private val playingBack: MutableState<Boolean>,
    private val submittingRecording: MutableState<Boolean>,
    private val androidClientId: String,
    private val teachingAudioChunk: MutableState<Int>,
    private val teachingAudioRate: MutableState<Int>,
    private val teachingMicPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val pendingTeachingTalk: MutableState<Boolean>,
    private val raiseHandBlocked: MutableState<Boolean>,
    private val handRaised: MutableState<Boolean>,
    private val teacherMediaUrl: MutableState<String>,
    private val teacherMediaPositionMs: MutableState<Long>,
    private val teacherMediaSpeed: MutableState<Float>,
    private val teacherMediaVolume: MutableState<Float>,
    private val teacherMediaPlaying: MutableState<Boolean>,
    private val teacherMediaCommand: MutableState<String>,
    private val teacherMediaCommandSeq: MutableState<Int>,
    private val showSampleNativeViewer: MutableState<Boolean>,
    private val showNativeAreaBroadcast: MutableState<Boolean>,
    private val showNativeCameraBroadcast: MutableState<Boolean>,
    private val sampleNativeViewCommand: MutableState<String>,
    private val showNativeBroadcast: MutableState<Boolean>,
    private val nativeBroadcastCommand: MutableState<String>,
    private val nativeAreaBroadcastCommand: MutableState<String>,
    private val nativeCameraBroadcastCommand: MutableState<String>,
    private val pendingStartScreenCapture: MutableState<Boolean>,
    private val noticeTitle: MutableState<String>,
    private val noticeMessage: MutableState<String>,
    private val showNoticeDialog: MutableState<Boolean>
) : BroadcastReceiver() {
    // Both handlers are given the context passed to the constructor, not the receiverContext that
    // the system supplies with the broadcast.
    override fun onReceive(receiverContext: Context, intent: Intent?) {
        // Null intents and intents with any other action are ignored before any extra is read, so
        // nothing below runs for them.
        if (intent == null || intent.action != "com.example.vidoclient.ACTION_TEACHER_COMMAND") {
            return
        }
        // The file-ready branch takes priority. An intent carrying both this flag and a command is
        // handled only as a received file, and its command is never dispatched because of the
        // return that follows.
        if (intent.getBooleanExtra("file_ready", false)) {
            // Tệp từ giáo viên đã được nhận: dựng ReceiveResult rồi xử lý tiếp.
            val result = TeacherFileReceiver.ReceiveResult(
                success = true,
                message = "Đã nhận tệp từ giáo viên",
                uri = intent.getStringExtra("file_uri")?.takeIf { it.isNotBlank() }?.let(Uri::parse),
                fileName = intent.getStringExtra("file_name").orEmpty(),
                mimeType = intent.getStringExtra("file_mime").orEmpty(),
                openFile = intent.getBooleanExtra("file_open_file", false),
                openFolder = intent.getBooleanExtra("file_open_folder", false),
                relativeFolder = intent.getStringExtra("file_relative_folder").orEmpty()
            )
            // The result is always marked successful with a fixed message, since the sender only
            // broadcasts file_ready after the file has arrived. The uri is null when file_uri is
            // absent or blank. Name, MIME type and relative folder fall back to empty strings, and
            // both open flags fall back to false. For example, file_uri "" with no file_name extra
            // gives uri null and fileName "".
            handleTeacherFileAfterReceived(
                mainHandler = mainHandler,
                context = context,
                showTeacherFileEditNotice = showTeacherFileEditNotice,
                teacherFileEditResult = teacherFileEditResult,
                teacherFileEditFolderPath = teacherFileEditFolderPath,
                result = result
            )
            // Returning here stops the same broadcast from also being treated as a teacher
            // command.
            return
        }
        // A broadcast with neither the file flag nor a command extra is dropped silently, and no
        // state is reset.
        val command = intent.getStringExtra("command") ?: return
        // Forwards the command with every held dependency. Which dialogs open, and how chat,
        // survey, recording, media, native view or screen-capture state change, is decided
        // entirely inside handleCommandFromService, not in this receiver.
        handleCommandFromService(
            context = context,
            clientStatePrefs = clientStatePrefs,
            chatState = chatState,
            lastMessage = lastMessage,
            currentSurvey = currentSurvey,
            showSurveyDialog = showSurveyDialog,
            showTeacherMedia = showTeacherMedia,
            currentSurveyResult = currentSurveyResult,
            showSurveyResultDialog = showSurveyResultDialog,
            studentName = studentName,
            attendanceName = attendanceName,
            showAttendanceDialog = showAttendanceDialog,
            sendFileBlocked = sendFileBlocked,
            teachingAudioClient = teachingAudioClient,
            teachingMode = teachingMode,
            scope = scope,
            teacherIp = teacherIp,
            studentAudioRecorder = studentAudioRecorder,
            teacherRecordPermissionLauncher = teacherRecordPermissionLauncher,
            recording = recording,
            playingBack = playingBack,
            mainHandler = mainHandler,
            submittingRecording = submittingRecording,
            androidClientId = androidClientId,
            teachingAudioChunk = teachingAudioChunk,
            teachingAudioRate = teachingAudioRate,
            teachingMicPermissionLauncher = teachingMicPermissionLauncher,
            pendingTeachingTalk = pendingTeachingTalk,
            raiseHandBlocked = raiseHandBlocked,
            handRaised = handRaised,
            teacherMediaUrl = teacherMediaUrl,
            teacherMediaPositionMs = teacherMediaPositionMs,
            teacherMediaSpeed = teacherMediaSpeed,
            teacherMediaVolume = teacherMediaVolume,
            teacherMediaPlaying = teacherMediaPlaying,
            teacherMediaCommand = teacherMediaCommand,
            teacherMediaCommandSeq = teacherMediaCommandSeq,
            showSampleNativeViewer = showSampleNativeViewer,
            showNativeAreaBroadcast = showNativeAreaBroadcast,
            showNativeCameraBroadcast = showNativeCameraBroadcast,
            sampleNativeViewCommand = sampleNativeViewCommand,
            showNativeBroadcast = showNativeBroadcast,
            nativeBroadcastCommand = nativeBroadcastCommand,
            nativeAreaBroadcastCommand = nativeAreaBroadcastCommand,
            nativeCameraBroadcastCommand = nativeCameraBroadcastCommand,
            pendingStartScreenCapture = pendingStartScreenCapture,
            noticeTitle = noticeTitle,
            noticeMessage = noticeMessage,
            showNoticeDialog = showNoticeDialog,
            command = command
        )
    }
}
