/*
 * Keeps a microphone foreground notification up and runs at most one GroupVoicePcmEngine, for the
 * request id a start intent carries, using the endpoint GroupVoiceSessionManager gives for that
 * id. A watcher coroutine waits on the manager's state until that request is no longer current,
 * then stops the engine and the service. A later valid start replaces both the engine and the
 * watcher.
 */
package com.example.vidoclient.group.voice

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.example.vidoclient.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * The microphone foreground service of group voice: it runs GroupVoicePcmEngine for the request
 * GroupVoiceSessionManager started it with, and stops once that request is no longer current
 * (stopped, failed, replaced, or the group changed).
 */
class GroupVoiceForegroundService : Service() {
    companion object {
        private const val ACTION_START = "com.example.vidoclient.group.voice.START"
        private const val CHANNEL_ID = "vido_group_voice_channel"
        private const val NOTIFICATION_ID = 3005
    }

    /**
     * The Main dispatcher runs the watcher on the thread that runs onStartCommand and onDestroy,
     * so all three touch engine from one thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var engine: GroupVoicePcmEngine? = null
    private var watcher: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "VIDO thoại nhóm", NotificationManager.IMPORTANCE_LOW)
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("VIDO đang thoại nhóm")
            .setContentText("Micro đang mở cho nhóm")
            .setOngoing(true)
            .build()
        // This runs before any early return, even for a stale start, because a service started
        // with startForegroundService must call startForeground.
        startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        // A null intent, another action or a missing extra each give 0, which is looked up like
        // any other id.
        val requestId = intent?.takeIf { it.action == ACTION_START }?.getLongExtra("request_id", 0L) ?: 0L
        val endpoint = GroupVoiceSessionManager.endpointFor(requestId)
        if (endpoint == null) {
            // A stale start leaves a running request's engine alone.
            if (engine == null) finish()
            return START_NOT_STICKY
        }
        // The old watcher is cancelled before the new engine is set. If it lived on, it could
        // later null out the new engine and stop the service.
        watcher?.cancel()
        engine?.stop()
        engine = GroupVoicePcmEngine(applicationContext, requestId, endpoint) { message ->
            GroupVoiceSessionManager.reportError(requestId, message)
        }.also { it.start() }
        watcher = scope.launch {
            // This suspends until some state value makes isCurrent false for this request.
            GroupVoiceSessionManager.state.first { !GroupVoiceSessionManager.isCurrent(requestId) }
            engine?.stop()
            engine = null
            finish()
        }
        return START_NOT_STICKY
    }

    private fun finish() {
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onDestroy() {
        // The scope is cancelled first so the watcher cannot call finish or touch engine while the
        // service is being torn down.
        scope.cancel()
        engine?.stop()
        engine = null
        super.onDestroy()
    }
}
