/*
 * Playback states of AudioController; READY and PAUSED hold a prepared player, while ERROR holds
 * none.
 */
package com.example.vidoclient.tab.learning_material.slideexercise.richcontent

internal enum class AudioStatus {
    IDLE,
    PREPARING,
    READY,
    PLAYING,
    PAUSED,
    ERROR,
}
