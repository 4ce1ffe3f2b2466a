/*
 * Tracks one normalized start command through IDLE, AWAITING_PERMISSION, LAUNCHING and ACTIVE
 * under a single lock. The expected order is: requestPermission stores a valid command,
 * consumeApprovedCommand hands it out once, and markActive confirms it. stop or stopIfCurrent
 * returns to IDLE.
 */
package com.example.vidoclient.broadcast.samplestudent.source

internal object SampleNativeSourceSessionManager {
    private val lock = Any()
    private var phase = Phase.IDLE
    private var command: String? = null

    fun requestPermission(raw: String): Boolean {
        val normalized = SampleNativeSourceProtocol.normalize(raw)
        if (SampleNativeSourceProtocol.parseStart(normalized) == null) return false
        synchronized(lock) {
            // Repeating the same command during any non-idle phase is refused; a different valid
            // command replaces the current one and restarts at AWAITING_PERMISSION.
            if (command == normalized && phase != Phase.IDLE) return false
            command = normalized
            phase = Phase.AWAITING_PERMISSION
            return true
        }
    }

    /**
     * Hands out the command only once per request, because a second call finds LAUNCHING and gets
     * null.
     */
    fun consumeApprovedCommand(): String? = synchronized(lock) {
        if (phase != Phase.AWAITING_PERMISSION) return null
        phase = Phase.LAUNCHING
        command
    }

    fun markActive(raw: String) {
        synchronized(lock) {
            // Only the launched command advances; calls in any other phase are ignored.
            if (command == SampleNativeSourceProtocol.normalize(raw) && phase == Phase.LAUNCHING) {
                phase = Phase.ACTIVE
            }
        }
    }

    fun isCurrent(raw: String): Boolean = synchronized(lock) {
        command == SampleNativeSourceProtocol.normalize(raw) && phase != Phase.IDLE
    }

    fun stopIfCurrent(raw: String) {
        synchronized(lock) {
            // A stop for a command that was already replaced leaves the current session untouched.
            if (command == SampleNativeSourceProtocol.normalize(raw)) {
                command = null
                phase = Phase.IDLE
            }
        }
    }

    fun stop() {
        synchronized(lock) {
            command = null
            phase = Phase.IDLE
        }
    }

    private enum class Phase {
        IDLE,
        AWAITING_PERMISSION,
        LAUNCHING,
        ACTIVE
    }
}
