/*
 * Drives the shared recorder from intents: the companion's start and stop both end in
 * onStartCommand, which enters the foreground first and then acts on the action. Only a successful
 * start leaves the service running. A failed start and every stop remove the notification and stop
 * the service. Results go out through the companion's flows, which outlive any one service
 * instance, and sessionActive tells whether a started recording holds the service.
 */
package com.example.vidoclient.record

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.example.vidoclient.R
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The microphone foreground service of a recording the teacher runs: it records through the
 * shared StudentRecordingStore recorder, so the recording goes on while the screen is hidden.
 * Its recording state and messages feed the screen (RecordingStateCollector, LastMessageCollector).
 */
class TeacherRecordingForegroundService : Service() {
    companion object {
        private const val ACTION_START = "com.example.vidoclient.record.ACTION_TEACHER_RECORD_START"
        private const val ACTION_STOP = "com.example.vidoclient.record.ACTION_TEACHER_RECORD_STOP"
        private const val CHANNEL_ID = "vido_teacher_record_channel"
        private const val NOTIFICATION_ID = 3003

        private val recordingState = MutableStateFlow(false)
        private val messageState = MutableStateFlow("")
        val recording: StateFlow<Boolean> = recordingState
        val messages: StateFlow<String> = messageState

        /**
         * Volatile because isSessionActive may be read from threads other than the main thread,
         * where onStartCommand writes it.
         */
        @Volatile
        private var sessionActive = false

        fun isSessionActive(): Boolean = sessionActive

        fun start(context: Context, studentName: String) {
            ContextCompat.startForegroundService(
                context,
                Intent(context, TeacherRecordingForegroundService::class.java)
                    .setAction(ACTION_START)
                    .putExtra("student_name", studentName)
            )
        }

        fun stop(context: Context) {
            context.startService(
                Intent(context, TeacherRecordingForegroundService::class.java).setAction(ACTION_STOP)
            )
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "VIDO ghi âm", NotificationManager.IMPORTANCE_LOW)
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("VIDO đang ghi âm")
            .setContentText("Giáo viên đang cho ghi âm")
            .setOngoing(true)
            .build()
        // The microphone service type is passed only from API 30 (R) on; older versions use the
        // two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        // Any action other than ACTION_START, including a null intent, is treated as a stop.
        val recorder = StudentRecordingStore.get(this)
        if (intent?.action == ACTION_START) {
            val result = recorder.start(intent.getStringExtra("student_name").orEmpty())
            sessionActive = result.success
            messageState.value = result.message
            recordingState.value = recorder.isRecording
            // Only this return keeps the service in the foreground. A failed start falls through
            // to the teardown below.
            if (result.success) return START_NOT_STICKY
        } else {
            // When nothing is recording, messages keeps its last value and stop is not called.
            if (recorder.isRecording) messageState.value = recorder.stop().message
            recordingState.value = recorder.isRecording
        }
        sessionActive = false
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Also cleared when the system destroys the service. The recording flow is not changed
        // here.
        sessionActive = false
        super.onDestroy()
    }
}
