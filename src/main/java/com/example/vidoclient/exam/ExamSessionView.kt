package com.example.vidoclient.exam

/** Snapshot of the exam session state. */
data class ExamSessionView(
    val sessionId: String = "",
    val phase: String = "NONE",          // "NONE" and "CANCELLED" mean no running session
    val url: String = "",
    val filePath: String = "",
    val className: String = "",
    val examLock: Boolean = false,
    val showResult: Boolean = false,
    val timeLimitSec: Int = 0,
    val startedAtWallMs: Long = 0,       // exam start, wall-clock ms
    val message: String = "",
) {
    /**
     * Needs a non-blank id and a running phase; any phase string other than these two counts as
     * running.
     */
    val active: Boolean get() = sessionId.isNotBlank() && phase != "NONE" && phase != "CANCELLED"
}
