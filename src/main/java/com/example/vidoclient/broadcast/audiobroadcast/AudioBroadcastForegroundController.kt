/*
 * Promotes a service to the foreground, using a service-type mask from API 29 on.
 */
package com.example.vidoclient.broadcast.audiobroadcast

import android.app.Notification
import android.app.Service
import android.content.pm.ServiceInfo
import android.os.Build

object AudioBroadcastForegroundController {
    fun update(service: Service, notificationId: Int, notification: Notification, audioActive: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // DATA_SYNC is always set, and MEDIA_PLAYBACK is OR-ed in only while audio is active.
            // For example, audioActive false yields DATA_SYNC alone.
            val type = ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC or if (audioActive) {
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
            } else {
                0
            }
            service.startForeground(notificationId, notification, type)
        } else {
            // Before API 29 there is no type argument, so the untyped overload is used.
            service.startForeground(notificationId, notification)
        }
    }
}
