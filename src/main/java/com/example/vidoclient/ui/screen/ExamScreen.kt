/*
 * Loads the paper once per file path and keeps the answers in a state list indexed by the paper's
 * item order, restored per session from ExamAnswerStore. onAnswer writes the whole list after each
 * change. The display order of items and the order of matching choices come from Random seeded by
 * sessionId.hashCode(), so they stay the same for the whole session. Audio items each get their
 * own ExamAudioRecorder, with at most one recording at a time. A recording stops when the student
 * stops it, when max_seconds passes, when another starts, or when the student submits.
 * ExamItemCard draws each item type and hands new answer values back through onAnswer.
 */
package com.example.vidoclient.ui.screen

import android.Manifest
import android.app.Activity
import android.content.Context
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.example.vidoclient.exam.ExamAnswerStore
import com.example.vidoclient.exam.ExamItem
import com.example.vidoclient.exam.ExamLoader
import com.example.vidoclient.exam.ExamSessionManager
import java.net.URL
import kotlin.random.Random
import kotlinx.coroutines.delay

/**
 * Takes a started exam: the paper at examFilePath, the time left, one card per item, and the
 * submit button. Every change is saved at once (ExamAnswerStore), so a collect or a restart finds
 * the latest answers. Answers stay in the paper's item order whatever order the screen shows.
 */
@Composable
fun ExamScreen(
    htmlUrl: String,
    examFilePath: String,
    sessionId: String,
    startedAtWallMs: Long,
    showResult: Boolean,
    examLock: Boolean,
    onClose: () -> Unit,
    onSubmitted: (String?) -> Unit
) {
    val context = LocalContext.current
    // The submit callback arrives on a worker thread, and this handler brings it back to the main
    // thread for the state updates.
    val mainHandler = remember { Handler(Looper.getMainLooper()) }
    // A paper that cannot be loaded becomes null and shows only an error message. The close button
    // is hidden while the exam is locked.
    val exam = remember(examFilePath) { runCatching { ExamLoader.loadFromFile(examFilePath) }.getOrNull() }
    if (exam == null) {
        Column(Modifier.fillMaxSize().padding(24.dp)) {
            Text("Không đọc được đề thi")
            if (!examLock) Button(onClick = onClose) { Text("Đóng") }
        }
        return
    }
    val answers = remember(sessionId) {
        val saved = runCatching { ExamAnswerStore.load(context, sessionId) }.getOrNull().orEmpty()
        // The list always has one slot per paper item. Saved answers fill the slots by index, and
        // missing ones stay null: five items with three saved answers leave the last two null.
        mutableStateListOf(*Array(exam.items.size) { saved.getOrNull(it) })
    }
    // The full list is saved after every change. A failed save is swallowed, and the answer stays
    // in memory.
    val onAnswer: (Int, Any?) -> Unit = { index, value ->
        answers[index] = value
        runCatching { ExamAnswerStore.save(context, sessionId, answers.toList()) }
    }
    // One order per session, so a reopened screen shows the items as before.
    val order = remember(sessionId) {
        // The seed is the session id's hash, so reopening the same session reproduces the same
        // order.
        exam.items.indices.toList().let { if (exam.shuffleQuestions) it.shuffled(Random(sessionId.hashCode())) else it }
    }
    // The name the connection saved; recordings are named after it.
    val studentName = remember {
        context.getSharedPreferences("vido_client_state", Context.MODE_PRIVATE).getString("last_student_name", "").orEmpty()
    }
    // Recorders are kept per item index, so a finished recording can still be played back after
    // another item is recorded.
    val recorders = remember { mutableMapOf<Int, ExamAudioRecorder>() }
    // -1 means no item is being recorded, and the same sentinel is used for pendingRecordIndex.
    var recordingIndex by remember { mutableStateOf(-1) }
    var pendingRecordIndex by remember { mutableStateOf(-1) }
    var audioStatus by remember { mutableStateOf("") }
    var submitting by remember { mutableStateOf(false) }
    val player = remember { mutableStateOf<MediaPlayer?>(null) }
    // The stopped recorder's status text is shown, and its answer is stored under the index it was
    // recording. recordingIndex is reset even if no recorder exists.
    val stopRecording: () -> Unit = {
        recorders[recordingIndex]?.let { recorder ->
            val index = recordingIndex
            audioStatus = recorder.stop().second
            onAnswer(index, recorder.buildAnswer(""))
        }
        recordingIndex = -1
    }
    // Any running recording is stopped first. recordingIndex changes only when start reports
    // success in the pair's first value.
    val startRecording: (Int) -> Unit = { index ->
        if (recordingIndex >= 0) stopRecording()
        val result = recorders.getOrPut(index) { ExamAudioRecorder(context) }.start(index, studentName)
        audioStatus = result.second
        if (result.first) recordingIndex = index
    }
    // The item that was tapped is remembered across the permission dialog, and it is cleared
    // whatever the outcome.
    val micPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted && pendingRecordIndex >= 0) startRecording(pendingRecordIndex)
        else if (!granted) audioStatus = "Chưa được cấp quyền micro"
        pendingRecordIndex = -1
    }
    // The previous player is released first, so only one question clip plays. Playback starts once
    // asynchronous preparation finishes, and a failure while setting it up leaves no player.
    val playQuestionAudio: (String) -> Unit = { url ->
        player.value?.release()
        player.value = runCatching {
            MediaPlayer().apply {
                setDataSource(url)
                setOnPreparedListener { it.start() }
                prepareAsync()
            }
        }.getOrNull()
    }

    // The deadline uses wall-clock time from the exam start, so time spent away from the screen
    // still counts. A start of 1,000,000 ms with a 900-second limit gives 1,900,000 ms. A limit of
    // zero means no deadline.
    val deadline = if (exam.timeLimitSec > 0) startedAtWallMs + exam.timeLimitSec * 1000L else 0L
    var now by remember { mutableStateOf(System.currentTimeMillis()) }
    // The clock ticks only when a deadline exists. A new deadline restarts the loop.
    LaunchedEffect(deadline) {
        while (deadline > 0L) {
            now = System.currentTimeMillis()
            delay(1000)
        }
    }
    // A recording ends by itself at the item's max_seconds.
    LaunchedEffect(recordingIndex) {
        // The effect is keyed on recordingIndex, so stopping early or switching items cancels the
        // pending timer. An index of -1 finds no item and waits for nothing.
        val seconds = exam.items.getOrNull(recordingIndex)?.maxSeconds ?: 0
        if (seconds > 0) {
            delay(seconds * 1000L)
            stopRecording()
        }
    }
    // While the exam is locked, the back gesture is consumed and does nothing.
    BackHandler(enabled = examLock) {}
    val activity = context as? Activity
    // The keep-screen-on flag is added only for a locked exam. KeepScreenOnDisposable supplies the
    // cleanup that runs when examLock changes or the screen leaves.
    DisposableEffect(examLock) {
        if (examLock) activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        KeepScreenOnDisposable(activity)
    }
    // Every recorder and the question player are released when the screen leaves the composition.
    DisposableEffect(Unit) {
        onDispose {
            recorders.values.forEach { it.releaseAll() }
            player.value?.release()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF4F7FB))
            .padding(14.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(exam.title, fontWeight = FontWeight.Bold)
                if (showResult) Text("Em sẽ xem được kết quả sau khi nộp bài", color = Color(0xFF666666))
            }
            if (deadline > 0L) {
                // The remaining time never goes below zero: 125 seconds shows 02:05, and the text
                // turns red under one minute.
                val left = ((deadline - now) / 1000L).coerceAtLeast(0L)
                Text(
                    "⏱️ Còn lại %02d:%02d".format(left / 60, left % 60),
                    color = if (left < 60) Color(0xFFC62828) else Color(0xFF066594),
                    fontWeight = FontWeight.Bold
                )
            }
            if (!examLock) TextButton(onClick = onClose) { Text("Đóng") }
        }
        Spacer(Modifier.height(10.dp))
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // position only numbers the cards. Answers are stored and read by the paper's index.
            order.forEachIndexed { position, index ->
                val item = exam.items[index]
                ExamItemCard(
                    number = position + 1,
                    item = item,
                    answer = answers[index],
                    resolve = { path -> runCatching { URL(URL(htmlUrl), path).toString() }.getOrDefault(path) },
                    shuffleSeed = sessionId.hashCode() + index,
                    onAnswer = { onAnswer(index, it) },
                    onPlayAudio = playQuestionAudio
                ) {
                    if (item.type == "audio_record") {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            if (recordingIndex == index) {
                                Button(onClick = stopRecording) { Text("⏹️ Dừng ghi âm") }
                            } else {
                                // Recording starts at once when the permission is already held.
                                // Otherwise the item is remembered and the launcher asks for the
                                // microphone.
                                OutlinedButton(onClick = {
                                    if (hasMicPermission(context)) startRecording(index)
                                    else {
                                        pendingRecordIndex = index
                                        micPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                                    }
                                }) { Text("🎙️ Ghi âm") }
                            }
                            val recorder = recorders[index]
                            // Replay is offered only for items that already have a recorder and
                            // are not recording right now.
                            if (recorder != null && recordingIndex != index) {
                                OutlinedButton(onClick = { audioStatus = recorder.play {}.second }) { Text("▶️ Nghe lại") }
                            }
                        }
                        // The status comes from the has_audio entry of the map answer the recorder
                        // built.
                        val recorded = (answers[index] as? Map<*, *>)?.get("has_audio") == true
                        Text(if (recorded) "Đã có bài ghi âm" else "Chưa ghi âm", color = Color(0xFF666666))
                    }
                }
            }
        }
        if (audioStatus.isNotBlank()) Text(audioStatus, color = Color(0xFF795548))
        Spacer(Modifier.height(8.dp))
        Button(
            onClick = {
                if (recordingIndex >= 0) stopRecording()
                submitting = true
                // The manager answers from its worker thread.
                ExamSessionManager.submit(context, exam, answers.toList()) { _, message ->
                    mainHandler.post {
                        submitting = false
                        onSubmitted(message)
                    }
                }
            },
            enabled = !submitting,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(if (submitting) "Đang nộp bài..." else "Nộp bài")
        }
    }
}

@Composable
private fun ExamItemCard(
    number: Int,
    item: ExamItem,
    answer: Any?,
    resolve: (String) -> String,
    shuffleSeed: Int,
    onAnswer: (Any?) -> Unit,
    onPlayAudio: (String) -> Unit,
    extra: @Composable () -> Unit
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        elevation = CardDefaults.cardElevation(defaultElevation = 3.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White)
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Whole points lose their ".0", so 2.0 shows as 2 and 1.5 stays 1.5.
            Text("Câu $number (${item.points.toString().removeSuffix(".0")} điểm)", fontWeight = FontWeight.Bold)
            // Blanks are written *answer* in the question: only their numbers show.
            Text(cleanResultQuestion(item.question))
            item.images.forEach { image ->
                AsyncImage(model = resolve(image), contentDescription = null, modifier = Modifier.heightIn(max = 240.dp))
            }
            if (item.audio.isNotBlank()) {
                OutlinedButton(onClick = { onPlayAudio(resolve(item.audio)) }) { Text("🔊 Nghe câu hỏi") }
            }
            when (item.type) {
                "mcq_single", "true_false" -> item.options.forEachIndexed { i, option ->
                    Row(
                        Modifier.fillMaxWidth().clickable { onAnswer(i) },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // A single choice is stored as the option's index, and any Number type is
                        // accepted when reading it back.
                        RadioButton(selected = (answer as? Number)?.toInt() == i, onClick = { onAnswer(i) })
                        Text(option)
                    }
                }
                "mcq_multi" -> {
                    val chosen = (answer as? List<*>).orEmpty().mapNotNull { (it as? Number)?.toInt() }
                    item.options.forEachIndexed { i, option ->
                        val toggle = { onAnswer(if (i in chosen) chosen - i else (chosen + i).sorted()) }
                        Row(
                            Modifier.fillMaxWidth().clickable(onClick = toggle),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Checkbox(checked = i in chosen, onCheckedChange = { toggle() })
                            Text(option)
                        }
                    }
                }
                "fill_blank" -> {
                    // One text per blank is kept. Each edit sends the whole list back with only
                    // that blank replaced.
                    val filled = List(item.blanks.size) { (answer as? List<*>)?.getOrNull(it)?.toString().orEmpty() }
                    filled.forEachIndexed { i, text ->
                        OutlinedTextField(
                            value = text,
                            onValueChange = { value -> onAnswer(filled.toMutableList().also { it[i] = value }) },
                            label = { Text("Chỗ trống ${i + 1}") },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                }
                "matching" -> {
                    // Each left item picks an index into the paper's right_items; shuffle_right only
                    // changes the order they are offered in.
                    val rightOrder = remember(shuffleSeed) {
                        // The shuffled order is remembered per seed, so it does not change on
                        // recomposition.
                        item.rightItems.indices.toList().let { if (item.shuffleRight) it.shuffled(Random(shuffleSeed)) else it }
                    }
                    // -1 marks a left item with no choice yet. getOrNull then finds no right item,
                    // so the placeholder label shows.
                    val chosen = List(item.leftItems.size) { ((answer as? List<*>)?.getOrNull(it) as? Number)?.toInt() ?: -1 }
                    item.leftItems.forEachIndexed { i, left ->
                        var open by remember { mutableStateOf(false) }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("$left  →  ", modifier = Modifier.weight(1f))
                            Box {
                                OutlinedButton(onClick = { open = true }) {
                                    Text(item.rightItems.getOrNull(chosen[i]) ?: "Chọn đáp án ▾")
                                }
                                DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                                    rightOrder.forEach { r ->
                                        DropdownMenuItem(
                                            text = { Text(item.rightItems[r]) },
                                            onClick = {
                                                open = false
                                                onAnswer(chosen.toMutableList().also { it[i] = r })
                                            }
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
                "essay" -> OutlinedTextField(
                    value = answer as? String ?: "",
                    onValueChange = { onAnswer(it) },
                    label = { Text("Bài làm tự luận") },
                    minLines = 4,
                    modifier = Modifier.fillMaxWidth()
                )
            }
            // Extra content, such as the recording controls, is drawn after the type-specific
            // inputs.
            extra()
        }
    }
}
