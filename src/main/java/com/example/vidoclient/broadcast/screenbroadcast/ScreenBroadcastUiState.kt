/*
 * Snapshot of one broadcast session; the defaults mean idle, no frame, no message, JPEG codec.
 */
package com.example.vidoclient.broadcast.screenbroadcast

import android.graphics.Bitmap

data class ScreenBroadcastUiState(
    val phase: ScreenBroadcastPhase = ScreenBroadcastPhase.IDLE,
    val bitmap: Bitmap? = null,
    val message: String = "",
    val videoCodec: ScreenBroadcastProtocol.VideoCodec = ScreenBroadcastProtocol.VideoCodec.JPEG
)
