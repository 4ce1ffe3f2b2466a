/*
 * Subscribes to TeacherDiscoveryHub with its callbacks and port, using this instance as the
 * subscription key, which stop later removes.
 */
package com.example.vidoclient.network

import com.example.vidoclient.network.discovery.TeacherDiscoveryHub

class VidoTeacherDiscovery(
    private val onTeacherFound: (TeacherInfo) -> Unit,
    private val onStatus: (String) -> Unit
) {
    fun start(port: Int = 19101) {
        TeacherDiscoveryHub.subscribe(
            this,
            onTeacherFound,
            onStatus,
            port
        )
    }

    fun stop() {
        TeacherDiscoveryHub.unsubscribe(this)
    }
}
