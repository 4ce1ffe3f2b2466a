/*
 * Shows a scored exam to a student. ExamResultScreen scores the answers with ExamScorer, then
 * draws a summary row (student, total and pass verdict) and one card per question. The verdict
 * comes from the exam's raw JSON "pass" object. For audio-record questions, the answer map is
 * decoded from Base64 into a cache file. That file plays through a MediaPlayer kept in composable
 * state, which is released when the file path changes or the player leaves composition.
 */
package com.example.vidoclient.ui.screen

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.util.Base64
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.vidoclient.exam.Exam
import com.example.vidoclient.exam.ExamScoreResult
import com.example.vidoclient.exam.ExamScorer
import com.example.vidoclient.exam.QuestionScore
import java.io.File
import java.util.Locale

/**
 * Expects answers to be index-aligned with exam.items, because each question card looks up both
 * its item and its raw answer by score.index.
 */
@Composable
fun ExamResultScreen(
    exam: Exam,
    answers: List<Any?>,
    studentName: String,
    onClose: () -> Unit
) {
    // Not wrapped in remember, so the exam is rescored on every recomposition of this screen.
    val result = ExamScorer.score(exam, answers)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF4F7FB))
            .padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = exam.title,
            fontWeight = FontWeight.Bold
        )

        Spacer(Modifier.height(10.dp))

        SummaryCardsRow(
            exam = exam,
            studentName = studentName,
            result = result
        )

        Spacer(Modifier.height(12.dp))

        // weight(1f) lets the scrolling list take only the height left over, so the close button
        // below always stays on screen.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
        ) {
            result.questions.forEach { score: QuestionScore ->
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    elevation = CardDefaults.cardElevation(defaultElevation = 3.dp),
                    colors = CardDefaults.cardColors(containerColor = Color.White)
                ) {
                    Column(
                        modifier = Modifier.padding(14.dp)
                    ) {
                        // The index is zero-based, so index 0 with 1.5 of 2 points reads "Câu 1:
                        // 1.5/2".
                        Text(
                            text = "Câu ${score.index + 1}: ${formatScore(score.earned, score.max)}",
                            color = when {
                                // A null earned score means the question awaits manual grading and
                                // shows brown. Full marks or more show green, and anything lower
                                // shows red.
                                score.earned == null -> Color(0xFF795548)
                                score.earned >= score.max -> Color(0xFF16803C)
                                else -> Color(0xFFC62828)
                            },
                            fontWeight = FontWeight.Bold
                        )
                        Spacer(Modifier.height(6.dp))
                        Text(
                            text = cleanResultQuestion(score.question)
                        )

                        Spacer(Modifier.height(8.dp))
                        Text(
                            text = "Bài làm:",
                            fontWeight = FontWeight.Bold
                        )

                        // getOrNull avoids a crash when answers or items are shorter than the
                        // scored list. A null item falls through to the plain-text answer.
                        val item = exam.items.getOrNull(score.index)
                        val answer = answers.getOrNull(score.index)
                        if (item?.type == "audio_record") {
                            AudioRecordResultAnswer(answer = answer)
                        } else {
                            Text(
                                text = score.answerText.ifBlank { "Chưa trả lời" }
                            )
                        }

                        Spacer(Modifier.height(6.dp))
                        Text(
                            text = "Đáp án đúng:",
                            fontWeight = FontWeight.Bold
                        )
                        Text(
                            text = score.correctText.ifBlank { "—" }
                        )
                    }
                }
                Spacer(Modifier.height(10.dp))
            }
        }

        Spacer(Modifier.height(8.dp))

        Button(
            onClick = onClose,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp)
        ) {
            Text("Đóng")
        }
    }
}

@Composable
private fun SummaryCardsRow(
    exam: Exam,
    studentName: String,
    result: ExamScoreResult
) {
    // An ungraded total still shows the maximum, e.g. "—/10". Earned 7.5 of 10 gives "7.5/10".
    val scoreText = result.earned?.let { "${fmt(it)}/${fmt(result.total)}" } ?: "—/${fmt(result.total)}"
    val verdict = getPassVerdict(exam, result)
    // The background is chosen by matching the verdict text, not from PassVerdict's own color. Any
    // other message, such as pending or unconfigured, gets brown.
    val verdictBgColor = when (verdict.text) {
        "Đạt" -> Color(0xFF16803C)
        "Không đạt" -> Color(0xFFC62828)
        else -> Color(0xFF795548)
    }

    Column {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            ResultInfoCard(
                title = "Học viên",
                value = studentName,
                modifier = Modifier.weight(1f)
            )
            ResultInfoCard(
                title = "Điểm đạt được",
                value = scoreText,
                modifier = Modifier.weight(1f),
                valueColor = Color(0xFF066594)
            )
            ResultInfoCard(
                title = "Đánh giá",
                value = verdict.text,
                modifier = Modifier.weight(1f),
                backgroundColor = verdictBgColor,
                titleColor = Color.White,
                valueColor = Color.White
            )
        }

        if (result.hasManualGrading) {
            Spacer(Modifier.height(8.dp))
            Text(
                text = "Bài có câu tự luận hoặc ghi âm, cần giáo viên chấm thêm.",
                color = Color(0xFF795548)
            )
        }
    }
}

@Composable
private fun ResultInfoCard(
    title: String,
    value: String,
    modifier: Modifier = Modifier,
    backgroundColor: Color = Color.White,
    titleColor: Color = Color(0xFF666666),
    valueColor: Color = Color(0xFF222222)
) {
    Card(
        modifier = modifier,
        colors = CardDefaults.cardColors(containerColor = backgroundColor),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp)
        ) {
            Text(
                text = title,
                modifier = Modifier.fillMaxWidth(),
                color = titleColor,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(6.dp))
            Text(
                text = value,
                modifier = Modifier.fillMaxWidth(),
                color = valueColor,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
        }
    }
}

/**
 * A null earned score renders as pending over the maximum, e.g. "chờ chấm/2".
 */
private fun formatScore(earned: Double?, max: Double): String {
    return earned?.let { "${fmt(it)}/${fmt(max)}" } ?: "chờ chấm/${fmt(max)}"
}

/**
 * Rounds to two decimals with a US locale, so the separator is always a dot, then strips trailing
 * zeros and a bare dot. So 7.0 → "7.00" → "7", 2.5 → "2.50" → "2.5", 1.256 → "1.26", and 10.0 →
 * "10.00" → "10." → "10". The dot stops zero-trimming, so whole-number zeros survive.
 */
private fun fmt(x: Double): String {
    val s = String.format(Locale.US, "%.2f", x)
    return s.trimEnd('0').trimEnd('.')
}

/**
 * The checks run in order: a missing "pass" object, then pending manual grading, then a null
 * earned score, then an unknown type. Each returns a brown message before any comparison. A
 * missing "value" defaults to 0.0, so any earned score then passes.
 */
private fun getPassVerdict(
    exam: Exam,
    result: ExamScoreResult
): PassVerdict {
    val pass = exam.rawJson.optJSONObject("pass")
        ?: return PassVerdict("Chưa cấu hình điểm đạt", Color(0xFF795548))
    if (result.hasManualGrading) return PassVerdict("Chờ giáo viên chấm thêm", Color(0xFF795548))

    val earned = result.earned ?: return PassVerdict("Chưa có điểm", Color(0xFF795548))
    val type = pass.optString("type", "")
    val value = pass.optDouble("value", 0.0)

    // "percent" scales the total, so total 10 with value 50 needs 5. "points" uses the value as an
    // absolute threshold.
    val need = when (type) {
        "percent" -> result.total * value / 100.0
        "points" -> value
        else -> return PassVerdict("Chưa cấu hình điểm đạt", Color(0xFF795548))
    }

    // The 1e-9 margin lets sums like 4.9999999999 count as reaching a threshold of 5 despite
    // floating-point error.
    return if (earned + 1e-9 >= need) {
        PassVerdict("Đạt", Color(0xFF16803C))
    } else {
        PassVerdict("Không đạt", Color(0xFFC62828))
    }
}

/**
 * Returns "" for blank input. Otherwise it returns the question with markers numbered, U+FFFC
 * characters removed, and spaces and tabs collapsed within each line.
 */
fun cleanResultQuestion(question: String): String {
    if (question.isBlank()) return ""
    var n = 0
    // Each *answer* marker becomes a numbered blank
    val stars = Regex("\\*(.+?)\\*")
    // Pre-increment numbers the blanks from 1, so "A *x* B *y*" becomes "A ____(1)____ B
    // ____(2)____". The lazy match keeps adjacent markers apart, and since "." skips newlines, a
    // marker spanning two lines is left unchanged.
    val replacedStars = stars.replace(question) { "____(${++n})____" }
    val prettyLine = replacedStars.replace("\uFFFC", "")
    // Line breaks are kept, while each line's runs of spaces or tabs shrink to one space and the
    // line is trimmed.
    return prettyLine.lines().joinToString("\n") { line ->
        line.replace(Regex("[ \\t]+"), " ").trim()
    }.trim()
}

@Composable
private fun AudioRecordResultAnswer(
    answer: Any?
) {
    val context = LocalContext.current
    // Keyed on answer, so the Base64 decode and file write rerun only when a different answer
    // value arrives.
    val audioFile = remember(answer) {
        extractAudioAnswerToFile(context, answer)
    }

    // The file is rechecked here because it may have been removed from the cache after it was
    // remembered.
    if (audioFile == null || !audioFile.exists()) {
        Text("Chưa có file ghi âm")
        return
    }

    LocalAudioPlayer(file = audioFile)
}

/**
 * Returns null for anything but a Map, for an explicit has_audio of false, for blank data, or on
 * any exception, such as malformed Base64. A missing has_audio key does not stop extraction.
 */
private fun extractAudioAnswerToFile(context: Context, answer: Any?): File? {
    return try {
        val map = answer as? Map<*, *> ?: return null
        if (map["has_audio"] == false) return null

        // Tries the keys in a fixed order and uses the first non-null value, even if that value is
        // blank.
        val base64 = map["data_b64"]?.toString()
            ?: map["base64"]?.toString()
            ?: map["audio_b64"]?.toString()
            ?: map["audio_base64"]?.toString()
            ?: ""

        val cleanBase64 = base64.trim()
        if (cleanBase64.isBlank()) return null

        // Every character outside letters, digits, underscore, dot and hyphen becomes "_", so the
        // name cannot leave the cache subfolder. Without a usable name, a timestamped .m4a name is
        // used.
        val filename = map["filename"]
            ?.toString()
            ?.replace(Regex("[^A-Za-z0-9_.-]+"), "_")
            ?.takeIf { it.isNotBlank() }
            ?: "exam_audio_${System.currentTimeMillis()}.m4a"

        val dir = File(context.cacheDir, "exam_result_audio")
        if (!dir.exists()) dir.mkdirs()

        val file = File(dir, filename)

        // A non-empty file of the same name is reused without decoding. Two answers whose
        // sanitized filenames match will therefore play the first one's audio.
        if (!file.exists() || file.length() <= 0L) {
            val audioBytes = Base64.decode(cleanBase64, Base64.DEFAULT)
            file.writeBytes(audioBytes)
        }

        file
    } catch (e: Exception) {
        null
    }
}

@Composable
private fun LocalAudioPlayer(file: File) {
    val context = LocalContext.current
    var isPlaying by remember { mutableStateOf(false) }
    var isPreparing by remember { mutableStateOf(false) }
    var playerError by remember { mutableStateOf("") }
    // A null value means no player exists yet. The play button uses this to choose between
    // creating a player and resuming the current one.
    val mediaPlayerState = remember { mutableStateOf<MediaPlayer?>(null) }

    // stop and release sit in separate try blocks so that a failing stop, for instance on an
    // unprepared player, still lets release run. Clearing the state afterwards makes the next play
    // build a fresh player.
    fun releasePlayer() {
        try {
            mediaPlayerState.value?.stop()
        } catch (_: Exception) {
        }

        try {
            mediaPlayerState.value?.release()
        } catch (_: Exception) {
        }

        mediaPlayerState.value = null
        isPlaying = false
        isPreparing = false
    }

    fun playFile() {
        try {
            playerError = ""
            // Setting isPreparing disables the play button until the prepared listener starts
            // playback, which blocks a second prepareAsync.
            isPreparing = true

            val mp = MediaPlayer().apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .build()
                )
                setDataSource(file.absolutePath)
                setOnPreparedListener {
                    isPreparing = false
                    start()
                    isPlaying = true
                }
                // On completion the player is rewound but kept, so the next press resumes from the
                // start through current.start() instead of re-preparing.
                setOnCompletionListener {
                    isPlaying = false
                    try {
                        seekTo(0)
                    } catch (_: Exception) {
                    }
                }
                // Returning true marks the error as handled, so MediaPlayer does not also invoke
                // the completion listener.
                setOnErrorListener { _, what, extra ->
                    playerError = "Lỗi phát ghi âm: what=$what, extra=$extra"
                    isPlaying = false
                    isPreparing = false
                    true
                }
            }

            // Stored before prepareAsync so the stop button becomes enabled and releasePlayer can
            // free the player while it is still preparing.
            mediaPlayerState.value = mp
            mp.prepareAsync()
        } catch (e: Exception) {
            playerError = e.message ?: e.javaClass.simpleName
            isPlaying = false
            isPreparing = false
        }
    }

    // Keyed on the path, so switching to another file or leaving composition releases the native
    // player.
    DisposableEffect(file.absolutePath) {
        onDispose {
            releasePlayer()
        }
    }

    Column {
        Text("Đã có ghi âm: ${file.name}")
        Spacer(Modifier.height(6.dp))

        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            OutlinedButton(
                onClick = {
                    try {
                        // There are three cases: a playing player pauses, a missing player is
                        // created and prepared, and an existing idle one, paused or completed,
                        // resumes.
                        val current = mediaPlayerState.value
                        if (isPlaying && current != null) {
                            current.pause()
                            isPlaying = false
                        } else if (current == null) {
                            playFile()
                        } else {
                            current.start()
                            isPlaying = true
                            isPreparing = false
                            playerError = ""
                        }
                    } catch (e: Exception) {
                        playerError = e.message ?: e.javaClass.simpleName
                        isPlaying = false
                        isPreparing = false
                    }
                },
                enabled = !isPreparing
            ) {
                Text(
                    text = when {
                        isPreparing -> "⏳ Đang tải..."
                        isPlaying -> "⏸️ Tạm dừng"
                        else -> "▶️ Nghe lại ghi âm"
                    }
                )
            }

            // Enabled only while a player object exists, including during preparation.
            OutlinedButton(
                onClick = {
                    releasePlayer()
                    Toast.makeText(context, "Đã dừng nghe lại", Toast.LENGTH_SHORT).show()
                },
                enabled = mediaPlayerState.value != null
            ) {
                Text("⏹️ Dừng")
            }
        }

        if (playerError.isNotBlank()) {
            Spacer(Modifier.height(6.dp))
            Text(
                text = playerError,
                color = Color(0xFFC62828)
            )
        }
    }
}
