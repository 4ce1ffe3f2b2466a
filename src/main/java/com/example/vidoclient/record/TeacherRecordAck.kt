/*
 * Handles two teacher commands sent as text. A session command stores a 32-character lowercase hex
 * id together with the URI of the recording that exists at that moment. A later check command with
 * the same id reports through sendReceipt whether a newer, finished and readable recording has
 * appeared since. consume returns true for both commands, even when the id is rejected, and false
 * for any other text. The session state is read and written under lock.
 */
package com.example.vidoclient.record

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper

object TeacherRecordAck {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val validSession = Regex("[0-9a-f]{32}")
    private val lock = Any()

    private var currentSession = ""
    private var previousUri = ""

    fun consume(context: Context, rawCommand: String, sendReceipt: (String, Boolean) -> Unit): Boolean {
        // Example: "[CMD] __record_check__|<id>" becomes "__record_check__|<id>"; the prefix is
        // optional.
        val command = rawCommand.removePrefix("[CMD]").trim()
        val app = context.applicationContext

        when {
            command.startsWith("__record_session__|") -> {
                // Takes everything after the first '|'. Uppercase hex or any length other than 32
                // fails the match, and the command is consumed without effect.
                val session = command.substringAfter('|')
                if (validSession.matches(session)) {
                    // Ghi nhớ file ghi âm hiện có để lúc kiểm tra biết đã có bản ghi mới hay chưa
                    val previous = StudentRecordingStore.get(app).getLatestRecordingUriForSending()?.toString().orEmpty()
                    synchronized(lock) {
                        currentSession = session
                        previousUri = previous
                    }
                }
                return true
            }
            command.startsWith("__record_check__|") -> {
                val session = command.substringAfter('|')
                if (!validSession.matches(session)) return true
                // The check runs on the main looper, so the recorder is read and sendReceipt is
                // called on the main thread.
                mainHandler.post {
                    val (matchesSession, baseline) = synchronized(lock) {
                        (currentSession == session) to previousUri
                    }
                    val recorder = StudentRecordingStore.get(app)
                    val latestUri = recorder.getLatestRecordingUriForSending()
                    // A recording that already existed when the session started equals the
                    // baseline, so it does not count as ready.
                    val ready = matchesSession &&
                        !recorder.isRecording &&
                        latestUri != null &&
                        latestUri.toString() != baseline &&
                        isReadable(app, latestUri)
                    sendReceipt(session, ready)
                }
                return true
            }
        }
        return false
    }

    private fun isReadable(context: Context, uri: Uri?): Boolean {
        if (uri == null) return false
        return try {
            // Reads one byte. An empty file, where read returns -1, or a null stream both count as
            // not readable.
            context.contentResolver.openInputStream(uri)?.use { it.read() >= 0 } ?: false
        } catch (_: Exception) {
            false
        }
    }
}
