/*
 * Snapshot the camera screen renders; the defaults mean idle, no frame and no message.
 */
package com.example.vidoclient.broadcast.camerabroadcast

import android.graphics.Bitmap

data class CameraBroadcastUiState(
    val phase: CameraBroadcastPhase = CameraBroadcastPhase.IDLE,
    val bitmap: Bitmap? = null,
    val message: String = ""
)
