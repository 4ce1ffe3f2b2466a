/*
 * Renders two Compose dialogs on the student side: one lets the student pick an answer to a
 * teacher's survey and send it, and the other shows the aggregated results the teacher sends back.
 * StudentSurveyDialog holds the chosen answer and a sending flag in Compose state. It runs
 * StudentSurveyApi.sendSurveyResponse on a remembered coroutine scope and reports every outcome as
 * status text through onSubmitted, calling onDismiss after a success or after "Để sau".
 * StudentSurveyResultDialog keeps no state besides scroll position and picks per-choice bars or
 * agree/disagree bars from the result type. The private helpers share one palette and the same
 * rounded-card styling, and formatPercent and resultColor are pure functions used only by the
 * result view.
 */
package com.example.vidoclient.survey

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.launch

/**
 * Palette shared by both dialogs and every helper composable below; the names are private to this
 * file.
 */
private val VidoBlue = Color(0xFF0284C7)
private val VidoBlueDark = Color(0xFF0369A1)
private val VidoGreen = Color(0xFF16A34A)
private val VidoRed = Color(0xFFDC2626)
private val VidoPurple = Color(0xFF7C3AED)
private val TextDark = Color(0xFF0F172A)
private val TextMuted = Color(0xFF64748B)
private val BorderSoft = Color(0xFFE2E8F0)
private val BgSoft = Color(0xFFF8FAFC)

/**
 * Dialog for answering one survey; the caller decides whether it is composed, so onDismiss is the
 * caller's signal to stop showing it, and onSubmitted receives a human-readable status line rather
 * than the answer itself.
 */
@Composable
fun StudentSurveyDialog(
    survey: StudentSurvey,
    teacherIp: String,
    studentName: String,
    clientId: String,
    onDismiss: () -> Unit,
    onSubmitted: (String) -> Unit,
) {
    // Read during composition because the send runs later inside a coroutine, where composition
    // locals cannot be read.
    val context = LocalContext.current
    // The scope is cancelled when this dialog leaves composition, so a send still in flight at
    // that moment is cancelled with it.
    val scope = rememberCoroutineScope()
    val scrollState = rememberScrollState()

    // Keyed on surveyId so that a different survey arriving while the dialog stays composed starts
    // with no selection; the empty string means "nothing chosen" and keeps the send button
    // disabled.
    var selectedAnswer by remember(survey.surveyId) { mutableStateOf("") }
    // True from the tap on send until a failure comes back; the success path never resets it
    // because the dialog is dismissed. While true, it disables the answer cards and both footer
    // buttons, which blocks a second submission.
    var sending by remember { mutableStateOf(false) }

    // Matched by value on every recomposition; it is null when nothing is chosen, and if two
    // options share a value the first one's label is shown.
    val selectedOption = survey.options.firstOrNull { it.value == selectedAnswer }

    // The survey can only be closed through its own buttons.
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        // Takes 94% of the window width but never more than 620dp, with 8dp kept clear around the
        // card.
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.94f)
                .widthIn(max = 620.dp)
                .padding(8.dp),
            shape = RoundedCornerShape(28.dp),
            color = Color.White,
            tonalElevation = 8.dp,
            shadowElevation = 18.dp,
        ) {
            // Caps the whole card at 680dp; together with the weighted middle column this keeps
            // the header and footer visible while only the middle section scrolls.
            Column(
                modifier = Modifier.heightIn(max = 680.dp),
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(
                            Brush.linearGradient(
                                colors = listOf(VidoBlue, Color(0xFF2563EB), VidoPurple),
                            ),
                        )
                        .padding(horizontal = 20.dp, vertical = 18.dp),
                ) {
                    Column {
                        Text(
                            text = "📊 Khảo sát từ giáo viên",
                            color = Color.White,
                            fontSize = 22.sp,
                            fontWeight = FontWeight.ExtraBold,
                        )
                        Spacer(modifier = Modifier.height(5.dp))
                        Text(
                            text = "Hãy chọn câu trả lời của em rồi bấm gửi.",
                            color = Color.White.copy(alpha = 0.88f),
                            fontSize = 14.sp,
                        )
                    }
                }

                // weight(1f, fill = false) lets this section shrink to its content when short, but
                // when long it takes only the height left after header and footer, and
                // verticalScroll then scrolls it.
                Column(
                    modifier = Modifier
                        .weight(1f, fill = false)
                        .verticalScroll(scrollState)
                        .padding(18.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    SurveyPrivacyChip(privacy = survey.privacy)

                    // ifBlank also covers whitespace-only questions, so the box never shows empty.
                    SurveyQuestionBox(
                        question = survey.question.ifBlank {
                            "Giáo viên đang thực hiện khảo sát. Hãy chọn ý kiến của mình."
                        },
                    )

                    // Selection is tracked by option value rather than by index, so every card
                    // whose value equals selectedAnswer renders as selected.
                    survey.options.forEachIndexed { index, option ->
                        SurveyAnswerCard(
                            index = index,
                            surveyType = survey.type,
                            option = option,
                            selected = selectedAnswer == option.value,
                            enabled = !sending,
                            onClick = { selectedAnswer = option.value },
                        )
                    }

                    // Shown only once the stored answer matches an option, so a stale or unknown
                    // value shows no confirmation.
                    if (selectedOption != null) {
                        Text(
                            text = "Đã chọn: ${selectedOption.label}",
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(Color(0xFFEFF6FF), RoundedCornerShape(12.dp))
                                .padding(10.dp),
                            color = VidoBlueDark,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center,
                        )
                    }

                    Text(
                        text = "Sau khi gửi, câu trả lời sẽ được chuyển về máy giáo viên.",
                        modifier = Modifier.fillMaxWidth(),
                        color = TextMuted,
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center,
                    )
                }

                // Only the bottom corners are rounded, matching the Surface's 28dp corners where
                // the footer meets them.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(BgSoft)
                        .border(
                            width = 1.dp,
                            color = BorderSoft,
                            shape = RoundedCornerShape(bottomStart = 28.dp, bottomEnd = 28.dp),
                        )
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Sends nothing to the teacher; it only reports a status line through
                    // onSubmitted and then dismisses, so callers cannot tell a skip from a send by
                    // which callback fires.
                    TextButton(
                        onClick = {
                            onSubmitted("Học viên đã đóng khảo sát")
                            onDismiss()
                        },
                        modifier = Modifier.weight(1f),
                        enabled = !sending,
                    ) {
                        Text(
                            text = "Để sau",
                            color = TextMuted,
                            fontWeight = FontWeight.Bold,
                        )
                    }

                    // Sets sending before launching so the UI disables on the very next frame. The
                    // coroutine then waits for the API's Result. On success it reports and
                    // dismisses. On failure it clears sending so the student can retry, and the
                    // dialog stays open with the error text, or a fallback when the error has no
                    // message.
                    Button(
                        onClick = {
                            sending = true
                            scope.launch {
                                // selectedAnswer is read when the coroutine runs, which is safe to
                                // rely on here only because the cards are disabled while sending;
                                // teacherIp comes from the caller and port from the survey itself.
                                StudentSurveyApi.sendSurveyResponse(
                                    context = context,
                                    teacherIp = teacherIp,
                                    response = StudentSurveyResponse(
                                        surveyId = survey.surveyId,
                                        studentName = studentName,
                                        clientId = clientId,
                                        answer = selectedAnswer,
                                        port = survey.port,
                                    ),
                                ).fold(
                                    onSuccess = {
                                        onSubmitted("Đã gửi câu trả lời cho giáo viên")
                                        onDismiss()
                                    },
                                    onFailure = { error ->
                                        sending = false
                                        onSubmitted(
                                            "Không gửi được khảo sát: ${error.message ?: "Không kết nối được máy giáo viên"}",
                                        )
                                    },
                                )
                            }
                        },
                        modifier = Modifier.weight(1.4f),
                        enabled = selectedAnswer.isNotBlank() && !sending,
                        shape = RoundedCornerShape(16.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = VidoBlue,
                            contentColor = Color.White,
                            disabledContainerColor = Color(0xFFE2E8F0),
                            disabledContentColor = Color(0xFF94A3B8),
                        ),
                    ) {
                        // The spinner and text replace the label only while sending; on failure
                        // the label returns because sending goes back to false.
                        if (sending) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(18.dp),
                                color = Color.White,
                                strokeWidth = 2.dp,
                            )
                            Spacer(modifier = Modifier.size(8.dp))
                            Text("Đang gửi...")
                        } else {
                            Text("Gửi câu trả lời", fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Read-only results dialog; unlike the answer dialog, back presses and outside taps call onDismiss
 * here.
 */
@Composable
fun StudentSurveyResultDialog(
    result: StudentSurveyResult,
    onDismiss: () -> Unit,
) {
    // Only the middle section scrolls, using the same height cap and weighting as the answer
    // dialog.
    val scrollState = rememberScrollState()

    Dialog(
        onDismissRequest = { onDismiss() },
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.94f)
                .widthIn(max = 620.dp)
                .padding(8.dp),
            shape = RoundedCornerShape(28.dp),
            color = Color.White,
            tonalElevation = 8.dp,
            shadowElevation = 18.dp,
        ) {
            Column(
                modifier = Modifier.heightIn(max = 680.dp),
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(
                            Brush.linearGradient(
                                colors = listOf(VidoGreen, VidoBlue),
                            ),
                        )
                        .padding(horizontal = 20.dp, vertical = 18.dp),
                ) {
                    Column {
                        Text(
                            text = "📋 Kết quả khảo sát",
                            color = Color.White,
                            fontSize = 22.sp,
                            fontWeight = FontWeight.ExtraBold,
                        )
                        Spacer(modifier = Modifier.height(5.dp))
                        Text(
                            text = "Tổng hợp kết quả giáo viên vừa gửi.",
                            color = Color.White.copy(alpha = 0.88f),
                            fontSize = 14.sp,
                        )
                    }
                }

                Column(
                    modifier = Modifier
                        .weight(1f, fill = false)
                        .verticalScroll(scrollState)
                        .padding(18.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    // The result's own privacyText is shown as the label, with a fallback when
                    // blank, while the raw privacy value still decides the chip's colours and
                    // icon.
                    SurveyPrivacyChipByText(
                        text = result.privacyText.ifBlank { "Khảo sát" },
                        privacy = result.privacy,
                    )

                    SurveyQuestionBox(
                        question = result.question.ifBlank {
                            "Giáo viên đã gửi kết quả khảo sát."
                        },
                    )

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The two counts are shown as given; nothing here checks that answered
                        // stays within expectedTotal.
                        SurveyStatCard(
                            title = "Tham gia",
                            value = result.expectedTotal.toString(),
                            color = VidoBlue,
                            modifier = Modifier.weight(1f),
                        )
                        SurveyStatCard(
                            title = "Đã trả lời",
                            value = result.answered.toString(),
                            color = VidoPurple,
                            modifier = Modifier.weight(1f),
                        )
                    }

                    // Per-choice bars need both the "single_choice" type and a non-empty choice
                    // list. Any other type, or a single-choice result with no choices, falls
                    // through to the agree/disagree pair built from result.agree and
                    // result.disagree.
                    if (result.type == "single_choice" && result.choices.isNotEmpty()) {
                        // Colours cycle by position, so the same choice index always gets the same
                        // colour.
                        result.choices.forEachIndexed { index, choice ->
                            SurveyResultBar(
                                label = choice.label,
                                count = choice.count,
                                percent = choice.percent,
                                color = resultColor(index),
                            )
                        }
                    } else {
                        SurveyResultBar(
                            label = "Đồng ý",
                            count = result.agree,
                            percent = result.agreePercent,
                            color = VidoGreen,
                        )
                        SurveyResultBar(
                            label = "Không đồng ý",
                            count = result.disagree,
                            percent = result.disagreePercent,
                            color = VidoRed,
                        )
                    }
                }

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(BgSoft)
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top,
                ) {
                    Button(
                        onClick = { onDismiss() },
                        shape = RoundedCornerShape(16.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = VidoGreen,
                            contentColor = Color.White,
                        ),
                    ) {
                        Text("Đã xem", fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}

/**
 * Builds the label through SurveyProtocol.privacyText and delegates styling to the text-based
 * chip.
 */
@Composable
private fun SurveyPrivacyChip(privacy: String) {
    SurveyPrivacyChipByText(
        text = "Loại khảo sát: ${SurveyProtocol.privacyText(privacy)}",
        privacy = privacy,
    )
}

/**
 * Chip styling is decided by the raw privacy value, independent of the text shown.
 */
@Composable
private fun SurveyPrivacyChipByText(text: String, privacy: String) {
    // Only the exact lowercase "anonymous" gets the green lock style; any other value, including
    // an empty one, gets the blue person style.
    val isAnonymous = privacy == "anonymous"

    val bg = if (isAnonymous) Color(0xFFECFDF5) else Color(0xFFEFF6FF)
    val border = if (isAnonymous) Color(0xFFA7F3D0) else Color(0xFFBFDBFE)
    val textColor = if (isAnonymous) Color(0xFF065F46) else Color(0xFF1E3A8A)
    val prefix = if (isAnonymous) "🔒 " else "👤 "

    Text(
        text = prefix + text,
        modifier = Modifier
            .fillMaxWidth()
            .background(bg, RoundedCornerShape(16.dp))
            .border(1.dp, border, RoundedCornerShape(16.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        color = textColor,
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
    )
}

/**
 * Question card shared by both dialogs; callers supply the fallback text for blank questions.
 */
@Composable
private fun SurveyQuestionBox(question: String) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(BgSoft, RoundedCornerShape(18.dp))
            .border(1.dp, BorderSoft, RoundedCornerShape(18.dp))
            .padding(14.dp),
    ) {
        Text(
            text = "Câu hỏi",
            color = TextMuted,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(modifier = Modifier.height(6.dp))
        Text(
            text = question,
            color = TextDark,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 23.sp,
        )
    }
}

/**
 * One tappable answer row with a round badge, label and a "selected" hint; it keeps no state, and
 * the parent owns the selection through selected and onClick.
 */
@Composable
private fun SurveyAnswerCard(
    index: Int,
    surveyType: String,
    option: SurveyOption,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(18.dp)

    // Selected cards are tinted green for "agree", red for "disagree" and blue for any other
    // value; unselected cards are white whatever their value.
    val bg = when {
        selected && option.value == "agree" -> Color(0xFFD1FAE5)
        selected && option.value == "disagree" -> Color(0xFFFEE2E2)
        selected -> Color(0xFFEFF6FF)
        else -> Color.White
    }

    val border = when {
        selected && option.value == "agree" -> Color(0xFF10B981)
        selected && option.value == "disagree" -> Color(0xFFEF4444)
        selected -> VidoBlue
        else -> BorderSoft
    }

    val badgeBg = when {
        selected && option.value == "agree" -> VidoGreen
        selected && option.value == "disagree" -> VidoRed
        selected -> VidoBlue
        else -> Color(0xFFF1F5F9)
    }

    // White badge text only when selected, because the badge background turns a strong colour only
    // then.
    val badgeTextColor = if (selected) Color.White else TextMuted

    // For "single_choice" the badge is the option value cut to two characters, or a letter from
    // the index when the value is blank; for example a blank value at index 2 gives 'A' + 2 = "C",
    // and "opt1" gives "op". Other types show ✓ or × for agree or disagree, and otherwise the
    // 1-based index.
    val badge = when {
        surveyType == "single_choice" -> {
            option.value.ifBlank { ('A' + index).toString() }.take(2)
        }
        option.value == "agree" -> "✓"
        option.value == "disagree" -> "×"
        else -> (index + 1).toString()
    }

    // The clip comes before border and clickable so the border and the touch ripple both stay
    // inside the rounded shape; clickable is turned off while a send is running.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .border(1.dp, border, shape)
            .clickable(enabled = enabled, onClick = { onClick() }),
        shape = shape,
        color = bg,
        tonalElevation = if (selected) 3.dp else 0.dp,
        shadowElevation = if (selected) 3.dp else 0.dp,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 13.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A 34dp box with a 17dp corner radius, half its size, gives a circular badge.
            Box(
                modifier = Modifier
                    .size(34.dp)
                    .background(badgeBg, RoundedCornerShape(17.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = badge,
                    color = badgeTextColor,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.ExtraBold,
                    textAlign = TextAlign.Center,
                )
            }

            Spacer(modifier = Modifier.size(12.dp))

            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = option.label,
                    color = TextDark,
                    fontSize = 16.sp,
                    fontWeight = if (selected) FontWeight.ExtraBold else FontWeight.SemiBold,
                    lineHeight = 21.sp,
                )

                // The hint uses red only for "disagree" and dark blue for every other selected
                // value, including "agree".
                if (selected) {
                    Text(
                        text = "Đang chọn",
                        color = if (option.value == "disagree") VidoRed else VidoBlueDark,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
}

/**
 * Small titled number card; the caller's modifier comes first so a Row weight passed in sizes the
 * card before its own background and padding.
 */
@Composable
private fun SurveyStatCard(
    title: String,
    value: String,
    color: Color,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .background(Color.White, RoundedCornerShape(18.dp))
            .border(1.dp, BorderSoft, RoundedCornerShape(18.dp))
            .padding(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = title,
            color = TextMuted,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(modifier = Modifier.height(4.dp))
        Text(
            text = value,
            color = color,
            fontSize = 25.sp,
            fontWeight = FontWeight.ExtraBold,
        )
    }
}

/**
 * One labelled percentage bar. The bar width comes from percent, but the count shown is
 * independent of it, so the two are not checked against each other.
 */
@Composable
private fun SurveyResultBar(
    label: String,
    count: Int,
    percent: Double,
    color: Color,
) {
    // percent is treated as 0–100 and clamped into a 0–1 width fraction; for example 37.5 gives
    // 0.375, 120 gives 1 and a negative value gives 0.
    val fraction = (percent / 100.0).toFloat().coerceIn(0f, 1f)

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White, RoundedCornerShape(18.dp))
            .border(1.dp, BorderSoft, RoundedCornerShape(18.dp))
            .padding(14.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Bottom,
        ) {
            Text(
                text = label,
                modifier = Modifier.weight(1f),
                color = TextDark,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            )
            // The text shows the unclamped percent, so a value of 120 reads "120%" while the bar
            // is merely full.
            Text(
                text = formatPercent(percent) + "%",
                color = color,
                fontSize = 20.sp,
                fontWeight = FontWeight.ExtraBold,
            )
        }

        Spacer(modifier = Modifier.height(6.dp))

        Text(
            text = "${count} lượt chọn",
            color = TextMuted,
            fontSize = 12.sp,
        )

        Spacer(modifier = Modifier.height(10.dp))

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(12.dp)
                .background(Color(0xFFE2E8F0), RoundedCornerShape(99.dp)),
        ) {
            // At 0% the filled bar is not composed at all, leaving only the grey track.
            if (fraction > 0f) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth(fraction)
                        .height(12.dp)
                        .background(color, RoundedCornerShape(99.dp)),
                )
            }
        }
    }
}

/**
 * Eight fixed colours picked by index modulo the list size, so index 9 gives 9 % 8 = 1, which is
 * VidoGreen, and any non-negative index is valid.
 */
private fun resultColor(index: Int): Color {
    val colors = listOf(
        VidoBlue,
        VidoGreen,
        Color(0xFFF59E0B),
        VidoPurple,
        VidoRed,
        Color(0xFF0891B2),
        Color(0xFF65A30D),
        Color(0xFFDB2777),
    )

    return colors[index % colors.size]
}

/**
 * Rounds to one decimal place and drops a trailing ".0". For example, 33.333 becomes round(333.33)
 * = 333, then 33.3, shown as "33.3", while 50.04 becomes 500, then 50.0, shown as "50".
 * kotlin.math.round sends ties to the even integer, so 12.25 gives round(122.5) = 122, which is
 * 12.2.
 */
private fun formatPercent(value: Double): String {
    val rounded = kotlin.math.round(value * 10.0) / 10.0

    // A remainder of zero modulo 1.0 marks a whole number, whose Int form prints without a decimal
    // point; this is exact while the value fits in an Int.
    return if (rounded % 1.0 == 0.0) {
        rounded.toInt().toString()
    } else {
        rounded.toString()
    }
}
