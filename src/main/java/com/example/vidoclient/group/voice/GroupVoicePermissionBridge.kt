package com.example.vidoclient.group.voice

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.example.vidoclient.common.appforeground.VidoForegroundCoordinator
import com.example.vidoclient.group.session.GroupWireProtocol
import com.example.vidoclient.record.StudentRecordingStore
import com.example.vidoclient.record.TeacherRecordingForegroundService
import kotlinx.coroutines.delay

/**
 * Microphone must be requested from a resumed Activity. Each time this screen is RESUMED, a voice request
 * of this group that is waiting for the UI is started directly, or the RECORD_AUDIO permission is requested
 * first and the request is continued from the permission result.
 */
@Composable
fun GroupVoicePermissionBridge(groupSession: GroupWireProtocol.Session?) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val state by GroupVoiceSessionManager.state.collectAsState()
    // Saved with the screen, so a result that arrives after the Activity is recreated (rotated while
    // the dialog shows) still finds its request.
    val pendingRequestId = rememberSaveable { mutableLongStateOf(-1L) }

    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { granted ->
        val id = pendingRequestId.longValue
        // Clear the pending id before acting so one result is applied to at most one request.
        pendingRequestId.longValue = -1L
        // A result with no pending id, such as a second callback or one this bridge did not
        // launch, is ignored; -1 means nothing is pending.
        if (id < 0L) return@rememberLauncherForActivityResult
        if (granted) {
            // The result can arrive before the UI is marked resumed again, so the start is
            // deferred instead of run now.
            if (VidoForegroundCoordinator.isUiResumed()) {
                GroupVoiceSessionManager.startFromUi(context, id)
            } else {
                GroupVoiceSessionManager.deferUntilResume(id)
            }
        } else {
            GroupVoiceSessionManager.permissionDenied(id)
        }
    }

    // These keys restart the loop when the request, phase or group changes, so a new request is
    // checked without another resume.
    LaunchedEffect(lifecycleOwner, state.requestId, state.phase, groupSession?.groupId) {
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // Brief pause before checking whether the UI is marked as resumed.
            delay(220L)
            val current = GroupVoiceSessionManager.state.value
            // Only requests for this screen's group are handled; with no session nothing happens.
            if (groupSession == null || groupSession.groupId != current.groupId) return@repeatOnLifecycle
            if (current.phase != GroupVoiceSessionManager.Phase.WAITING_UI || !VidoForegroundCoordinator.isUiResumed()) {
                return@repeatOnLifecycle
            }
            val requestId = current.requestId
            // Do not ask for permission while the standard teacher/student recorder is active.
            val externalRecorderActive = TeacherRecordingForegroundService.isSessionActive() ||
                StudentRecordingStore.get(context.applicationContext).isRecording
            if (externalRecorderActive) {
                GroupVoiceSessionManager.reportError(
                    requestId,
                    "Micro đang được chức năng ghi âm khác sử dụng. Hãy dừng ghi âm rồi bấm Thử lại.",
                )
                return@repeatOnLifecycle
            }
            val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED
            if (granted) {
                GroupVoiceSessionManager.startFromUi(context, requestId)
                return@repeatOnLifecycle
            }
            // Launch the dialog only when the claimed id matches this request; any other value
            // launches nothing.
            val claimed = GroupVoiceSessionManager.claimPermissionRequest()
            if (claimed == requestId) {
                // Store the id before launching so the result callback knows which request it
                // answers.
                pendingRequestId.longValue = requestId
                launcher.launch(Manifest.permission.RECORD_AUDIO)
            }
        }
    }
}
