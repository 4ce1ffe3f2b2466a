/*
 * Builds one JSON submission for a student's exam answers and sends it to the given teacher
 * address over a plain TCP socket on a background thread. The caller gets the outcome through the
 * onResult callback. submit assembles the payload and serializes it. It measures the body in UTF-8
 * bytes for the header, then connects and writes the header, separator and body. It half-closes
 * the socket and treats the first reply line as the verdict. onResult runs on that worker thread,
 * not the caller's thread.
 */
package com.example.vidoclient.exam

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.InetSocketAddress
import java.net.Socket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * Gửi bài làm về máy giáo viên qua TCP cổng 19090.
 *
 * Khung dữ liệu:
 *   header UTF-8 + "\n\n" + JSON UTF-8.
 *   JSON có dạng { type, submitted_at, student, meta, exam, answers }.
 *
 * Chỉ khi server trả về dòng bắt đầu bằng "OK" thì Android mới báo thành công.
 */
object ExamSubmitter {
    private const val EXAM_SUBMIT_PORT = 19090

    /**
     * Returns at once. Callers that update Android UI from onResult need to post back to the main
     * thread themselves.
     */
    fun submit(
        teacherIp: String,
        studentName: String,
        className: String,
        exam: Exam,
        answers: List<Any?>,
        sessionId: String,
        clientId: String,
        onResult: (Boolean, String) -> Unit
    ) {
        Thread {
            var sock: Socket? = null
            try {
                // Uses the device's default locale and time zone, so submitted_at is local
                // wall-clock time.
                val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                val now = fmt.format(Date())

                // The exam object is rebuilt by parsing exam.rawJson's text, so the payload holds
                // its own JSONObject rather than the exam's instance.
                val payload = JSONObject()
                    .put("type", "exam_submission")
                    .put("submitted_at", now)
                    .put(
                        "student",
                        JSONObject()
                            .put("name", studentName)
                            .put("display", studentName)
                            .put("ip", "android")
                            .put("device", "android")
                            .put("client_id", clientId)
                    )
                    .put(
                        "meta",
                        JSONObject()
                            .put("class_name", className)
                            .put("class", className)
                            .put("source", "android")
                            .put("exam_session_id", sessionId)
                    )
                    .put("exam", JSONObject(exam.rawJson.toString()))
                    .put("answers", answersToJsonArray(answers))

                // Size is taken from the UTF-8 bytes, not the string length, because accented text
                // such as "é" is one character but two bytes.
                val jsonStr = payload.toString(2)
                val data = jsonStr.toByteArray(Charsets.UTF_8)
                // Each run of other characters becomes one underscore, so "Nguyễn Văn A" gives
                // "Nguy_n_V_n_A". Since every run turns into "_", the fallback name applies only
                // when studentName is empty.
                val safeStudent = studentName.replace(Regex("[^A-Za-z0-9_.-]+"), "_").ifBlank { "android_student" }
                // The millisecond timestamp keeps repeated submissions from the same student from
                // sharing a filename.
                val filename = "android_${safeStudent}_${System.currentTimeMillis()}.json"
                // The header is serialized without indentation, so it contains no raw newline and
                // the "\n\n" separator cannot appear inside it.
                val header = JSONObject()
                    .put("size", data.size)
                    .put("filename", filename)
                    .put(
                        "student",
                        JSONObject()
                            .put("name", studentName)
                            .put("display", studentName)
                            .put("computer", "Android")
                    )
                    .toString()

                sock = Socket()
                // Connecting may take up to 7 seconds. The 15-second read timeout then bounds the
                // wait for the reply line.
                sock.connect(InetSocketAddress(teacherIp, EXAM_SUBMIT_PORT), 7000)
                sock.soTimeout = 15000
                val out = sock.getOutputStream()
                out.write(header.toByteArray(Charsets.UTF_8))
                out.write("\n\n".toByteArray(Charsets.UTF_8))
                out.write(data)
                out.flush()
                // Half-closing tells the server the body has ended while the socket can still read
                // the reply.
                sock.shutdownOutput()

                val reader = BufferedReader(InputStreamReader(sock.getInputStream(), Charsets.UTF_8))
                // readLine gives null if the server closes without sending a line. The message
                // then shows "rỗng".
                val first = reader.readLine()
                if (first != null && first.startsWith("OK")) {
                    onResult(true, "Đã nộp bài thành công")
                } else {
                    onResult(false, "Máy giáo viên chưa xác nhận nhận bài. Phản hồi: ${first ?: "rỗng"}")
                }
            } catch (e: Exception) {
                // Covers connection and timeout failures and JSON errors. It falls back to the
                // exception's class name when there is no message.
                onResult(false, "Lỗi nộp bài: ${e.message ?: e.javaClass.simpleName}")
            } finally {
                // Wrapped so that a failing close cannot throw out of finally.
                runCatching { sock?.close() }
            }
        }.start()
    }
}
