/*
 * Lists the states a camera broadcast session can be in.
 */
package com.example.vidoclient.broadcast.camerabroadcast

enum class CameraBroadcastPhase { IDLE, CONNECTING, PLAYING, ERROR }
