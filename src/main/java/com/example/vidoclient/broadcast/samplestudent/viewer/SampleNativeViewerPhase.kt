/*
 * Stages of the sample-student viewer; the screen switches on them when no frame is shown.
 */
package com.example.vidoclient.broadcast.samplestudent.viewer

enum class SampleNativeViewerPhase {
    IDLE,
    CONNECTING,
    PLAYING,
    ERROR,
}
