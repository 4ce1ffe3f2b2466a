/*
 * Embeds a full-size SurfaceView in Compose and ties its drawing surface to
 * ScreenBroadcastSessionManager. The surface is attached when it is created and detached when it
 * is destroyed. Size and format changes are ignored, so the session keeps the same Surface across
 * resizes.
 */
package com.example.vidoclient.broadcast.screenbroadcast.h264

import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.example.vidoclient.broadcast.screenbroadcast.ScreenBroadcastSessionManager

@Composable
fun H264BroadcastSurface(
    modifier: Modifier = Modifier
) {
    AndroidView(
        modifier = modifier.fillMaxSize(),
        factory = { context ->
            SurfaceView(context).apply {
                // The callback runs on the view's own lifecycle, so the manager only ever holds a
                // Surface that currently exists.
                holder.addCallback(object : SurfaceHolder.Callback {
                    override fun surfaceCreated(holder: SurfaceHolder) {
                        ScreenBroadcastSessionManager.attachH264Surface(holder.surface)
                    }

                    override fun surfaceChanged(
                        holder: SurfaceHolder,
                        format: Int,
                        width: Int,
                        height: Int
                    ) = Unit

                    override fun surfaceDestroyed(holder: SurfaceHolder) {
                        ScreenBroadcastSessionManager.detachH264Surface(holder.surface)
                    }
                })
            }
        }
    )
}
