package com.example.vidoclient.group.bridge

import com.example.vidoclient.group.leader.GroupVoteStore
import com.example.vidoclient.group.session.GroupSessionStore
import com.example.vidoclient.group.session.GroupWireProtocol

/** Chuyển lệnh nhóm từ giáo viên tới module nhóm. */
object GroupCommandRouter {

    /** Có phải lệnh của module nhóm không. */
    fun accepts(command: String): Boolean = GroupWireProtocol.isGroupCommand(command)

    /**
     * Nhận lệnh. Trả kết quả xử lý của store tương ứng;
     * lệnh không thuộc phiên nhóm hay bầu trưởng nhóm trả `false`.
     */
    fun onTeacherCommand(command: String): Boolean {
        // The command is normalized before the prefix match, so each store receives the normalized
        // form.
        val c = GroupWireProtocol.normalize(command)
        return when {
            c.startsWith("__group_session__|") -> GroupSessionStore.accept(c)
            c.startsWith("__group_leader_vote__|") -> GroupVoteStore.accept(c)
            else -> false
        }
    }

    /** Kết nối với giáo viên bị ngắt. */
    fun disconnected() {
        // Only the session store is told. Vote state is left as it is.
        GroupSessionStore.disconnected()
    }
}
