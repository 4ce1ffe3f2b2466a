/*
 * Shows a modal scoreboard that lists uiState.scores in the order given, with each entry's rank
 * taken from its position. The row whose instanceId equals myInstanceId is highlighted, and that
 * entry's score is repeated in a footer. Dismissing the dialog and pressing the bottom button both
 * call ResponseSessionManager.hideScoreboard(). The only state held here is the list's scroll
 * position; everything shown comes from the uiState passed in.
 */
package com.example.vidoclient.response

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

@Composable
fun ResponseScoreboard(uiState: ResponseUiState) {
    // Outside taps and back presses go to the same hideScoreboard() call as the close button, so
    // every way out closes the dialog the same way.
    Dialog(onDismissRequest = { ResponseSessionManager.hideScoreboard() }) {
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text(
                    text = "🏆 Bảng điểm phản hồi",
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.fillMaxWidth(),
                    textAlign = TextAlign.Center
                )

                // The count is simply the list size, and the update segment is appended only when
                // updatedAt is non-blank; a blank updatedAt with three rows shows just the count
                // of 3.
                Text(
                    text = "Đang tham gia: ${uiState.scores.size} học viên" +
                        if (uiState.updatedAt.isBlank()) "" else "  |  Cập nhật: ${uiState.updatedAt}",
                    style = MaterialTheme.typography.bodySmall
                )

                // These weights (0.18 + 0.57 + 0.25 = 1) are repeated on every data row below so
                // the header and the rows stay in the same columns.
                Row(modifier = Modifier.fillMaxWidth()) {
                    Text("Hạng", modifier = Modifier.weight(0.18f), fontWeight = FontWeight.Bold)
                    Text("Học viên", modifier = Modifier.weight(0.57f), fontWeight = FontWeight.Bold)
                    Text(
                        "Điểm",
                        modifier = Modifier.weight(0.25f),
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.End
                    )
                }

                // Capping the height at 360dp and making it scroll keeps a long roster inside the
                // card, while the title, footer and close button stay in view.
                Column(
                    modifier = Modifier
                        .heightIn(max = 360.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // Rank is index + 1, so the caller's ordering decides ranking; equal scores
                    // still get distinct ranks, and the third entry shows 3.
                    uiState.scores.forEachIndexed { index, row ->
                        val isMe = uiState.myInstanceId.isNotEmpty() && row.instanceId == uiState.myInstanceId
                        val rowColor = if (isMe) {
                            MaterialTheme.colorScheme.primaryContainer
                        } else {
                            MaterialTheme.colorScheme.surfaceVariant
                        }

                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(rowColor)
                                .padding(horizontal = 8.dp, vertical = 9.dp)
                        ) {
                            Text(
                                text = "${index + 1}",
                                modifier = Modifier.weight(0.18f)
                            )
                            // The matched row's name gets a star in front and a "(bạn)" suffix,
                            // and it is drawn bold.
                            Text(
                                text = if (isMe) "⭐ ${row.name} (bạn)" else row.name,
                                modifier = Modifier.weight(0.57f),
                                fontWeight = if (isMe) FontWeight.Bold else FontWeight.Normal
                            )
                            Text(
                                text = "${row.score}",
                                modifier = Modifier.weight(0.25f),
                                fontWeight = if (isMe) FontWeight.Bold else FontWeight.Normal,
                                textAlign = TextAlign.End
                            )
                        }
                    }
                }

                // The first matching row supplies the score. If no row matches, or myInstanceId is
                // empty, myScore stays null and the generic update hint is shown instead.
                val myScore = uiState.scores.firstOrNull { uiState.myInstanceId.isNotEmpty() && it.instanceId == uiState.myInstanceId }?.score
                Text(
                    text = if (myScore == null) {
                        "Bảng điểm sẽ tự cập nhật sau mỗi câu hỏi."
                    } else {
                        "Điểm hiện tại của bạn: $myScore"
                    },
                    color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.fillMaxWidth(),
                    textAlign = TextAlign.Center
                )

                Button(
                    onClick = { ResponseSessionManager.hideScoreboard() },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Đóng")
                }
            }
        }
    }
}
