/*
 * Compose wrapper that embeds a SurfaceView for H.264 area playback; the factory registers one
 * lifecycle callback, which reports the view's surface to the session manager.
 */
package com.example.vidoclient.broadcast.screenareabroadcast.h264

import android.view.SurfaceView

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

@Composable
fun H264AreaBroadcastSurface(
    modifier: Modifier = Modifier
) {
    AndroidView(
        modifier = modifier,
        factory = { context ->
            SurfaceView(context).apply {
                holder.addCallback(H264AreaBroadcastSurfaceCallback())
            }
        }
    )
}
