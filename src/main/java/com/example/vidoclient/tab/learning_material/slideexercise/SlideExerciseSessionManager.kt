/*
 * Keeps one slide-exercise session in memory as a StateFlow and mirrors it in private shared
 * preferences, so it can be brought back for up to two hours. onStart decodes a command from a
 * teacher host and either resumes the matching session or starts a new one with empty answers.
 * restore reloads storage only when nothing is held in memory. setAnswer and markSubmitted change
 * only the session whose key matches, and onStop clears storage but records the stopped session id
 * so a later onStart for it is refused. All methods except isCurrent run under one lock.
 */
package com.example.vidoclient.tab.learning_material.slideexercise

import android.content.Context
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

object SlideExerciseSessionManager {
    private const val PREFS = "vido_slide_exercise_v5"
    /**
     * 2 * 60 * 60 * 1000 = 7,200,000 ms, so two hours; this is the age limit for both stored
     * sessions and stop markers.
     */
    private const val MAX_AGE = 2L * 60 * 60 * 1000L
    private val lock = Any()
    private val current = MutableStateFlow<Session?>(null)
    val active: StateFlow<Session?> = current

    data class Session(
        val exercise: SlideExerciseProtocol.Exercise,
        val host: String,
        val command: String,
        val receivedAt: Long,
        val answersJson: String = "{}",
        val submitted: Boolean = false,
        val deliveryGeneration: Int = 0
    ) {
        /**
         * Combines sessionId and ticket, for example "s1:t9"; callers pass it back to setAnswer,
         * markSubmitted and isCurrent so that a screen holding an older key cannot write into a
         * newer session.
         */
        val key get() = "${exercise.sessionId}:${exercise.ticket}"
    }

    fun restore(context: Context): Unit = synchronized(lock) {
        // A session already in memory wins over storage, so calling restore again changes nothing.
        if (current.value != null) return
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val time = prefs.getLong("time", 0L)
        // The range check also rejects a stored time in the future, because the difference would
        // then be negative.
        if (time > 0L && System.currentTimeMillis() - time in 0..MAX_AGE) {
            try {
                val command = prefs.getString("command", "").orEmpty()
                val host = prefs.getString("host", "").orEmpty()
                if (host.isBlank()) throw IllegalArgumentException("Chưa có IP giáo viên")
                current.value = Session(
                    SlideExerciseProtocol.decode(command),
                    host,
                    command,
                    time,
                    prefs.getString("answers", "{}").orEmpty(),
                    prefs.getBoolean("submitted", false)
                )
            } catch (e: Exception) {
                Log.w("VIDO_SLIDE", "Cannot restore session", e)
                // A failed decode or a blank host wipes every stored key, so the same bad data is
                // not read again.
                prefs.edit().clear().commit()
            }
        } else {
            val stoppedAt = prefs.getLong("stopped_at", 0L)
            // The stop marker is kept only while it is younger than MAX_AGE; when it is absent or
            // older, everything is cleared.
            if (stoppedAt <= 0L || System.currentTimeMillis() - stoppedAt !in 0..MAX_AGE) {
                prefs.edit().clear().commit()
            }
        }
    }

    fun onStart(context: Context, command: String, teacherHost: String): Result<Session> = runCatching {
        synchronized(lock) {
            if (teacherHost.isBlank()) throw IllegalArgumentException("Thiếu IP của giáo viên.")
            val incoming = SlideExerciseProtocol.decode(command)
            val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val stoppedAt = prefs.getLong("stopped_at", 0L)
            // A session stopped within MAX_AGE is refused by its id alone, whatever its ticket or
            // host.
            val stopped = prefs.getString("stopped_session", "") == incoming.sessionId &&
                System.currentTimeMillis() - stoppedAt in 0..MAX_AGE
            if (stopped) throw IllegalArgumentException("Phiên bài tập này đã kết thúc.")

            // With nothing in memory, storage is checked for the same sessionId, ticket and host
            // within MAX_AGE, so answers and the submitted flag survive a restart; the original
            // receive time is kept and the generation starts at 0.
            val previous = current.value ?: run {
                val oldCommand = prefs.getString("command", "").orEmpty()
                val oldHost = prefs.getString("host", "").orEmpty()
                val oldTime = prefs.getLong("time", 0L)
                val oldExercise = runCatching {
                    oldCommand.takeIf { it.isNotBlank() }?.let(SlideExerciseProtocol::decode)
                }.getOrNull()
                if (oldExercise != null && oldExercise.sessionId == incoming.sessionId &&
                    oldExercise.ticket == incoming.ticket &&
                    oldHost == teacherHost && oldTime > 0L && System.currentTimeMillis() - oldTime in 0..MAX_AGE
                ) {
                    Session(
                        incoming,
                        teacherHost,
                        command,
                        oldTime,
                        prefs.getString("answers", "{}").orEmpty(),
                        prefs.getBoolean("submitted", false)
                    )
                } else null
            }
            // A repeated delivery of the same session keeps the stored answers and bumps the generation
            val session = if (previous != null && previous.key == incoming.sessionId + ":" + incoming.ticket &&
                previous.host == teacherHost
            ) {
                // Only the command is rewritten in storage; answers, the submitted flag and
                // receivedAt carry over, and a failed commit throws before the in-memory value
                // changes.
                previous.copy(
                    exercise = incoming,
                    command = command,
                    deliveryGeneration = previous.deliveryGeneration + 1
                ).also { updated ->
                    if (!prefs.edit().putString("command", command).commit()) {
                        throw IllegalStateException("Không cập nhật được phiên bài tập.")
                    }
                    current.value = updated
                }
            } else {
                // A different session, ticket or host starts over with empty answers and removes
                // any old stop marker; storage is committed before the session is published.
                val created = Session(incoming, teacherHost, command, System.currentTimeMillis())
                if (!prefs.edit().remove("stopped_session").putString("command", command)
                        .putString("host", teacherHost).putLong("time", created.receivedAt)
                        .putString("answers", "{}").putBoolean("submitted", false).commit()
                ) throw IllegalStateException("Không lưu được phiên bài tập.")
                created.also { current.value = it }
            }
            // runCatching turns decode errors and the exceptions thrown above into a failed
            // Result.
            session
        }
    }

    /**
     * Drops only the in-memory session; storage stays, so the next onStart or restore can bring it
     * back.
     */
    fun suspendUiUntilNextStart() = synchronized(lock) {
        current.value = null
    }

    fun isCurrent(key: String) = current.value?.key == key

    fun onStop(context: Context, sessionId: String): Unit = synchronized(lock) {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val currentSession = current.value?.exercise?.sessionId
        val storedSession = runCatching {
            prefs.getString("command", "")?.takeIf(String::isNotBlank)
                ?.let(SlideExerciseProtocol::decode)?.sessionId
        }.getOrNull()
        // A stop for another session is ignored, checked against memory first and against the
        // stored command when memory is empty.
        if (currentSession != null && currentSession != sessionId) return@synchronized
        if (currentSession == null && storedSession != null && storedSession != sessionId) return@synchronized
        current.value = null
        // clear() empties the editor first, so only the stop marker and its time remain.
        prefs.edit().clear().putString("stopped_session", sessionId)
            .putLong("stopped_at", System.currentTimeMillis()).commit()
    }

    fun clear(context: Context) = synchronized(lock) {
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().commit()
        current.value = null
    }

    fun setAnswer(context: Context, key: String, questionId: String, value: Any?) = synchronized(lock) {
        // A non-matching key or an already submitted session is ignored, so answers are frozen
        // once submitted.
        val session = current.value?.takeIf { it.key == key && !it.submitted } ?: return@synchronized
        val json = JSONObject(session.answersJson)
        // A null value is stored as JSON null, so the question id stays in the map.
        json.put(questionId, value ?: JSONObject.NULL)
        val updated = session.copy(answersJson = json.toString())
        // The answer is written with apply, so storage updates in the background while the
        // StateFlow changes at once.
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString("answers", updated.answersJson).apply()
        current.value = updated
    }

    /**
     * Repeated calls just write true again; the flag is committed before the in-memory copy
     * changes.
     */
    fun markSubmitted(context: Context, key: String) = synchronized(lock) {
        val session = current.value?.takeIf { it.key == key } ?: return@synchronized
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean("submitted", true).commit()
        current.value = session.copy(submitted = true)
    }
}
