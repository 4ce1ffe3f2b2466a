/*
 * Plays an H.264 screen-area broadcast by handing all work to the general screen-broadcast H.264
 * receiver. The area start command is rebuilt as a screen-broadcast start command with the same
 * port, token, width and height. Surface and callbacks pass through unchanged, and start, stop and
 * isRunning all forward to the one delegate.
 */
package com.example.vidoclient.broadcast.screenareabroadcast.h264

import android.view.Surface

import com.example.vidoclient.broadcast.screenareabroadcast.ScreenAreaBroadcastProtocol
import com.example.vidoclient.broadcast.screenbroadcast.ScreenBroadcastProtocol
import com.example.vidoclient.broadcast.screenbroadcast.h264.H264StreamReceiver

class H264AreaBroadcastReceiver(
    host: String,
    command: ScreenAreaBroadcastProtocol.StartCommand,
    surface: Surface,
    onConnecting: (String) -> Unit,
    onPlaying: () -> Unit,
    onFatalError: (String) -> Unit
) {
    /**
     * Codec is set to H264 here regardless of the area command's own codec; the delegate is built
     * once, so its surface cannot be swapped later.
     */
    private val delegate = H264StreamReceiver(
        host = host,
        command = ScreenBroadcastProtocol.StartCommand(
            port = command.port,
            token = command.token,
            width = command.width,
            height = command.height,
            videoCodec = ScreenBroadcastProtocol.VideoCodec.H264
        ),
        surface = surface,
        onConnecting = onConnecting,
        onPlaying = onPlaying,
        onFatalError = onFatalError
    )

    val isRunning: Boolean
        get() = delegate.isRunning

    fun start() {
        delegate.start()
    }

    fun stop() {
        delegate.stop()
    }
}
