/*
 * Runs one exam session on the student device as a phase machine driven by teacher control
 * packets. onCommand decodes a packet and routes PREPARE, START, CANCEL and COLLECT to handlers
 * that move the phase through PREPARING, READY, STARTING, STARTED, COLLECTING and SUBMITTED, or
 * aside to ERROR or CANCELLED. Every phase change goes through publish, which saves the view,
 * token and digest to shared preferences and posts the view to the Compose uiState on the main
 * thread, so initialize can restore a session after a restart. Downloads and time-limit waits run
 * on background threads, and a generation counter under the guard lock lets a stale download drop
 * its result. Status acks go back through the most recent sender given to onCommand, numbered by
 * seq and tagged with a bootId created once when the object loads.
 */
package com.example.vidoclient.exam

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

object ExamSessionManager {
    private const val PREFS = "vido_exam_v2"
    private const val STATE = "state"
    /**
     * 26,214,400 bytes; download throws once the buffered body grows past this.
     */
    private const val MAX_EXAM_BYTES = 25 * 1024 * 1024

    /**
     * Serializes initialize, publish, generation bumps and the download thread's
     * check-then-publish, so a stale thread cannot publish after a newer prepare or cancel.
     */
    private val guard = Any()
    private val uiHandler = Handler(Looper.getMainLooper())
    private val bootId = ExamControlProtocol.newBootId()
    private val seq = AtomicLong(0L)
    /**
     * Allows one submission in flight; it is reset in the submitter callback or when saving the
     * answers fails.
     */
    private val submitting = AtomicBoolean(false)

    @Volatile
    private var ackSender: ((String) -> Unit)? = null

    @Volatile
    private var initialized = false

    @Volatile
    private var snapshot = ExamSessionView()

    @Volatile
    private var token = ""

    @Volatile
    private var epoch = ""

    @Volatile
    private var expectedSha = ""

    @Volatile
    private var currentClientId = ""

    @Volatile
    private var teacherHost = ""

    @Volatile
    private var student = ""

    /**
     * Holds a START that arrived before its session was READY; the download thread replays it
     * after publishing READY when the session ids match.
     */
    @Volatile
    private var waitingStart: JSONObject? = null

    // Bumped on every new prepare or cancel so stale download threads drop their results.
    @Volatile
    private var generation = 0L

    /**
     * Written only on the main thread through uiHandler posts; snapshot is the copy every other
     * thread reads.
     */
    var uiState by mutableStateOf(ExamSessionView())
        private set

    fun initialize(context: Context) {
        synchronized(guard) {
            // Every public entry point calls this, so only the first call reads preferences.
            if (initialized) return
            val pref = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val raw = pref.getString(STATE, "").orEmpty()
            if (raw.isNotBlank()) {
                try {
                    val obj = JSONObject(raw)
                    snapshot = ExamSessionView(
                        sessionId = obj.optString("sessionId"),
                        phase = obj.optString("phase", "NONE"),
                        url = obj.optString("url"),
                        filePath = obj.optString("filePath"),
                        className = obj.optString("className"),
                        examLock = obj.optBoolean("examLock"),
                        showResult = obj.optBoolean("showResult"),
                        timeLimitSec = obj.optInt("timeLimitSec"),
                        startedAtWallMs = obj.optLong("startedAtWallMs"),
                        message = obj.optString("message")
                    )
                    // Token and digest come back only when a saved state parses; epoch is never
                    // saved, so after a restart sendAck sends nothing until a PREPARE sets it
                    // again.
                    token = pref.getString("token", "").orEmpty()
                    expectedSha = pref.getString("sha256", "").orEmpty()
                } catch (_: Exception) {
                    // A corrupt saved state falls back to the default view, and the token stays
                    // blank.
                    snapshot = ExamSessionView()
                }
            }
            val client = context.applicationContext.getSharedPreferences("vido_client_state", Context.MODE_PRIVATE)
            // Each identity field is read from the client preferences only when onCommand has not
            // already filled it.
            if (currentClientId.isBlank()) currentClientId = client.getString("last_client_id", "").orEmpty()
            if (teacherHost.isBlank()) teacherHost = client.getString("last_host", "").orEmpty()
            if (student.isBlank()) student = client.getString("last_student_name", "").orEmpty()
            initialized = true
            val restored = snapshot
            // Applied only if no later publish has replaced snapshot, so a restored view cannot
            // overwrite newer state.
            uiHandler.post { if (this.snapshot === restored) uiState = restored }
        }
        // Re-arms auto-collection for a session restored in STARTED; for example, a start at 10:00
        // with a 600 s limit fires at 10:10, or at once if that time has passed.
        scheduleTimeLimit(context.applicationContext, snapshot)
    }

    private fun publish(context: Context, next: ExamSessionView) {
        synchronized(guard) {
            snapshot = next
            val obj = JSONObject()
                .put("sessionId", next.sessionId)
                .put("phase", next.phase)
                .put("url", next.url)
                .put("filePath", next.filePath)
                .put("className", next.className)
                .put("examLock", next.examLock)
                .put("showResult", next.showResult)
                .put("timeLimitSec", next.timeLimitSec)
                .put("startedAtWallMs", next.startedAtWallMs)
                .put("message", next.message)
            context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(STATE, obj.toString())
                .putString("token", token)
                .putString("sha256", expectedSha)
                .apply()
            // The identity check drops older posts when publishes arrive faster than the main
            // thread runs them.
            uiHandler.post { if (snapshot === next) uiState = next }
        }
    }

    fun getState(context: Context): ExamSessionView {
        initialize(context)
        return snapshot
    }

    fun onCommand(
        context: Context,
        command: String,
        clientId: String,
        host: String,
        studentName: String,
        sendStatus: (String) -> Unit
    ): Boolean {
        // Returns false only for non-exam commands so the caller can handle them; every exam
        // command returns true, even when malformed or meant for another client.
        if (!ExamControlProtocol.isExamV2Command(command)) return false
        initialize(context)
        val packet = try { ExamControlProtocol.decode(command) } catch (_: Exception) { return true }
        if (packet == null || packet.cid != clientId || packet.sessionId.isBlank()) return true
        currentClientId = clientId
        teacherHost = host
        student = studentName
        // Background threads later ack through whichever sender was passed last.
        ackSender = sendStatus
        when (packet.kind) {
            "PREPARE" -> prepare(context.applicationContext, packet.data)
            "START" -> start(context.applicationContext, packet.data)
            "CANCEL" -> cancel(context.applicationContext, packet.data)
            "COLLECT" -> collect(context.applicationContext, packet.data)
        }
        return true
    }

    private fun prepare(context: Context, p: JSONObject) {
        val nextSessionId = p.optString("session_id")
        // Requires 8 to 80 letters, digits, underscores or hyphens; the id also names the exam
        // file, so it stays a single path segment.
        if (!nextSessionId.matches(Regex("[A-Za-z0-9_-]{8,80}"))) return
        val nextUrl = p.optString("url")
        val nextSha = p.optString("sha256").lowercase(Locale.ROOT)
        val nextToken = p.optString("token")
        val nextEpoch = p.optString("connection_epoch")
        // After lowercasing, the digest must be exactly 64 hex characters.
        if (nextUrl.isBlank() || !nextSha.matches(Regex("[a-f0-9]{64}")) || nextToken.isBlank() || nextEpoch.isBlank()) return
        val before = snapshot
        val sameSession = before.sessionId == nextSessionId && before.url == nextUrl
        val sameEpoch = epoch == nextEpoch
        // These fields are replaced even when the code returns early below, so repeat acks carry
        // the newest token and epoch.
        token = nextToken
        epoch = nextEpoch
        expectedSha = nextSha
        // A duplicate PREPARE while a download is running only re-acks and starts no second
        // thread.
        if (sameSession && sameEpoch && before.phase == "PREPARING") {
            sendAck("PREPARING")
            return
        }
        val targetDir = File(context.filesDir, "exam_v2/exams").apply { mkdirs() }
        val target = File(targetDir, "$nextSessionId.json")
        // Reuse needs the same session and url, a stored path equal to the target, an existing
        // file and a matching hash; this reads the whole file on the calling thread.
        val reuse = sameSession && before.filePath.isNotBlank() && before.filePath == target.path && target.isFile && sha256(target.readBytes()) == nextSha
        // An already-prepared session is not downloaded again; it re-acks READY or STARTED and
        // stays silent in STARTING, COLLECTING and SUBMITTED.
        if (reuse && before.phase in setOf("READY", "STARTING", "STARTED", "COLLECTING", "SUBMITTED")) {
            if (before.phase == "READY") sendAck("READY", nextSha)
            if (before.phase == "STARTED") sendAck("STARTED")
            return
        }
        // Any later prepare or cancel increments generation, so this thread's result is discarded.
        val local = synchronized(guard) { generation += 1; generation }
        // Fields not passed, such as timeLimitSec and startedAtWallMs, take the ExamSessionView
        // defaults.
        publish(context, ExamSessionView(nextSessionId, "PREPARING", nextUrl, target.path, p.optString("class_name"), p.optBoolean("exam_lock"), p.optBoolean("show_result_after_submit"), message = "Đang tải và xác minh đề thi..."))
        sendAck("PREPARING")
        Thread {
            try {
                val bytes = if (reuse) target.readBytes() else download(nextUrl)
                if (sha256(bytes) != nextSha) throw IllegalStateException("SHA-256 không khớp")
                // The exam is parsed only to read its time limit after stripping a BOM; a parse
                // failure takes the ERROR branch, just as a hash mismatch does.
                val limit = parseExam(String(bytes, Charsets.UTF_8).removePrefix("\uFEFF")).timeLimitSec
                if (!reuse) {
                    // Writing to a temp file and renaming keeps the target from being
                    // half-written; if the rename fails, it copies instead.
                    val tmp = File(target.parentFile, target.name + ".tmp")
                    tmp.writeBytes(bytes)
                    if (!tmp.renameTo(target)) { tmp.copyTo(target, true); tmp.delete() }
                }
                synchronized(guard) {
                    // A cancelled or replaced session exits here without publishing, though the
                    // file may already be written.
                    if (generation != local || snapshot.sessionId != nextSessionId) return@Thread
                    publish(context, snapshot.copy(phase = "READY", timeLimitSec = limit, message = "Đã nhận đề thành công. Chờ giáo viên bắt đầu."))
                }
                sendAck("READY", nextSha)
                // Replays a START that was deferred for this session.
                waitingStart?.takeIf { it.optString("session_id") == nextSessionId }?.let { waitingStart = null; start(context, it) }
            } catch (ex: Exception) {
                synchronized(guard) {
                    if (generation != local || snapshot.sessionId != nextSessionId) return@Thread
                    publish(context, snapshot.copy(phase = "ERROR", message = "Không tải được đề: ${ex.message}"))
                }
                sendAck("ERROR", error = ex.message.orEmpty())
            }
        }.start()
    }

    private fun start(context: Context, p: JSONObject) {
        val id = p.optString("session_id")
        // A START for a different session is kept for the download thread to replay if its id
        // matches.
        if (id != snapshot.sessionId) { waitingStart = p; return }
        if (p.optString("connection_epoch") != epoch) return
        val current = snapshot
        if (current.phase == "SUBMITTED") return
        if (current.phase == "STARTED" || current.phase == "COLLECTING") { sendAck("STARTED"); return }
        if (current.phase !in setOf("READY", "STARTING")) {
            // Kept under the lock that publishes READY, so the download thread replays it; a
            // READY published meanwhile starts it now.
            val kept = synchronized(guard) {
                // Re-checked under guard because the download thread publishes READY under the
                // same lock; if READY appeared in between, the recursive call takes the normal
                // path.
                val notReady = snapshot.phase !in setOf("READY", "STARTING")
                if (notReady) waitingStart = p
                notReady
            }
            if (kept) return
            return start(context, p)
        }
        val serverNow = p.optDouble("sent_at")
        val startAt = p.optDouble("start_at")
        // Seconds to milliseconds, clamped to 0..30000; sent_at 100.0 and start_at 102.5 give 2500
        // ms, and a missing value gives NaN, which converts to 0.
        val delay = ((startAt - serverNow) * 1000.0).toLong().coerceIn(0L, 30_000L)
        // An existing start time is kept, so a repeated START during STARTING does not push the
        // start later.
        val wall = if (current.startedAtWallMs > 0L) current.startedAtWallMs else System.currentTimeMillis() + delay
        publish(context, current.copy(phase = "STARTING", startedAtWallMs = wall, message = "Đã nhận lệnh bắt đầu. Đang đồng bộ thời điểm thi..."))
        // Measured on the device clock from when the START arrived, not against the server's
        // clock.
        val wait = (wall - System.currentTimeMillis()).coerceAtLeast(0L)
        uiHandler.postDelayed({
            val moving = snapshot
            // Publishes only if the same session is still STARTING when the delay ends.
            if (moving.sessionId == id && moving.phase == "STARTING") {
                publish(context, moving.copy(phase = "STARTED", message = "Đang làm bài"))
                sendAck("STARTED")
                // Arms auto-collection with the newly published STARTED view.
                scheduleTimeLimit(context, snapshot)
            }
        }, wait)
    }

    private fun cancel(context: Context, p: JSONObject) {
        if (p.optString("session_id") != snapshot.sessionId) return
        // Cancel applies only before the exam starts; STARTING and later phases ignore it.
        if (snapshot.phase !in setOf("PREPARING", "READY", "ERROR")) return
        // Makes a running download drop its READY or ERROR publish.
        synchronized(guard) { generation += 1 }
        waitingStart = null
        publish(context, snapshot.copy(phase = "CANCELLED", message = "Giáo viên đã hủy phát đề"))
    }

    private fun collect(context: Context, p: JSONObject) {
        // COLLECT must carry the current token; scheduleTimeLimit supplies the token itself.
        if (p.optString("session_id") != snapshot.sessionId || p.optString("token") != token) return
        if (snapshot.phase == "SUBMITTED") return
        if (snapshot.phase !in setOf("STARTED", "COLLECTING")) return
        publish(context, snapshot.copy(phase = "COLLECTING", message = "Giáo viên đang thu bài..."))
        submitStored(context)
    }

    fun submitStored(context: Context, onResult: ((Boolean, String) -> Unit)? = null) {
        val state = getState(context)
        if (state.phase !in setOf("STARTED", "COLLECTING")) return
        try {
            val exam = ExamLoader.loadFromFile(state.filePath)
            // Falls back to an empty answer list sized to the exam items, so collection still
            // submits when nothing was saved.
            val answers = ExamAnswerStore.load(context, state.sessionId) ?: MutableList<Any?>(exam.items.size) { null }
            submit(context, exam, answers, onResult)
        } catch (ex: Exception) {
            // On failure the phase is unchanged and only the message is updated.
            onResult?.invoke(false, "Không khôi phục được bài làm: ${ex.message}")
            publish(context, state.copy(message = "Lỗi thu bài: ${ex.message}"))
        }
    }

    fun submit(context: Context, exam: Exam, answers: List<Any?>, onResult: ((Boolean, String) -> Unit)? = null) {
        val state = getState(context)
        if (state.phase == "SUBMITTED") { onResult?.invoke(true, "Bài đã được ghi nhận"); return }
        if (state.phase !in setOf("STARTED", "COLLECTING")) { onResult?.invoke(false, "Phiên thi chưa bắt đầu"); return }
        // A second concurrent call is refused rather than queued.
        if (!submitting.compareAndSet(false, true)) { onResult?.invoke(false, "Bài đang được gửi tới giáo viên"); return }
        // Answers are saved locally before the network send, so a failed send can be retried
        // through submitStored.
        try { ExamAnswerStore.save(context, state.sessionId, answers) } catch (ex: Exception) {
            submitting.set(false); onResult?.invoke(false, "Không lưu được bài trước khi gửi: ${ex.message}"); return
        }
        val selected = state.sessionId
        // Uses the host of the exam url, or the last teacher host if that url cannot be parsed.
        val host = try { URL(state.url).host } catch (_: Exception) { teacherHost }
        ExamSubmitter.submit(host, student, state.className, exam, answers, selected, currentClientId) { success, message ->
            submitting.set(false)
            // The session is updated only if it is still current; a result for a replaced session
            // reaches only the callback.
            if (success && snapshot.sessionId == selected) {
                publish(context, snapshot.copy(phase = "SUBMITTED", message = "Đã nộp bài thành công"))
            } else if (!success && snapshot.sessionId == selected) {
                publish(context, snapshot.copy(message = "Chưa nộp được bài: $message"))
            }
            onResult?.invoke(success, message)
        }
    }

    private fun sendAck(state: String, digest: String = expectedSha, error: String = "") {
        val s = snapshot
        // No ack is sent until the session id, token and epoch are all set.
        if (s.sessionId.isBlank() || token.isBlank() || epoch.isBlank()) return
        // Arguments are evaluated only when a sender exists, so seq advances only for acks
        // actually handed over.
        ackSender?.invoke(ExamControlProtocol.statusPayload(s.sessionId, currentClientId, token, epoch, state, digest, error, bootId, seq.incrementAndGet()))
    }

    private fun scheduleTimeLimit(context: Context, s: ExamSessionView) {
        if (s.phase != "STARTED" || s.timeLimitSec <= 0 || s.startedAtWallMs <= 0L) return
        Thread {
            // For example, a start at 1,000,000 ms with a 900 s limit is due at 1,900,000 ms.
            val due = s.startedAtWallMs + s.timeLimitSec * 1000L
            val waitMs = (due - System.currentTimeMillis()).coerceAtLeast(0L)
            try { Thread.sleep(waitMs) } catch (_: InterruptedException) { return@Thread }
            // After waking, it collects only if the same session is still STARTED.
            if (snapshot.sessionId == s.sessionId && snapshot.phase == "STARTED") collect(context, JSONObject().put("session_id", s.sessionId).put("token", token))
        }.start()
    }

    private fun download(urlText: String): ByteArray {
        val url = URL(urlText)
        require(url.protocol == "http" || url.protocol == "https") { "URL đề không hợp lệ" }
        val cn = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 7000
            readTimeout = 20000
            // Redirects are not followed, so a 3xx response fails the status check below.
            instanceFollowRedirects = false
        }
        try {
            require(cn.responseCode in 200..299) { "HTTP ${cn.responseCode}" }
            val out = ByteArrayOutputStream()
            cn.inputStream.use { input ->
                val buffer = ByteArray(8192)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    if (read > 0) out.write(buffer, 0, read)
                    // Checked after each chunk, so the body can exceed the limit by at most one
                    // 8192-byte buffer before the throw.
                    require(out.size() <= MAX_EXAM_BYTES) { "Đề vượt giới hạn 25 MB" }
                }
            }
            return out.toByteArray()
        } finally {
            cn.disconnect()
        }
    }

    /**
     * Lowercase hex, to match the lowercased digest stored by prepare.
     */
    private fun sha256(data: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(data)
        .joinToString("") { String.format("%02x", it.toInt() and 0xff) }
}
