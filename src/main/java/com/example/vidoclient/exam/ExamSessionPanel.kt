/*
 * Shows the exam session screen that matches the string phase in ExamSessionView. STARTED hands
 * the session's URL, file path, id, start time, result flag and lock to ExamScreen. SUBMITTED
 * either shows a status card or reads the exam file and stored answers into ExamResultScreen.
 * COLLECTING shows a spinner with a button that resubmits stored answers through
 * ExamSessionManager. The other phases share ExamStatusPanel, whose close button each branch turns
 * on or off.
 */
package com.example.vidoclient.exam

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.vidoclient.ui.screen.ExamResultScreen
import com.example.vidoclient.ui.screen.ExamScreen

/**
 * Phases are matched as exact, case-sensitive strings, and any value not listed falls to the
 * generic card in the else branch.
 */
@Composable
fun ExamSessionPanel(
    state: ExamSessionView,
    studentName: String,
    onClose: () -> Unit,
    onSubmitted: (String?) -> Unit
) {
    // Read here in composable scope because the onClick lambda below is not composable and cannot
    // read LocalContext itself.
    val context = LocalContext.current
    when (state.phase) {
        "STARTED" -> {
            ExamScreen(
                htmlUrl = state.url,
                examFilePath = state.filePath,
                sessionId = state.sessionId,
                startedAtWallMs = state.startedAtWallMs,
                showResult = state.showResult,
                examLock = state.examLock,
                onClose = onClose,
                onSubmitted = onSubmitted
            )
        }
        "SUBMITTED" -> {
            // When results are hidden, nothing is read from disk and the student can always close
            // the panel.
            if (!state.showResult) {
                ExamStatusPanel(
                    title = "Đã nộp bài",
                    message = "Giáo viên chưa cho phép xem kết quả.",
                    preventClose = false,
                    onClose = onClose
                )
            } else {
                // Any failure reading the exam or the stored answers leaves this null.
                val loaded = remember(state.sessionId) {
                    // The load is remembered per sessionId only, so recompositions reuse the pair
                    // without rereading files, and a changed filePath under the same id keeps the
                    // old result. A null from ExamAnswerStore becomes empty through orEmpty, so
                    // results still show, with no answers, rather than falling to the error card.
                    runCatching {
                        ExamLoader.loadFromFile(state.filePath) to
                                (ExamAnswerStore.load(context, state.sessionId).orEmpty())
                    }.getOrNull()
                }

                if (loaded == null) {
                    ExamStatusPanel(
                        title = "Đã nộp bài",
                        message = "Không đọc được dữ liệu để xem kết quả",
                        preventClose = false,
                        onClose = onClose
                    )
                } else {
                    ExamResultScreen(
                        exam = loaded.first,
                        answers = loaded.second,
                        studentName = studentName,
                        onClose = onClose
                    )
                }
            }
        }
        "READY" -> {
            // While waiting for START, closing is blocked only when the exam lock is on.
            ExamStatusPanel(
                title = "Đã nhận đề",
                message = "Chờ giáo viên cho bắt đầu. Không được làm bài trước thời điểm START.",
                preventClose = state.examLock,
                onClose = onClose
            )
        }
        "PREPARING" -> {
            // Closing is always blocked while the exam is being received, whatever examLock says.
            ExamStatusPanel(
                title = "Đang nhận đề thi",
                message = state.message,
                preventClose = true,
                onClose = onClose
            )
        }
        "STARTING" -> {
            // Closing is also always blocked in STARTING.
            ExamStatusPanel(
                title = "Chuẩn bị bắt đầu",
                message = state.message,
                preventClose = true,
                onClose = onClose
            )
        }
        "ERROR" -> {
            // An error always leaves the close button available.
            ExamStatusPanel(
                title = "Lỗi nhận đề",
                message = state.message,
                preventClose = false,
                onClose = onClose
            )
        }
        "COLLECTING" -> {
            // This phase offers no close button, only the resubmit action.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(18.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                androidx.compose.material3.CircularProgressIndicator()
                Spacer(Modifier.height(14.dp))
                androidx.compose.material3.Text("Giáo viên đang thu bài")
                androidx.compose.material3.Text(state.message)
                Spacer(Modifier.height(14.dp))
                // The button is never disabled, so each tap calls submitStored again with the same
                // context.
                androidx.compose.material3.Button(
                    onClick = { ExamSessionManager.submitStored(context) }
                ) {
                    androidx.compose.material3.Text("Nộp lại")
                }
            }
        }
        else -> {
            ExamStatusPanel(
                title = "Phiên thi",
                message = state.message,
                preventClose = false,
                onClose = onClose
            )
        }
    }
}

/**
 * Centers a card showing a title and message. When preventClose is true the close button and its
 * spacer are both left out, so the card has no control that calls onClose.
 */
@Composable
private fun ExamStatusPanel(
    title: String,
    message: String,
    preventClose: Boolean,
    onClose: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(18.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(24.dp)) {
                androidx.compose.material3.Text(title)
                Spacer(Modifier.height(12.dp))
                androidx.compose.material3.Text(message)
                if (!preventClose) {
                    Spacer(Modifier.height(16.dp))
                    androidx.compose.material3.Button(onClick = onClose) {
                        androidx.compose.material3.Text("Đóng")
                    }
                }
            }
        }
    }
}
