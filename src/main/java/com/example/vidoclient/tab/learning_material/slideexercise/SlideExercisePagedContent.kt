/*
 * Shows a slide exercise session one question at a time, with a header of answered counts, a strip
 * of question numbers and navigation and submit buttons. buildQuestionPages turns the exercise
 * blocks into pages, where each question carries the instructions that came before it.
 * SlideExercisePagedContent keeps the saved page index, parses the session's answers JSON once per
 * change and works out which pages count as answered. Edits go to
 * SlideExerciseSessionManager.setAnswer rather than into local state. The number strip and the
 * previous and next buttons all move pages through the same go function.
 */
package com.example.vidoclient.tab.learning_material.slideexercise

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import org.json.JSONArray
import org.json.JSONObject

/**
 * CurrentColor marks the current page in labels and tiles, AnsweredColor marks answered tiles and
 * the success message, and UnansweredColor is the text colour of unanswered tiles.
 */
private val CurrentColor = Color(0xFF1976D2)
private val AnsweredColor = Color(0xFF157348)
private val UnansweredColor = Color(0xFF526579)

/** One page: its question, the instructions shown above it and, on the last page, those after it. */
private data class QuestionPage(
    val question: JSONObject,
    val instructionsBefore: List<JSONObject>,
    val instructionsAfter: List<JSONObject> = emptyList(),
)

/**
 * Blocks whose kind is neither "instruction" nor "question" are skipped. For example, [I1, Q1, I2,
 * Q2, I3] gives Q1 with [I1] and Q2 with [I1, I2], plus I3 as trailing instructions on Q2. With no
 * questions the result is empty, and any instructions are dropped.
 */
private fun buildQuestionPages(blocks: List<SlideExerciseProtocol.Block>): List<QuestionPage> {
    val out = mutableListOf<QuestionPage>()
    // Instructions accumulate: each question carries every instruction seen before it.
    val pendingInstructions = mutableListOf<JSONObject>()
    // Counts the pending instructions already shown before the latest question, so the drop below
    // keeps only the ones that came after it.
    var trailingStart = 0

    blocks.forEach { block ->
        when (block.kind) {
            "instruction" -> {
                pendingInstructions.add(block.data)
            }
            "question" -> {
                // toList takes a snapshot, because pendingInstructions keeps growing for later
                // questions.
                out.add(
                    QuestionPage(
                        question = block.data,
                        instructionsBefore = pendingInstructions.toList(),
                    ),
                )
                trailingStart = pendingInstructions.size
            }
            else -> Unit
        }
    }

    // Instructions after the last question are attached to it as trailing instructions.
    if (out.isNotEmpty() && trailingStart < pendingInstructions.size) {
        // QuestionPage is immutable, so the last page is replaced with a copy that has the
        // trailing instructions.
        val lastIndex = out.lastIndex
        out[lastIndex] = out[lastIndex].copy(
            instructionsAfter = pendingInstructions.drop(trailingStart),
        )
    }
    return out
}

@Composable
fun SlideExercisePagedContent(
    session: SlideExerciseSessionManager.Session,
    sending: Boolean,
    sendError: String?,
    onSubmitClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val appContext = LocalContext.current.applicationContext
    val focusManager = LocalFocusManager.current
    // Pages are rebuilt only when the blocks list changes.
    val pages = remember(session.exercise.blocks) { buildQuestionPages(session.exercise.blocks) }
    // This returns before any saveable state is created, so an exercise with no questions shows
    // only a message.
    if (pages.isEmpty()) {
        Text("Bài tập không có câu hỏi.", modifier = modifier)
        return
    }

    // The index survives configuration changes and is keyed by session.key, so a different session
    // starts again at the first page.
    var currentIndex by rememberSaveable(session.key) { mutableStateOf(0) }
    // The stored index is clamped rather than rewritten. For example, a saved index of 7 with 5
    // pages shows index 4 until go changes it.
    val safeIndex = currentIndex.coerceIn(0, pages.lastIndex)
    val currentPage = pages[safeIndex]
    val questionId = currentPage.question.optString("id")

    // The answers are parsed again whenever session.answersJson changes. setAnswer does not touch
    // this object; it only sends the value to the session manager.
    val answers = remember(session.answersJson) { JSONObject(session.answersJson) }
    // The flags line up with pages by index, which is how QuestionNumberList reads them.
    val answeredFlags = remember(pages, answers) {
        pages.map { answerHasContent(answers.opt(it.question.optString("id"))) }
    }
    val answeredCount = answeredFlags.count { it }
    // isNull is true both for a missing key and for JSONObject.NULL, so both cases reach the
    // question as null.
    val currentValue = if (answers.isNull(questionId)) null else answers.opt(questionId)
    val isSubmitted = session.submitted

    // Out-of-range targets and the current page are ignored. Focus is cleared by force so that the
    // old question's input gives up focus before the page changes.
    fun go(to: Int) {
        if (to !in pages.indices || to == currentIndex) return
        focusManager.clearFocus(force = true)
        currentIndex = to
    }

    // The value is stored under the questionId of the page shown in this composition.
    fun setAnswer(value: Any?) {
        SlideExerciseSessionManager.setAnswer(appContext, session.key, questionId, value)
    }

    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            text = "Câu ${safeIndex + 1}/${pages.size}  ·  $answeredCount/${pages.size} câu có đáp án",
            color = CurrentColor,
            style = MaterialTheme.typography.labelLarge,
        )
        // pages is never empty here, so there is no division by zero. For example, 3 answered out
        // of 8 gives 0.375.
        LinearProgressIndicator(
            progress = answeredCount.toFloat() / pages.size,
            modifier = Modifier.fillMaxWidth(),
        )

        // Keying on the session and question id starts a fresh subtree for each page. Scroll
        // position and any state remembered inside the question or instruction cards reset when
        // the page changes.
        key(session.key, questionId) {
            // weight(1f) gives the scrolling content the leftover height, which keeps the status
            // text and navigation card at the bottom.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                SlideExerciseInstructionBundle(
                    instructions = currentPage.instructionsBefore,
                    title = "YÊU CẦU CHUNG",
                )

                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Essay questions get a not-graded label. Other questions show "points",
                        // defaulting to 1.0, printed as a Double such as "1.0".
                        val isEssay = currentPage.question.optString("type") == "essay"
                        Text(
                            text = if (isEssay) {
                                "CÂU ${safeIndex + 1} · TỰ LUẬN – KHÔNG CHẤM ĐIỂM"
                            } else {
                                "CÂU ${safeIndex + 1} · ${currentPage.question.optDouble("points", 1.0)} ĐIỂM"
                            },
                            color = CurrentColor,
                            style = MaterialTheme.typography.labelLarge,
                        )
                        // Editing is turned off once the session is submitted or while a send is
                        // running.
                        SlideExerciseQuestion(
                            question = currentPage.question,
                            answer = currentValue,
                            enabled = !isSubmitted && !sending,
                            onChange = ::setAnswer,
                        )
                    }
                }

                SlideExerciseInstructionBundle(
                    instructions = currentPage.instructionsAfter,
                    title = "YÊU CẦU CUỐI ĐỀ",
                )
            }
        }

        // The submitted message takes priority, so a leftover sendError is hidden after
        // submission.
        if (isSubmitted) {
            Text("✓ Đã nộp bài thành công. Giáo viên đã nhận được bài làm.", color = AnsweredColor)
        } else if (sendError != null) {
            Text("Gửi thất bại: $sendError", color = Color.Red)
        }

        Card(modifier = Modifier.fillMaxWidth()) {
            BoxWithConstraints(modifier = Modifier.fillMaxWidth().padding(8.dp)) {
                // Below 680dp the number strip sits above the buttons, and below 400dp the buttons
                // also use short labels. For example, 500dp gives a stacked layout with full
                // labels, and 360dp gives a stacked layout with short labels.
                val compact = maxWidth < 680.dp
                val veryCompact = maxWidth < 400.dp
                if (compact) {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        QuestionNumberList(pages, answeredFlags, safeIndex, ::go, Modifier.fillMaxWidth())
                        NavigationButtons(
                            currentIndex = safeIndex,
                            pageCount = pages.size,
                            sending = sending,
                            isSubmitted = isSubmitted,
                            compact = veryCompact,
                            onNavigate = ::go,
                            onSubmit = onSubmitClick,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                } else {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        QuestionNumberList(pages, answeredFlags, safeIndex, ::go, Modifier.weight(1f))
                        NavigationButtons(
                            currentIndex = safeIndex,
                            pageCount = pages.size,
                            sending = sending,
                            isSubmitted = isSubmitted,
                            compact = false,
                            onNavigate = ::go,
                            onSubmit = onSubmitClick,
                            modifier = Modifier,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun SlideExerciseInstructionBundle(
    instructions: List<JSONObject>,
    title: String,
) {
    // Empty lists draw nothing, which is the usual case for instructionsAfter on every page except
    // the last.
    if (instructions.isEmpty()) return
    // Each card starts expanded. This is plain remember, not saveable, so the state also resets on
    // configuration changes and, through the key on the page, on every page change.
    var expanded by remember { mutableStateOf(true) }

    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = title,
                    color = CurrentColor,
                    style = MaterialTheme.typography.labelLarge,
                    modifier = Modifier.weight(1f),
                )
                TextButton(onClick = { expanded = !expanded }) {
                    Text(if (expanded) "Thu gọn" else "Xem yêu cầu")
                }
            }

            if (expanded) {
                // Each instruction is keyed by its id, so the rich content's state stays with the
                // same instruction.
                instructions.forEach { ins ->
                    key(ins.optString("id")) {
                        SlideExerciseRichContent(
                            content = ins.optJSONObject("content"),
                            plain = ins.optString("text"),
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun QuestionNumberList(
    pages: List<QuestionPage>,
    answeredFlags: List<Boolean>,
    currentIndex: Int,
    onNavigate: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val listState = rememberLazyListState()
    // The click lambdas read the latest onNavigate, so they need not be rebuilt when the caller
    // passes a new function.
    val onNavigateState = rememberUpdatedState(onNavigate)

    // The strip scrolls only when the current tile is not among the items already laid out.
    // Tapping a visible tile therefore does not make the row jump.
    LaunchedEffect(currentIndex, pages.size) {
        val visibleItems = listState.layoutInfo.visibleItemsInfo
        val currentIsVisible = visibleItems.any { it.index == currentIndex }
        if (!currentIsVisible) listState.scrollToItem(currentIndex)
    }

    LazyRow(
        state = listState,
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // LazyRow keys must be unique, so every question id has to be different.
        items(pages.size, key = { pages[it].question.optString("id") }) { index ->
            val current = index == currentIndex
            val answered = answeredFlags[index]
            val shape = RoundedCornerShape(8.dp)
            // The current page wins over answered, which wins over unanswered, for both the fill
            // colour and the text colour.
            val background = when {
                current -> CurrentColor
                answered -> Color(0xFFDDF5E7)
                else -> Color(0xFFEDF1F6)
            }
            val foreground = when {
                current -> Color.White
                answered -> AnsweredColor
                else -> UnansweredColor
            }
            // Tiles other than the current one get a faint border in their own text colour.
            val borderColor = if (current) CurrentColor else foreground.copy(alpha = 0.35f)

            Box(
                modifier = Modifier
                    .size(48.dp)
                    .clip(shape)
                    .background(background)
                    .border(1.dp, borderColor, shape)
                    .clickable(role = Role.Button) { onNavigateState.value(index) }
                    .semantics {
                        // Screen readers get the selected state and a description giving the
                        // question number and whether it has an answer.
                        selected = current
                        contentDescription = "Câu ${index + 1}, ${if (answered) "có đáp án" else "chưa trả lời"}"
                    },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = (index + 1).toString(),
                    color = foreground,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
        }
    }
}

@Composable
private fun NavigationButtons(
    currentIndex: Int,
    pageCount: Int,
    sending: Boolean,
    isSubmitted: Boolean,
    compact: Boolean,
    onNavigate: (Int) -> Unit,
    onSubmit: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The shorter labels are used only for the very compact width.
    val labels = if (compact) Pair("Trước", "Tiếp") else Pair("Câu trước", "Câu tiếp")
    val submitLabel = when {
        isSubmitted -> "Đã nộp"
        sending -> if (compact) "Đang gửi" else "Đang gửi..."
        else -> "Nộp bài"
    }

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.End),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The previous and next buttons are disabled at the first and last page, so go normally
        // gets only valid targets, though it checks them again anyway.
        OutlinedButton(onClick = { onNavigate(currentIndex - 1) }, enabled = currentIndex > 0) {
            Text(labels.first)
        }
        OutlinedButton(
            onClick = { onNavigate(currentIndex + 1) },
            enabled = currentIndex < pageCount - 1,
        ) {
            Text(labels.second)
        }
        // Submit is disabled while sending and after submission. The label shows "Đã nộp" when
        // submitted, takes precedence over the sending label, and otherwise shows "Nộp bài".
        Button(onClick = onSubmit, enabled = !sending && !isSubmitted) {
            Text(submitLabel)
        }
    }
}

/**
 * This is recursive: blank strings count as empty, and any Boolean or other non-null value such as
 * a number counts as an answer. An array counts if any element does, so ["", "a"] is answered. An
 * "essay-rich-v1" object is judged only by its plain_text field, and any other object counts if
 * any of its values does.
 */
private fun answerHasContent(value: Any?): Boolean {
    if (value == null || value == JSONObject.NULL) return false
    return when (value) {
        is String -> value.isNotBlank()
        is Boolean -> true
        is JSONArray -> (0 until value.length()).any { answerHasContent(value.opt(it)) }
        is JSONObject -> {
            if (value.optString("format") == "essay-rich-v1") {
                value.optString("plain_text").isNotBlank()
            } else {
                value.keys().asSequence().any { answerHasContent(value.opt(it)) }
            }
        }
        else -> true
    }
}
