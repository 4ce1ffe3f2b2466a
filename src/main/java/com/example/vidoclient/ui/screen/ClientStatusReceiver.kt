/*
 * Turns client-status broadcasts into Compose state. Intents with any other action are ignored.
 * The status text is copied into both the status holder and the last-message holder. The teacher
 * address is updated only when the broadcast says connected and carries a non-blank host.
 */
package com.example.vidoclient.ui.screen

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.compose.runtime.MutableState

class ClientStatusReceiver(
    private val statusText: MutableState<String>,
    private val lastMessage: MutableState<String>,
    private val connected: MutableState<Boolean>,
    private val teacherIp: MutableState<String>,
    private val teacherPort: MutableState<Int>
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent == null || intent.action != "com.example.vidoclient.ACTION_CLIENT_STATUS") {
            return
        }
        // A missing status extra falls back to a fixed placeholder text, so the UI never receives
        // null.
        val status = intent.getStringExtra("status") ?: "Không rõ trạng thái"
        val isConnected = intent.getBooleanExtra("connected", false)
        statusText.value = status
        lastMessage.value = status
        connected.value = isConnected
        if (isConnected) {
            val host = intent.getStringExtra("host").orEmpty()
            // A connected broadcast without a host keeps the previous teacher address. The port
            // defaults to its current value, so a missing port extra leaves it unchanged.
            if (host.isNotBlank()) {
                teacherIp.value = host
                teacherPort.value = intent.getIntExtra("port", teacherPort.value)
            }
        }
    }
}
