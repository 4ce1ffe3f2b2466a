/*
 * Blocks device network traffic by running a VPN whose tunnel takes all IPv4 and IPv6 routes and
 * whose packets are read and discarded. The companion helpers send start or stop actions;
 * onStartCommand puts the service in the foreground and then either starts the block or tears it
 * down. vpnInterface and dropThread are the shared state: startBlockAll sets them once, and
 * stopVpn, which onDestroy and onRevoke also call, closes and clears them.
 */
package com.example.vidoclient.network

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import androidx.core.app.NotificationCompat
import com.example.vidoclient.R
import java.io.FileInputStream

class VidoNetBlockVpnService : VpnService() {
    private var vpnInterface: ParcelFileDescriptor? = null
    private var dropThread: Thread? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        createNotificationChannel()

        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("VIDO đang chặn Internet")
            .setContentText("Giáo viên đang bật chế độ chặn Internet.")
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()

        // startForeground runs before the action is checked, so a start through
        // startForegroundService meets its foreground requirement even when the request is a stop.
        startForeground(NOTIFICATION_ID, notification)

        when (intent?.action) {
            ACTION_STOP_BLOCK -> {
                stopVpn()
                // START_NOT_STICKY after a stop keeps the system from restarting the service; with
                // START_STICKY below, a restart arrives with a null intent, falls to the else
                // branch and blocks again.
                return START_NOT_STICKY
            }
            ACTION_START_BLOCK -> startBlockAll()
            else -> startBlockAll()
        }

        return START_STICKY
    }

    private fun startBlockAll() {
        // An existing interface means the block is already running, so repeated start actions do
        // nothing.
        if (vpnInterface != null) return

        try {
            val builder = Builder()
                .setSession("VIDO Internet Block")
                .addAddress("10.66.66.1", 32)
                .addRoute("0.0.0.0", 0)

            try {
                // Excluding this app's own package keeps its traffic outside the tunnel.
                builder.addDisallowedApplication(packageName)
            } catch (_: Exception) {}

            // IPv6 is added in its own try, so a failure there still leaves the IPv4 block in
            // place.
            try {
                builder.addAddress("fd00:66:66::1", 128)
                builder.addRoute("::", 0)
            } catch (_: Exception) {}

            // establish returns null when VPN consent has not been granted; then no drop thread
            // starts.
            vpnInterface = builder.establish()

            val tunFd = vpnInterface ?: return
            // Read and discard every packet so no traffic leaves the device.
            dropThread = Thread {
                try {
                    val input = FileInputStream(tunFd.fileDescriptor)
                    val buffer = ByteArray(32767)
                    // The loop ends on interrupt, on end of stream or on any exception from read.
                    while (!Thread.currentThread().isInterrupted) {
                        val length = input.read(buffer)
                        if (length < 0) break
                    }
                } catch (_: Exception) {
                }
            }.apply {
                isDaemon = true
                start()
            }
        } catch (_: Exception) {
            // Any failure while building the tunnel leads to the same teardown as a stop action.
            stopVpn()
        }
    }

    private fun stopVpn() {
        try {
            dropThread?.interrupt()
        } catch (_: Exception) {}
        dropThread = null

        try {
            vpnInterface?.close()
        } catch (_: Exception) {}
        vpnInterface = null

        try {
            stopForeground(STOP_FOREGROUND_REMOVE)
        } catch (_: Exception) {}
        stopSelf()
    }

    override fun onDestroy() {
        stopVpn()
        super.onDestroy()
    }

    /**
     * Called when the VPN is revoked from outside the app; the block ends and the service stops.
     */
    override fun onRevoke() {
        stopVpn()
        super.onRevoke()
    }

    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(
            CHANNEL_ID,
            "VIDO chặn Internet",
            NotificationManager.IMPORTANCE_LOW
        )
        manager.createNotificationChannel(channel)
    }

    companion object {
        const val ACTION_START_BLOCK = "com.example.vidoclient.ACTION_START_NET_BLOCK"
        const val ACTION_STOP_BLOCK = "com.example.vidoclient.ACTION_STOP_NET_BLOCK"
        private const val CHANNEL_ID = "vido_net_block_channel"
        private const val NOTIFICATION_ID = 3001

        fun startBlock(context: Context) {
            val intent = Intent(context, VidoNetBlockVpnService::class.java).apply {
                action = ACTION_START_BLOCK
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From Android O, a background start needs startForegroundService, which the
                // service satisfies by calling startForeground first in onStartCommand.
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        fun stopBlock(context: Context) {
            val intent = Intent(context, VidoNetBlockVpnService::class.java).apply {
                action = ACTION_STOP_BLOCK
            }
            context.startService(intent)
        }
    }
}
