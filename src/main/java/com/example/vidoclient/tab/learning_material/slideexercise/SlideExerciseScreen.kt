/*
 * Shows a slide exercise, loads its media, reports to the server when the exercise is shown or
 * fails to load, and submits the answers. A first effect prepares the media off the main thread,
 * then sets either mediaReady or mediaError and sends an error receipt. Once the media is ready, a
 * second effect waits for a frame and for the UI to be resumed, then sends the shown receipt.
 * Confirming the dialog sets sending, which starts a third effect that checks essay answers, sends
 * the packet and marks the session submitted. Each async step checks isCurrent(key) first, so work
 * from a replaced session changes no state.
 */
package com.example.vidoclient.tab.learning_material.slideexercise

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.vidoclient.common.appforeground.VidoForegroundCoordinator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Composable
fun SlideExerciseScreen(session: SlideExerciseSessionManager.Session, clientId: String) {
    val context = LocalContext.current.applicationContext
    val exercise = session.exercise
    val key = session.key
    // Every state holder is remembered with key, so a new session starts with fresh flags and no
    // leftover errors.
    var mediaReady by remember(key) { mutableStateOf(false) }
    var mediaError by remember(key) { mutableStateOf<String?>(null) }
    // This is only a counter: raising it restarts the media-loading effect, because the effect is
    // keyed on it.
    var mediaRetry by remember(key) { mutableStateOf(0) }
    var sending by remember(key) { mutableStateOf(false) }
    var sendError by remember(key) { mutableStateOf<String?>(null) }
    var confirm by remember(key) { mutableStateOf(false) }
    // Back presses are always consumed and do nothing, so the back button cannot close this
    // screen.
    BackHandler(true) {}
    LaunchedEffect(key, mediaRetry) {
        try {
            withContext(Dispatchers.IO) { prepareSlideExerciseMedia(context, session) }
            // If another session replaced this one while loading, the effect does not mark this
            // screen ready.
            if (SlideExerciseSessionManager.isCurrent(key)) mediaReady = true
        } catch (error: Exception) {
            if (!SlideExerciseSessionManager.isCurrent(key)) return@LaunchedEffect
            mediaError = error.message ?: "Lỗi tải media của bài tập."
            // The error receipt goes out only after mediaError is set, and the message is passed
            // in a new state holder.
            withContext(Dispatchers.IO) { sendErrorReceipt(key, session, exercise, mutableStateOf(mediaError)) }
        }
    }

    // When session.deliveryGeneration changes, this effect runs again and sends the shown receipt
    // again for the same key.
    LaunchedEffect(key, mediaReady, session.deliveryGeneration) {
        if (!mediaReady) return@LaunchedEffect
        // Suspending until the next frame lets the ready content compose before the receipt is
        // sent.
        withFrameNanos {}
        // Wait until the UI is resumed before finishing the prepared exercise.
        while (SlideExerciseSessionManager.isCurrent(key) && !VidoForegroundCoordinator.isUiResumed()) {
            // This polls every 100 ms and stops as soon as the session is no longer current.
            delay(100)
        }
        if (!SlideExerciseSessionManager.isCurrent(key)) return@LaunchedEffect
        withContext(Dispatchers.IO) { sendShownReceipt(key, session, exercise) }
    }

    // Setting sending to true from the confirm dialog starts this effect, and setting it back to
    // false leaves it idle.
    LaunchedEffect(key, sending) {
        if (!sending) return@LaunchedEffect
        try {
            // This reads the live active session, not the captured one. If there is none, if its
            // key differs, or if it is already submitted, nothing is sent, so a repeated confirm
            // cannot submit twice.
            val current = SlideExerciseSessionManager.active.value ?: return@LaunchedEffect
            if (current.key != key || current.submitted) return@LaunchedEffect
            try {
                val answers = JSONObject(current.answersJson)
                exercise.questions.filter { it.optString("type") == "essay" }.forEach { question ->
                    val id = question.optString("id")
                    // An essay question with no saved answer gets an empty essay-rich-v1 object,
                    // so every essay question appears in the answers.
                    val essayAnswer = answers.optJSONObject(id) ?: JSONObject()
                        .put("format", "essay-rich-v1")
                        .put("html", "")
                        .put("plain_text", "")
                    // A plain_text of 15,001 characters, or html longer than 100,000, throws here.
                    // The catch below turns that into sendError, and no packet is sent.
                    if (essayAnswer.optString("plain_text").length > 15000 ||
                        essayAnswer.optString("html").length > 100_000) {
                        throw IllegalArgumentException("Bài tự luận vượt giới hạn cho phép.")
                    }
                    answers.put(id, essayAnswer)
                }
                val packet = SlideExerciseTransport.submission(exercise, clientId, answers)
                withContext(Dispatchers.IO) { sendPacket(current, exercise, packet) }
                // Only a session that is still current is marked submitted after the send
                // succeeds.
                if (SlideExerciseSessionManager.isCurrent(key)) SlideExerciseSessionManager.markSubmitted(context, key)
            } catch (e: Exception) {
                // The error message is shown only while this session is still current.
                if (SlideExerciseSessionManager.isCurrent(key)) sendError = e.message ?: "Lỗi gửi bài."
            }
        } finally {
            // This runs even after the early returns above, so the confirm button works again
            // after a failure or a skipped send.
            sending = false
        }
    }

    Box(Modifier.fillMaxSize().background(Color(0xFFF1F6FC)).padding(12.dp)) {
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(14.dp)) {
                    Text(exercise.title, style = MaterialTheme.typography.headlineSmall, color = Color(0xFF174F8C))
                    // optInt gives 0 when source has no slide_index.
                    Text("Slide ${exercise.source.optInt("slide_index")}  ·  ${exercise.questions.size} câu hỏi${if (session.submitted) "  ·  Đã nộp" else "  ·  Đang làm bài"}")
                }
            }
            when {
                mediaError != null -> {
                    Text("Không mở được đề: $mediaError", color = Color.Red)
                    Text("Vui lòng báo giáo viên kiểm tra mạng, ảnh hoặc âm thanh của đề.")
                    // Clearing the error and raising the counter shows the spinner again and
                    // reruns the loader.
                    Button(onClick = { mediaError = null; mediaReady = false; mediaRetry++ }) { Text("Thử tải lại") }
                }
                !mediaReady -> Box(Modifier.fillMaxWidth().height(120.dp), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) { CircularProgressIndicator(); Text("Đang kiểm tra và tải tài nguyên bài tập...") }
                }
                else -> SlideExercisePagedContent(session, sending, sendError, { confirm = true }, Modifier.weight(1f))
            }
        }
    }
    // The dialog cannot be dismissed while a send is running. Pressing Nộp clears the old error
    // and starts the submit effect.
    if (confirm) AlertDialog(onDismissRequest = { if (!sending) confirm = false }, confirmButton = {
        TextButton(enabled = !sending, onClick = { confirm = false; sending = true; sendError = null }) { Text("Nộp") }
    }, dismissButton = { TextButton(onClick = { confirm = false }) { Text("Làm tiếp") } },
        title = { Text("Nộp bài?") }, text = { Text("Sau khi nộp sẽ không sửa được câu trả lời.") })
}
