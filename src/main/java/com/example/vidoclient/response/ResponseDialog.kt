/*
 * Shows a dialog that cannot be dismissed for one timed response question, counts down to
 * question.unlockAtMs, and then lets the student claim the turn to answer. The dialog never
 * changes claimState or notice itself; both change only when the caller recomposes it with new
 * values. Pressing the button goes through ResponseSessionManager.beginClaim and then
 * ResponseClaimGateway.sendClaim, and any failure is reported back through
 * ResponseSessionManager.failClaim. A second effect fails a claim that stays in SENDING for too
 * long.
 */
package com.example.vidoclient.response

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.delay

@Composable
fun ResponseDialog(
    question: ResponseQuestion,
    claimState: ResponseClaimState,
    notice: String,
) {
    // Keyed on responseId, so a new question starts from the current time instead of reusing the
    // previous question's clock.
    var nowMs by remember(question.responseId) {
        mutableStateOf(System.currentTimeMillis())
    }

    // Ticks every 200 ms and stops once unlockAtMs is reached, so no further recompositions happen
    // after unlock. If unlockAtMs is already past, it sets nowMs once and exits. It restarts when
    // either key changes.
    LaunchedEffect(question.responseId, question.unlockAtMs) {
        while (true) {
            nowMs = System.currentTimeMillis()
            if (nowMs >= question.unlockAtMs) break
            delay(200)
        }
    }

    // Give up on a pending claim if the teacher has not confirmed it in time
    LaunchedEffect(question.responseId, claimState) {
        // Because claimState is a key, leaving SENDING cancels the pending delay. failClaim runs
        // only if the state stays SENDING for the full 6500 ms, and entering SENDING again
        // restarts the wait.
        if (claimState == ResponseClaimState.SENDING) {
            delay(6500)
            ResponseSessionManager.failClaim(
                responseId = question.responseId,
                message = "Máy giáo viên chưa xác nhận. Kiểm tra kết nối rồi thử lại.",
            )
        }
    }

    // Remaining time rounded up to whole seconds
    val remainingSeconds = ((question.unlockAtMs - nowMs).coerceAtLeast(0L) + 999L) / 1000L
    // With 1 ms left, remainingSeconds is (1 + 999) / 1000 = 1, so the button enables only when
    // nowMs reaches unlockAtMs. With 1200 ms left it shows 2. Being unlocked is not enough,
    // because the state must also be READY.
    val canClaim = remainingSeconds == 0L && claimState == ResponseClaimState.READY

    // Back press, an outside tap and onDismissRequest all do nothing, so the dialog disappears
    // only when the caller stops composing it. Turning off the platform width lets the card use
    // 94% of the screen.
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        Card(
            modifier = Modifier.fillMaxWidth(0.94f),
        ) {
            // Scrolling keeps a long question and the button reachable on short screens.
            Column(
                modifier = Modifier
                    .padding(20.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = "⚡ Phản hồi nhanh từ giáo viên",
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                )
                // A blank question falls back to a default prompt instead of showing an empty
                // line.
                Text(
                    text = question.question.ifBlank {
                        "Giáo viên đang đặt câu hỏi. Hãy suy nghĩ và bấm Trả lời khi được mở nút."
                    },
                    style = MaterialTheme.typography.bodyLarge,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    text = when (claimState) {
                        // In READY, the text shows the countdown while seconds remain and switches
                        // to the unlock message at 0.
                        ResponseClaimState.READY ->
                            if (remainingSeconds > 0) {
                                "Thời gian suy nghĩ: $remainingSeconds giây"
                            } else {
                                "Đã hết thời gian suy nghĩ. Có thể bấm Trả lời."
                            }
                        ResponseClaimState.SENDING -> "Đang gửi yêu cầu đến giáo viên..."
                        ResponseClaimState.WAITING -> "⏳ Đã giành quyền trả lời. Chờ giáo viên chọn."
                        ResponseClaimState.SELECTED -> "✅ Mời bạn trả lời câu hỏi"
                        ResponseClaimState.FINISHED -> "Đã trả lời xong. Chờ câu hỏi tiếp theo."
                        ResponseClaimState.FULL -> "Đã đóng quyền giành lượt trả lời."
                    },
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                )
                // The notice is shown in the error colour only when it has content.
                if (notice.isNotBlank()) {
                    Text(
                        text = notice,
                        color = MaterialTheme.colorScheme.error,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }

                Button(
                    onClick = {
                        if (ResponseSessionManager.beginClaim(question.responseId)) {
                            val sent = ResponseClaimGateway.sendClaim(question.responseId)
                            // A send that fails right away is reported at once, without waiting
                            // for the 6500 ms timeout.
                            if (!sent) {
                                ResponseSessionManager.failClaim(
                                    responseId = question.responseId,
                                    message = "Chưa kết nối được máy giáo viên.",
                                )
                            }
                        }
                    },
                    enabled = canClaim,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(54.dp),
                ) {
                    // This when has no else branch, as with the status text above, so adding a
                    // ResponseClaimState requires a new label in both places.
                    Text(
                        when (claimState) {
                            ResponseClaimState.READY -> "TRẢ LỜI"
                            ResponseClaimState.SENDING -> "Đang gửi..."
                            ResponseClaimState.WAITING -> "Đã gửi quyền trả lời"
                            ResponseClaimState.SELECTED -> "Đang được mời trả lời"
                            ResponseClaimState.FINISHED -> "Đã trả lời"
                            ResponseClaimState.FULL -> "Đã đủ lượt"
                        },
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
}
