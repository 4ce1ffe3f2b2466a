/*
 * Reads a file-transfer UiState to judge a group-editor submission. accepted() reports that a
 * request in the given mode is waiting on the exact permission-request message. outcome() turns
 * the settled state into a success or failure Outcome with text to show.
 */
package com.example.vidoclient.group.editor

import com.example.vidoclient.group.filetransfer.GroupFileSessionManager

internal object GroupEditorSubmissionFeedback {

    data class Outcome(val success: Boolean, val description: String)

    fun accepted(state: GroupFileSessionManager.UiState, mode: String): Boolean =
        state.busy &&
            state.mode == mode &&
            state.message == "Đang xin giáo viên cấp quyền truyền tệp"

    /**
     * Returns null while the state is busy or belongs to another mode, so callers keep waiting;
     * any settled state of this mode always yields an Outcome.
     */
    fun outcome(state: GroupFileSessionManager.UiState, mode: String): Outcome? {
        if (state.busy || state.mode != mode) return null
        val message = state.message.trim()
        val match = when (mode) {
            "submit_to_teacher" -> {
                // The whole trimmed message must match and carry a positive count; a count of 0
                // gives null here and so falls through to failure.
                Regex("Giáo viên đã nhận đủ ([0-9]+) tệp").matchEntire(message)?.groupValues?.get(1)
                    ?.toIntOrNull()?.takeIf { it > 0 }
                    ?.let { Outcome(true, "Đã nộp PDF cho giáo viên thành công.") }
            }
            "submit_to_leader" -> {
                Regex("Đã nhận đủ ở ([0-9]+)/([0-9]+) máy").matchEntire(message)?.let { groups ->
                    val received = groups.groupValues[1].toIntOrNull() ?: 0
                    val expected = groups.groupValues[2].toIntOrNull() ?: 0
                    // Both counts must agree and be positive: 3/3 succeeds, while 2/3 or 0/0 falls
                    // through to failure carrying the raw message.
                    received.takeIf { it > 0 && it == expected }
                        ?.let { Outcome(true, "Nhóm trưởng đã nhận bài nộp thành công.") }
                }
            }
            else -> null
        }
        // Failure keeps the manager's own message, or uses fixed text when the message is blank.
        return match ?: Outcome(false, message.ifBlank { "Lượt nộp chưa hoàn thành" })
    }
}
