/*
 * An immutable snapshot of the viewer phase, latest frame and status text, defaulting to idle.
 */
package com.example.vidoclient.broadcast.samplestudent.viewer

import android.graphics.Bitmap

data class SampleNativeViewerUiState(
    val phase: SampleNativeViewerPhase = SampleNativeViewerPhase.IDLE,
    val bitmap: Bitmap? = null,
    val message: String = ""
)
