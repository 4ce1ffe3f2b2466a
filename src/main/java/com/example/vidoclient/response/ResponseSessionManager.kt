/*
 * Keeps one shared student-side state for a timed quick-response question and updates it from text
 * commands sent by the teacher, publishing the result as a StateFlow. Teacher commands, local
 * claim attempts, scoreboard hiding and disconnects all change the state under one lock, so each
 * change reads and writes a consistent snapshot. The active question's JSON, unlock time and
 * receive time are copied into private SharedPreferences on start. They are removed on stop,
 * scoreboard close, identity change, disconnect or a rejected restore, so restore can bring a
 * recent question back into memory. Claim state moves from READY to SENDING and then on to
 * WAITING, SELECTED, FULL or FINISHED, with guards that stop late or stale messages from moving it
 * backward.
 */
package com.example.vidoclient.response

import android.content.Context
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

object ResponseSessionManager {
    private const val PREFS = "vido_android_response"
    private const val KEY_QUESTION = "question"
    private const val KEY_UNLOCK = "unlock_at"
    private const val KEY_RECEIVED = "received_at"
    /**
     * Restore window of 30 minutes, which is 1,800,000 ms.
     */
    private const val MAX_RESTORE_MS = 30L * 60L * 1000L
    /**
     * Guards every read-modify-write of mutableState, so two commands can't both act on the same
     * old snapshot.
     */
    private val lock = Any()
    private val mutableState = MutableStateFlow(ResponseUiState())
    val state: StateFlow<ResponseUiState> = mutableState
    /**
     * Does nothing while a question is already in memory, so a live question is never replaced by
     * the stored copy.
     */
    fun restore(context: Context) { synchronized(lock) {
        if (mutableState.value.question != null) return
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val raw = prefs.getString(KEY_QUESTION, null) ?: return
        val received = prefs.getLong(KEY_RECEIVED, 0L)
        val now = System.currentTimeMillis()
        // Only a question received recently enough is restored
        val question = if (received <= 0L || now - received !in 0..MAX_RESTORE_MS) null else {
            // A received time of 0 or an age outside 0..MAX_RESTORE_MS is rejected, which also
            // covers a clock set back. For example, a question stored 40 minutes ago is 2,400,000
            // ms old, so it is dropped. A missing unlock time defaults to now, which makes the
            // question claimable at once.
            runCatching { JSONObject(raw) }.getOrNull()?.let { parseQuestion(it, prefs.getLong(KEY_UNLOCK, now)) }
        }
        // Any rejection clears the stored keys, whether from a missing time, too great an age, bad
        // JSON or an invalid id or type, so the same entry is not tried again.
        if (question == null) clearQuestionPrefs(context)
        else mutableState.value = mutableState.value.copy(question = question)
    } }
    /**
     * Returns false only for commands that ResponseProtocol does not treat as response commands.
     * Every other command returns true even when it is ignored.
     */
    fun onTeacherCommand(context: Context, command: String): Boolean {
        if (!ResponseProtocol.isResponseCommand(command)) return false
        synchronized(lock) {
            when {
                command.startsWith("__response_identity__|") -> {
                    val instance = command.removePrefix("__response_identity__|").trim()
                    if (ResponseProtocol.isResponseId(instance)) {
                        val old = mutableState.value.myInstanceId
                        // A different non-empty id replaces the whole state, dropping the
                        // question, scores and claim. The first id, or the same id again, only
                        // sets myInstanceId.
                        if (old.isNotEmpty() && old != instance) {
                            clearQuestionPrefs(context)
                            mutableState.value = ResponseUiState(myInstanceId = instance)
                        } else mutableState.value = mutableState.value.copy(myInstanceId = instance)
                    }
                }
                command.startsWith("__response_start__|") -> {
                    val json = ResponseProtocol.decodeJson(command, "__response_start__|") ?: return true
                    val now = System.currentTimeMillis()
                    // Think time is clamped to 0..600 seconds. For example, think_sec 900 becomes
                    // 600, so the unlock time is now plus 600,000 ms.
                    val think = json.optInt("think_sec", 0).coerceIn(0, 600)
                    val q = parseQuestion(json, now + think * 1000L) ?: return true
                    // A repeated start for the same responseId is ignored, so a resent command
                    // neither resets claim progress nor moves the unlock time.
                    if (mutableState.value.question?.responseId == q.responseId) return true
                    // commit writes synchronously while the lock is held, so the stored copy is in
                    // place before the new state is published.
                    context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                        .putString(KEY_QUESTION, json.toString())
                        .putLong(KEY_UNLOCK, q.unlockAtMs)
                        .putLong(KEY_RECEIVED, now)
                        .commit()
                    mutableState.value = mutableState.value.copy(
                        question = q, claimState = ResponseClaimState.READY, message = ""
                    )
                }
                // Stop clears the question and claim but keeps the scores and the instance id.
                command == "__response_stop__" -> {
                    clearQuestionPrefs(context)
                    mutableState.value = mutableState.value.copy(question = null, claimState = ResponseClaimState.READY, message = "")
                }
                command.startsWith("__response_status__|") -> {
                    val json = ResponseProtocol.decodeJson(command, "__response_status__|") ?: return true
                    val q = mutableState.value.question ?: return true
                    // A status for any response other than the current one is ignored.
                    if (q.responseId != json.optString("response_id")) return true
                    val next = when (json.optString("status").lowercase(Locale.ROOT)) {
                        "selected" -> ResponseClaimState.SELECTED
                        "waiting" -> ResponseClaimState.WAITING
                        "finished" -> ResponseClaimState.FINISHED
                        else -> return true
                    }
                    // FINISHED is final, and SELECTED is never lowered to WAITING. A late
                    // "waiting" after "selected" therefore leaves SELECTED in place.
                    if (mutableState.value.claimState == ResponseClaimState.FINISHED) return true
                    if (mutableState.value.claimState == ResponseClaimState.SELECTED && next == ResponseClaimState.WAITING) return true
                    mutableState.value = mutableState.value.copy(claimState = next, message = "")
                }
                command.startsWith("__response_scoreboard__|") -> {
                    val json = ResponseProtocol.decodeJson(command, "__response_scoreboard__|") ?: return true
                    val array = json.optJSONArray("students") ?: return true
                    // Reads at most 2000 entries and skips any entry that is not an object. Rows
                    // sort by score from high to low, then by name. Scores 5, 8 (B) and 8 (A) end
                    // up as 8 A, 8 B, 5.
                    val rows = (0 until minOf(array.length(), 2000)).mapNotNull { index ->
                        val item = array.optJSONObject(index) ?: return@mapNotNull null
                        ResponseScoreRow(
                            item.optString("instance_id", ""),
                            item.optString("name", "Học viên").take(300),
                            item.optInt("score", 0)
                        )
                    }.sortedWith(compareByDescending<ResponseScoreRow> { it.score }.thenBy { it.name })
                    mutableState.value = mutableState.value.copy(
                        scores = rows,
                        updatedAt = json.optString("updated_at", "").take(100),
                        isScoreboardVisible = true,
                        isScoreboardReady = true
                    )
                }
                // Resets everything except myInstanceId.
                command == "__response_scoreboard_close__" -> {
                    clearQuestionPrefs(context)
                    val instance = mutableState.value.myInstanceId
                    mutableState.value = ResponseUiState(myInstanceId = instance)
                }
                command.startsWith("__response_claim_ack__|") -> {
                    // Payload is "responseId|status"
                    val payload = command.removePrefix("__response_claim_ack__|").split('|')
                    // Needs exactly two parts and a match with the active question. With no
                    // question the id is compared with null, so the command is ignored.
                    if (payload.size != 2 || payload[0] != mutableState.value.question?.responseId) return true
                    val current = mutableState.value.claimState
                    // "full" and "expired" both lead to FULL with different messages. "expired" is
                    // blocked only by FINISHED, so it can override SELECTED. "not_ready" returns
                    // SENDING to READY so the claim can be tried again.
                    when (payload[1]) {
                        "accepted" -> if (current == ResponseClaimState.SENDING || current == ResponseClaimState.READY) {
                            mutableState.value = mutableState.value.copy(claimState = ResponseClaimState.WAITING)
                        }
                        "full" -> if (current != ResponseClaimState.SELECTED && current != ResponseClaimState.FINISHED) {
                            mutableState.value = mutableState.value.copy(
                                claimState = ResponseClaimState.FULL,
                                message = "Đã đủ 6 học viên giành quyền trả lời."
                            )
                        }
                        "expired" -> if (current != ResponseClaimState.FINISHED) {
                            mutableState.value = mutableState.value.copy(
                                claimState = ResponseClaimState.FULL,
                                message = "Câu hỏi đã kết thúc ở máy giáo viên."
                            )
                        }
                        "not_ready" -> if (current == ResponseClaimState.SENDING) {
                            mutableState.value = mutableState.value.copy(
                                claimState = ResponseClaimState.READY,
                                message = "Chưa xác nhận được phiên học viên, hãy thử lại."
                            )
                        }
                    }
                }
            }
            return true
        }
    }
    /**
     * Succeeds only for the current id, in READY, once unlockAtMs has passed. It moves to SENDING,
     * so a second call returns false until the state is READY again.
     */
    fun beginClaim(responseId: String): Boolean = synchronized(lock) {
        val current = mutableState.value
        val q = current.question ?: return false
        if (q.responseId != responseId || current.claimState != ResponseClaimState.READY) return false
        if (System.currentTimeMillis() < q.unlockAtMs) return false
        mutableState.value = current.copy(claimState = ResponseClaimState.SENDING, message = "")
        true
    }
    /**
     * Reverts only a SENDING claim for the same id, so a failure that arrives after an ack has
     * changed the state is ignored.
     */
    fun failClaim(responseId: String, message: String) { synchronized(lock) {
        val current = mutableState.value
        if (current.question?.responseId == responseId && current.claimState == ResponseClaimState.SENDING)
            mutableState.value = current.copy(claimState = ResponseClaimState.READY, message = message)
    } }
    /**
     * Clears only isScoreboardReady and leaves isScoreboardVisible and the scores untouched.
     */
    fun hideScoreboard() { synchronized(lock) { mutableState.value = mutableState.value.copy(isScoreboardReady = false) } }
    /**
     * Unlike scoreboard close, this also drops myInstanceId.
     */
    fun onDisconnected(context: Context) { synchronized(lock) { clearQuestionPrefs(context); mutableState.value = ResponseUiState() } }
    /**
     * Returns null unless the id passes isResponseId and the type is "quick" or absent. The text
     * is cut to 12000 characters and points are clamped to 0..1000. The unlock time comes from the
     * caller.
     */
    private fun parseQuestion(json: JSONObject, unlockAtMs: Long): ResponseQuestion? {
        val id = json.optString("response_id", "").trim()
        if (!ResponseProtocol.isResponseId(id) || json.optString("type", "quick") != "quick") return null
        val think = json.optInt("think_sec", 0).coerceIn(0, 600)
        return ResponseQuestion(
            id, json.optString("question", "").take(12000),
            json.optInt("points", 0).coerceIn(0, 1000),
            think, unlockAtMs
        )
    }
    /**
     * Removes the three question keys with a synchronous commit.
     */
    private fun clearQuestionPrefs(context: Context) {
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .remove(KEY_QUESTION).remove(KEY_UNLOCK).remove(KEY_RECEIVED).commit()
    }
}
