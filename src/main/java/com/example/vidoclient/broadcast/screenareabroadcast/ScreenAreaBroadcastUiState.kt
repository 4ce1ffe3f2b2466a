/*
 * Immutable snapshot of the screen-area broadcast UI; a default instance is IDLE, with no frame,
 * JPEG codec, an empty session and zero video size.
 */
package com.example.vidoclient.broadcast.screenareabroadcast

import android.graphics.Bitmap

data class ScreenAreaBroadcastUiState(
    val phase: ScreenAreaBroadcastPhase = ScreenAreaBroadcastPhase.IDLE,
    val bitmap: Bitmap? = null,
    val message: String = "",
    val fullscreen: Boolean = false,
    val videoCodec: ScreenAreaBroadcastProtocol.VideoCodec = ScreenAreaBroadcastProtocol.VideoCodec.JPEG,
    val sessionId: String = "",
    val videoWidth: Int = 0,
    val videoHeight: Int = 0
)
