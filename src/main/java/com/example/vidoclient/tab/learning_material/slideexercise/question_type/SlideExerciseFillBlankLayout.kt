/*
 * Renders a fill-in-the-blank sentence from the question's "segments". Segments of kind "blank"
 * become inline single-line text fields, and all others contribute their "text". Two passes walk
 * the blanks in the same order: one builds the annotated sentence, the other builds the inline
 * content map. Their "blank_N" ids must therefore match. The fields show the caller's answer array
 * and report every edit through onChange as a complete JSONArray, so the caller owns the state and
 * must feed it back for edits to appear.
 */
package com.example.vidoclient.tab.learning_material.slideexercise.question_type

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONArray
import org.json.JSONObject

@Composable
internal fun SlideExerciseFillBlankLayout(
    question: JSONObject,
    answer: JSONArray?,
    enabled: Boolean,
    onChange: (Any?) -> Unit
) {
    val segments = question.optJSONArray("segments").slideObjects()
    // The blank count sets both how many answer entries are read and how many inline fields are
    // built.
    val blankCount = segments.count { it.optString("kind") == "blank" }
    // Each null entry becomes an empty string. Later code indexes this list from 0 until
    // blankCount, so it relies on slideStrings returning at least that many entries.
    val answers = answer.slideStrings(blankCount).map { it.orEmpty() }
    val focusManager = LocalFocusManager.current
    val density = LocalDensity.current
    val textMeasurer = rememberTextMeasurer()
    val sentence = buildAnnotatedString {
        var blankIndex = 0
        segments.forEach { segment ->
            if (segment.optString("kind") == "blank") {
                val currentIndex = blankIndex
                blankIndex += 1
                // The underscores are the alternate text used in place of the field when inline
                // content is not rendered.
                appendInlineContent("blank_$currentIndex", "______")
            } else {
                append(segment.optString("text"))
            }
        }
    }
    // Keys here must be exactly the ids appended in the sentence. An id with no entry in this map
    // leaves its blank without a field.
    val inlineContent = buildMap {
        repeat(blankCount) { index ->
            val id = "blank_$index"
            // An empty answer is measured as the underscore hint, so an unanswered blank gets the
            // same width as one showing the hint.
            val sampleText = answers[index].ifEmpty { "______" }
            // The blank is sized to its current text plus padding, clamped to a fixed range.
            val measuredWidth = textMeasurer.measure(
                text = sampleText,
                style = TextStyle(fontSize = 16.sp),
                softWrap = false,
                maxLines = 1
            ).size.width.let { with(density) { it.toDp() } }
            // Converting to sp lets the width be clamped in sp units. With a font scale of 1, a
            // 100dp measurement plus 30 gives 130, which is raised to 140. A 300dp measurement
            // gives 330, which is capped at 280.
            val blankWidth = (measuredWidth + 30.dp).let { with(density) { it.toSp() } }.value.coerceIn(140f, 280f)
            put(
                id,
                InlineTextContent(
                    placeholder = Placeholder(
                        width = blankWidth.sp,
                        height = 38.sp,
                        placeholderVerticalAlign = PlaceholderVerticalAlign.Center
                    )
                ) {
                    // The field shows answers[index], so typed text appears only after the caller
                    // passes the updated array back. Each edit copies all answers, replaces this
                    // blank's entry cut to 300 characters, and emits the whole array.
                    BasicTextField(
                        value = answers[index],
                        onValueChange = { value ->
                            val updated = answers.toMutableList()
                            updated[index] = value.take(300)
                            onChange(JSONArray(updated))
                        },
                        modifier = Modifier
                            .fillMaxSize()
                            .background(Color(0xFFF2F7FF), RoundedCornerShape(7.dp))
                            .border(1.dp, Color(0xFF78ACDA), RoundedCornerShape(7.dp))
                            .padding(horizontal = 7.dp, vertical = 4.dp),
                        enabled = enabled,
                        singleLine = true,
                        textStyle = TextStyle(
                            color = Color(0xFF174F8C),
                            fontSize = 16.sp,
                            textAlign = TextAlign.Center
                        ),
                        keyboardOptions = KeyboardOptions(
                            imeAction = if (index == blankCount - 1) ImeAction.Done else ImeAction.Next
                        ),
                        keyboardActions = KeyboardActions(
                            onNext = { focusManager.moveFocus(FocusDirection.Next) },
                            onDone = { focusManager.clearFocus() }
                        ),
                        cursorBrush = SolidColor(Color(0xFF176FC2)),
                        decorationBox = { innerTextField ->
                            Box(
                                modifier = Modifier.fillMaxSize(),
                                contentAlignment = Alignment.Center
                            ) {
                                // The lighter hint is drawn under the inner field only while this
                                // blank is empty.
                                if (answers[index].isEmpty()) {
                                    Text("______", color = Color(0xFF8EA5BC), fontSize = 14.sp)
                                }
                                innerTextField()
                            }
                        }
                    )
                }
            )
        }
    }
    // The 48sp line height exceeds the 38sp placeholder height, leaving vertical room for each
    // boxed blank within its line.
    Text(
        text = sentence,
        modifier = Modifier.fillMaxWidth(),
        inlineContent = inlineContent,
        style = MaterialTheme.typography.bodyLarge.copy(fontSize = 18.sp, lineHeight = 48.sp),
        color = Color(0xFF203C55)
    )
}
