/*
 * Shows a chat window in a dialog, built on a ChatState. The state supplies the log text, the
 * input draft, the blocked flag and the showDialog flag, and the window calls back to its close
 * and appendStudent methods. A send passes through a gate. If there is no connection or chat is
 * blocked, a toast appears and nothing else happens. Otherwise, non-empty trimmed text goes to
 * onSendMessage, is then echoed into the local log, and the draft is cleared. The log scrolls to
 * the bottom whenever its text changes while showDialog is true.
 */
package com.example.vidoclient.chat

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlin.text.trim

/**
 * Renders the Dialog on every composition. chatState.showDialog is read only by the scroll effect,
 * and connected only gates the send button.
 */
@Composable
fun VidoChatDialog(
    chatState: ChatState,
    connected: Boolean,
    onSendMessage: (String) -> Unit
) {
    val context = LocalContext.current
    // This scroll state lives across recompositions and is shared by the effect below and the log
    // box's verticalScroll. That sharing lets the effect drive the visible log.
    val chatScrollState = rememberScrollState()

    // Keep the chat log scrolled to the newest message while the dialog is shown
    LaunchedEffect(chatState.log, chatState.showDialog) {
        if (chatState.showDialog) {
            // Keying on both log and showDialog reruns this effect for each new message or reopen.
            // A new run cancels any animation still in progress, so the target is always the
            // current maxValue.
            chatScrollState.animateScrollTo(chatScrollState.maxValue)
        }
    }

    // Tapping outside or pressing back calls close. Turning off the platform width lets the card
    // set its own width as a fraction of the screen.
    Dialog(
        onDismissRequest = chatState::close,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // imePadding shrinks this box when the keyboard opens, so the centred card and its input
        // row stay visible.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .imePadding()
                .padding(12.dp),
            contentAlignment = Alignment.Center
        ) {
            // The card takes 82% of the width and 88% of the height of the padded box.
            Card(
                modifier = Modifier
                    .fillMaxWidth(0.82f)
                    .fillMaxHeight(0.88f),
                shape = RoundedCornerShape(18.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White),
                elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(14.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            "Chat với giáo viên",
                            color = Color(0xFF066594),
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Bold
                        )
                        TextButton(onClick = chatState::close) { Text("Đóng") }
                    }

                    Spacer(Modifier.height(8.dp))

                    // weight(1f) gives the log all remaining height, which keeps the input row
                    // pinned at the bottom. Padding comes before verticalScroll, so the inset
                    // stays fixed while the text scrolls inside it.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f)
                            .background(Color(0xFFF4F7FB), RoundedCornerShape(12.dp))
                            .padding(10.dp)
                            .verticalScroll(chatScrollState)
                    ) {
                        Text(
                            text = chatState.log,
                            modifier = Modifier.fillMaxWidth(),
                            color = Color.DarkGray,
                            fontSize = 15.sp
                        )
                    }

                    Spacer(Modifier.height(10.dp))

                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Editing is disabled while blocked. The send button stays clickable, so
                        // its toast can explain why.
                        OutlinedTextField(
                            value = chatState.input,
                            onValueChange = { chatState.input = it },
                            modifier = Modifier.weight(1f),
                            enabled = !chatState.blocked,
                            label = { Text("Nhập tin nhắn") },
                            maxLines = 1
                        )
                        // The checks run in a fixed order: connection, then block, then emptiness.
                        // Input that is empty or only whitespace does nothing, and the draft is
                        // left as typed. For example, "  hi " sends "hi", appends "hi" to the log
                        // and clears the draft.
                        Button(
                            onClick = {
                                val msg = chatState.input.trim()
                                if (!connected) {
                                    Toast.makeText(context, "Chưa kết nối máy giáo viên", Toast.LENGTH_SHORT).show()
                                    return@Button
                                }
                                if (chatState.blocked) {
                                    Toast.makeText(context, "Giáo viên đang chặn nhắn tin", Toast.LENGTH_SHORT).show()
                                    return@Button
                                }
                                if (msg.isNotEmpty()) {
                                    // The message is handed to onSendMessage before the local
                                    // echo. If that call throws, the log and draft stay unchanged.
                                    onSendMessage(msg)
                                    chatState.appendStudent(msg)
                                    chatState.input = ""
                                }
                            },
                            modifier = Modifier
                                .height(56.dp)
                                .width(86.dp),
                            shape = RoundedCornerShape(12.dp)
                        ) {
                            Text("Gửi")
                        }
                    }

                    // A persistent notice under the input row, shown in addition to the disabled
                    // field while blocked.
                    if (chatState.blocked) {
                        Spacer(Modifier.height(6.dp))
                        Text("Giáo viên đang chặn chat", color = Color(0xFFC62828), fontSize = 13.sp)
                    }
                }
            }
        }
    }
}
