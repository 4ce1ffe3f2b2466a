/*
 * Compose building blocks for the student client: a logo, an app version label, a form for
 * choosing the teacher machine and entering the student name, a card shown while joined, a menu
 * card of classroom actions, and a colored status banner. None of these composables holds mutable
 * state. Field values, flags and labels come in as parameters, and clicks and edits go back out
 * through the given lambdas, so the caller must update its own state before any change shows on
 * screen. The three cards share one look: a 22dp rounded shape, 8dp elevation and a translucent
 * white container. They fill whatever width and height the caller's modifier leaves them.
 * ConnectedCard reuses VidoLogo and VidoVersionLabel in its header.
 */
package com.example.vidoclient.ui.component

import android.content.pm.PackageManager
import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.vidoclient.R
import com.example.vidoclient.network.TeacherInfo

/**
 * Draws the brand image through Coil's AsyncImage from a remote URL, with the bundled drawable
 * standing in for it, and gives screen readers a fixed content description.
 */
@Composable
fun VidoLogo() {
    // Width is fixed at 250dp and Fit keeps the image's aspect ratio. The local placeholder is
    // drawn while the image loads or if loading fails, so the logo never takes the whole height.
    AsyncImage(
        model = "https://assets.example/img/logo.png",
        contentDescription = "VIDO Logo",
        placeholder = painterResource(R.drawable.vido_logo),
        error = painterResource(R.drawable.vido_logo),
        modifier = Modifier.width(250.dp),
        contentScale = ContentScale.Fit
    )
}

/**
 * Shows this app's own versionName, read from PackageManager, in small gray centered text after a
 * fixed prefix.
 */
@Composable
fun VidoVersionLabel() {
    val context = LocalContext.current

    // The lookup is cached by remember and keyed on context, so it runs once rather than on every
    // recomposition, and again only if a different context is supplied.
    val versionName = remember(context) {
        // On API 33 and up the PackageInfoFlags overload is required, while older releases only
        // have the int-flag overload. A flags value of 0 asks for no extra package details beyond
        // the basic info.
        val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.packageManager.getPackageInfo(
                context.packageName,
                PackageManager.PackageInfoFlags.of(0)
            )
        } else {
            // The int overload is deprecated from API 33 on, but this branch only runs below that
            // level, so the warning is suppressed here.
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(context.packageName, 0)
        }

        // versionName can be null, and then the label falls back to an empty string, so only the
        // prefix text is shown.
        packageInfo.versionName ?: ""
    }

    Text(
        text = "Phiên bản: $versionName",
        color = Color.Gray.copy(alpha = 0.75f),
        fontSize = 12.sp,
        textAlign = TextAlign.Center
    )
}

/**
 * The pre-join form. The two text fields are controlled by teacherIp and studentName, so typed
 * characters appear only once the caller feeds the new value back in. The join button has no
 * enabled flag, so it can always be pressed, and any check for an empty name or address has to
 * happen inside onConnect.
 */
@Composable
fun ConnectCard(
    statusText: String,
    teacherIp: String,
    onTeacherIpChange: (String) -> Unit,
    foundTeachers: List<TeacherInfo>,
    onSelectTeacher: (TeacherInfo) -> Unit,
    studentName: String,
    onStudentNameChange: (String) -> Unit,
    lastMessage: String,
    onConnect: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Taking the full height lets this card stretch to the area the caller's modifier gives it,
    // with content stacked from the top.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .fillMaxHeight(),
        shape = RoundedCornerShape(22.dp),
        elevation = CardDefaults.cardElevation(defaultElevation = 8.dp),
        colors = CardDefaults.cardColors(
            containerColor = Color.White.copy(alpha = 0.92f)
        )
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(22.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // KeyboardType.Text, rather than a numeric or URI keyboard, lets the user type either
            // a host name or a dotted address into this one field.
            OutlinedTextField(
                value = teacherIp,
                onValueChange = onTeacherIpChange,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Tên / IP máy giáo viên") },
                placeholder = { Text("Giaovien.local hoặc 192.168.x.x") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text)
            )

            // The heading and buttons for discovered machines appear only when the list is
            // non-empty. With an empty list the address field is followed directly by the 12dp
            // spacer and the name field.
            if (foundTeachers.isNotEmpty()) {
                Spacer(Modifier.height(14.dp))

                Text(
                    text = "Máy giáo viên tìm thấy:",
                    modifier = Modifier.fillMaxWidth(),
                    color = Color(0xFF333333),
                    fontWeight = FontWeight.Bold
                )

                Spacer(Modifier.height(6.dp))

                // One full-width button is drawn per TeacherInfo in list order, so duplicate
                // entries produce duplicate buttons. The whole TeacherInfo is handed to
                // onSelectTeacher, and whether that fills teacherIp is up to the caller.
                foundTeachers.forEach { teacher ->
                    OutlinedButton(
                        onClick = { onSelectTeacher(teacher) },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        // Each label is the teacher's name, a spaced hyphen, then its ip, so the
                        // user can tell apart machines that share a name.
                        Text("${teacher.name} - ${teacher.ip}")
                    }

                    Spacer(Modifier.height(6.dp))
                }
            }

            Spacer(Modifier.height(12.dp))

            OutlinedTextField(
                value = studentName,
                onValueChange = onStudentNameChange,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Họ tên học viên") },
                placeholder = { Text("Nhập họ tên") }
            )

            Spacer(Modifier.height(20.dp))

            Button(
                onClick = onConnect,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
                shape = RoundedCornerShape(14.dp)
            ) {
                Text("Vào lớp")
            }

            Spacer(Modifier.height(16.dp))

            // lastMessage is printed as given. An empty string leaves a blank line, but the 16dp
            // spacer above it is still laid out.
            Text(
                text = lastMessage,
                modifier = Modifier.fillMaxWidth(),
                color = Color.DarkGray,
                fontSize = 13.sp
            )
        }
    }
}

/**
 * The card shown while joined: a header with the logo, a tagline, the version, the student name
 * and the teacher address, plus a leave button that calls onDisconnect.
 */
@Composable
fun ConnectedCard(
    statusText: String,
    studentName: String,
    teacherIp: String,
    teacherPort: Int,
    onDisconnect: () -> Unit,
    onRaiseHand: () -> Unit,
    onOpenChat: () -> Unit,
    onSendFile: () -> Unit,
    examSubmitted: Boolean,
    onOpenExam: () -> Unit,
    modifier: Modifier = Modifier
) {
    Card(
        modifier = modifier
            .fillMaxWidth()
            .fillMaxHeight(),
        shape = RoundedCornerShape(22.dp),
        elevation = CardDefaults.cardElevation(defaultElevation = 8.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White.copy(alpha = 0.92f))
    ) {
        // SpaceBetween only has room to work because both the Card and this Column fill the
        // height. The header block is pinned to the top and the leave button to the bottom,
        // whatever height the caller gives.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight()
                .padding(22.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                VidoLogo()

                Spacer(Modifier.height(10.dp))

                Text(
                    text = "Kết nối lớp học thông minh",
                    color = Color.Gray.copy(alpha = 0.65f),
                    fontSize = 15.sp,
                    fontStyle = FontStyle.Italic,
                    textAlign = TextAlign.Center
                )

                Spacer(Modifier.height(6.dp))

                VidoVersionLabel()

                Spacer(Modifier.height(18.dp))

                // Start alignment keeps the student and teacher lines left-aligned while the logo
                // and tagline above stay centered.
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = "Học viên: $studentName",
                        color = Color(0xFF333333),
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold
                    )

                    Spacer(Modifier.height(8.dp))

                    Text(
                        text = "Giáo viên: $teacherIp",
                        color = Color.DarkGray,
                        fontSize = 14.sp
                    )
                }
            }

            Button(
                onClick = onDisconnect,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
                shape = RoundedCornerShape(14.dp)
            ) {
                Text("Rời lớp")
            }
        }
    }
}

/**
 * The action menu shown while joined. Most parameters have defaults, so a caller that omits the
 * stream, media, group, file or recording inputs gets no-op callbacks, hidden optional buttons and
 * recording buttons in their idle state. Labels switch on the passed flags, and the card never
 * changes those flags itself.
 */
@Composable
fun ConnectedMenuCard(
    onRaiseHand: () -> Unit,
    handRaised: Boolean,
    onOpenChat: () -> Unit,
    onSendFile: () -> Unit,
    examSubmitted: Boolean,
    onOpenExam: () -> Unit,
    showTeacherStreamButton: Boolean = false,
    teacherStreamButtonText: String = "📺 Xem phát màn hình",
    onOpenTeacherStream: () -> Unit = {},
    teacherAudioPlaying: Boolean = false,
    showTeacherMediaButton: Boolean = false,
    onOpenTeacherMedia: () -> Unit = {},
    groupButtonText: String? = null,
    onOpenGroup: () -> Unit = {},
    showGroupFilesButton: Boolean = false,
    onOpenGroupFiles: () -> Unit = {},
    recording: Boolean = false,
    onToggleRecording: () -> Unit = {},
    playingBack: Boolean = false,
    onTogglePlayback: () -> Unit = {},
    submittingRecording: Boolean = false,
    onSubmitRecording: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    Card(
        modifier = modifier
            .fillMaxWidth()
            .fillMaxHeight(),
        shape = RoundedCornerShape(22.dp),
        elevation = CardDefaults.cardElevation(defaultElevation = 8.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White.copy(alpha = 0.92f))
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight()
                .padding(22.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // weight(1f) on both buttons splits each row into equal halves after the 12dp gap, so
            // long labels wrap instead of pushing the other button aside.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                OutlinedButton(
                    onClick = onRaiseHand,
                    modifier = Modifier
                        .weight(1f)
                        .height(52.dp)
                ) {
                    // The label flips on handRaised only. After onRaiseHand runs, the caller must
                    // update handRaised, or the button keeps its old text.
                    Text(if (handRaised) "🙋 Hạ tay" else "🙋 Giơ tay")
                }

                OutlinedButton(
                    onClick = onOpenChat,
                    modifier = Modifier
                        .weight(1f)
                        .height(52.dp)
                ) {
                    Text("💬 Trò chuyện")
                }
            }

            Spacer(Modifier.height(12.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                OutlinedButton(
                    onClick = onOpenExam,
                    modifier = Modifier
                        .weight(1f)
                        .height(52.dp)
                ) {
                    // Both labels lead to the same onOpenExam callback, so that callback must
                    // itself decide whether to show the exam or the results, based on the
                    // submitted state.
                    Text(
                        if (examSubmitted) "👁️ Xem kết quả kiểm tra" else "📝 Làm bài kiểm tra"
                    )
                }

                OutlinedButton(
                    onClick = onSendFile,
                    modifier = Modifier
                        .weight(1f)
                        .height(52.dp)
                ) {
                    Text("📤 Gửi tài liệu")
                }
            }

            Spacer(Modifier.height(12.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The enabled rules keep recording and playback from overlapping. For example,
                // with recording true, playback and submit are disabled while this button stays
                // enabled to stop. With playingBack true, only recording is blocked.
                OutlinedButton(
                    onClick = onToggleRecording,
                    modifier = Modifier
                        .weight(1f)
                        .height(52.dp),
                    enabled = !submittingRecording && !playingBack
                ) {
                    Text(if (recording) "⏹️ Dừng ghi âm" else "🎙️ Ghi âm")
                }

                OutlinedButton(
                    onClick = onTogglePlayback,
                    modifier = Modifier
                        .weight(1f)
                        .height(52.dp),
                    enabled = !submittingRecording && !recording
                ) {
                    Text(if (playingBack) "⏹️ Dừng nghe" else "▶️ Nghe lại ghi âm")
                }
            }

            Spacer(Modifier.height(12.dp))

            // Submitting is blocked while a recording is in progress or a submit is already
            // running, but it is still allowed during playback.
            OutlinedButton(
                onClick = onSubmitRecording,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
                enabled = !submittingRecording && !recording
            ) {
                Text(if (submittingRecording) "⏳ Đang nộp ghi âm" else "📤 Nộp ghi âm")
            }

            // The optional blocks come in a fixed order: stream, media, group, group files, then
            // the audio banner. Each brings its own 12dp spacer, so a hidden block leaves no gap.
            if (showTeacherStreamButton) {
                Spacer(Modifier.height(12.dp))

                OutlinedButton(
                    onClick = onOpenTeacherStream,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp)
                ) {
                    Text(teacherStreamButtonText)
                }
            }

            if (showTeacherMediaButton) {
                Spacer(Modifier.height(12.dp))

                OutlinedButton(
                    onClick = onOpenTeacherMedia,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp)
                ) {
                    Text("🎬 Xem phương tiện")
                }
            }

            // A null text hides the group button, and the null check lets Text take the non-null
            // String. An empty string would still draw a button with a blank label.
            if (groupButtonText != null) {
                Spacer(Modifier.height(12.dp))

                OutlinedButton(
                    onClick = onOpenGroup,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp)
                ) {
                    Text(groupButtonText)
                }
            }

            if (showGroupFilesButton) {
                Spacer(Modifier.height(12.dp))

                OutlinedButton(
                    onClick = onOpenGroupFiles,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp)
                ) {
                    Text("🗂 Tệp nhóm đã nhận")
                }
            }

            // This banner only shows that the teacher's audio is playing. It has no click handler
            // and no control for stopping playback.
            if (teacherAudioPlaying) {
                Spacer(Modifier.height(12.dp))

                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(
                            color = Color(0xFFE8F2FF),
                            shape = RoundedCornerShape(14.dp)
                        )
                        .padding(14.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "🔊 Giáo viên đang phát âm thanh",
                        color = Color(0xFF0B5CAD),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}

/**
 * A full-width banner whose background and text colors come from one pair when connected is true
 * and a different pair when it is false. The text itself is shown unchanged.
 */
@Composable
fun StatusBox(
    text: String,
    connected: Boolean
) {
    // Both colors are chosen from the same flag, so background and text always change together and
    // never mix one state's background with the other state's text.
    val bgColor = if (connected) Color(0xFFE5F8EC) else Color(0xFFFFEFEF)
    val textColor = if (connected) Color(0xFF16803C) else Color(0xFFC62828)

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(bgColor, RoundedCornerShape(14.dp))
            .padding(14.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = textColor,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
