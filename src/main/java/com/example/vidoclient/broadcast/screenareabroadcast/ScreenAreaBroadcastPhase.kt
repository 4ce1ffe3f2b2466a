/*
 * Lists the phases of a screen area broadcast: idle, connecting, playing and error.
 */
package com.example.vidoclient.broadcast.screenareabroadcast

enum class ScreenAreaBroadcastPhase {
    IDLE,
    CONNECTING,
    PLAYING,
    ERROR
}
