/*
 * Renders one slide-exercise question from its JSON description. It shows the prompt as rich
 * content, then hands the question, the current answer and the callback to the widget for the
 * question's "type". Each widget reports a complete new answer through the callback. The
 * true/false and underline-words widgets are defined here, with two null-tolerant JSONArray
 * helpers they rely on.
 */
package com.example.vidoclient.tab.learning_material.slideexercise

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.vidoclient.tab.learning_material.slideexercise.question_type.SlideExerciseCategorizeBoard
import com.example.vidoclient.tab.learning_material.slideexercise.question_type.SlideExerciseDragWordsLayout
import com.example.vidoclient.tab.learning_material.slideexercise.question_type.SlideExerciseEssayEditor
import com.example.vidoclient.tab.learning_material.slideexercise.question_type.SlideExerciseFillBlankLayout
import com.example.vidoclient.tab.learning_material.slideexercise.question_type.SlideExercisePuzzleMatching
import com.example.vidoclient.tab.learning_material.slideexercise.question_type.SlideExerciseMultipleChoice
import com.example.vidoclient.tab.learning_material.slideexercise.question_type.SlideExerciseSingleChoice

import org.json.JSONArray
import org.json.JSONObject

/**
 * A null array gives an empty list, and entries that are not JSON objects are dropped because
 * optJSONObject returns null for them.
 */
private fun JSONArray?.objects(): List<JSONObject> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }

// Non-blank string entries, skipping JSON nulls rendered as "null".
private fun JSONArray?.ids(): List<String> =
    if (this == null) emptyList()
    else (0 until length()).mapNotNull { i -> optString(i).takeIf { it.isNotBlank() && it != "null" } }

/**
 * The answer is cast with as? to the shape each type expects, so an answer of the wrong shape
 * arrives as null and is shown as unanswered. For example, a String answer to a "multiple_choice"
 * question becomes null.
 */
@Composable
fun SlideExerciseQuestion(
    question: JSONObject,
    answer: Any?,
    enabled: Boolean,
    onChange: (Any?) -> Unit
) {
    val type = question.optString("type")
    val content = question.optJSONObject("content")
    val text = question.optString("text")
    // Every other type always draws the prompt, even when both content and text are empty.
    // "fill_blank" and "drag_drop_words" draw it only when there is a content object or non-blank
    // text.
    if (type != "fill_blank" && type != "drag_drop_words") {
        SlideExerciseRichContent(content, text)
    } else if (content != null || text.isNotBlank()) {
        SlideExerciseRichContent(content, text)
    }

    when (type) {
        "single_choice" -> SlideExerciseSingleChoice(question, answer as? String, enabled, onChange)
        "multiple_choice" -> SlideExerciseMultipleChoice(question, answer as? JSONArray, enabled, onChange)
        "true_false", "agree_disagree" -> BoolChoice(type, answer as? Boolean, enabled, onChange)
        "drag_drop_words" -> SlideExerciseDragWordsLayout(question, answer as? JSONArray, enabled, onChange)
        "underline_words" -> UnderlineWords(question, answer as? JSONArray, enabled, onChange)
        "fill_blank" -> SlideExerciseFillBlankLayout(question, answer as? JSONArray, enabled, onChange)
        "categorize" -> SlideExerciseCategorizeBoard(question, answer as? JSONObject, enabled, onChange)
        "matching_pairs" -> SlideExercisePuzzleMatching(question, answer as? JSONObject, enabled, onChange)
        "essay" -> SlideExerciseEssayEditor(
            question.optString("id"), answer as? JSONObject, enabled,
            question.optInt("min_words", 0), question.optInt("max_words", 0), onChange
        )
        else -> Text("Dạng câu hỏi chưa hỗ trợ: $type")
    }
}

/**
 * Draws an option only when it has a "content" object; there is no fallback to plain text.
 */
@Composable
private fun OptionRich(option: JSONObject) {
    val content = option.optJSONObject("content")
    if (content != null) SlideExerciseRichContent(content, "")
}

/**
 * Both boolean types use the same two buttons and differ only in labels. A null answer leaves both
 * buttons with the thin grey border. Each button always sends its own value, so tapping the chosen
 * one again does not clear it.
 */
@Composable
private fun BoolChoice(type: String, answer: Boolean?, enabled: Boolean, update: (Any?) -> Unit) {
    val trueLabel = if (type == "agree_disagree") "ĐỒNG Ý" else "ĐÚNG"
    val falseLabel = if (type == "agree_disagree") "KHÔNG ĐỒNG Ý" else "SAI"
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        OutlinedButton(
            onClick = { update(true) },
            enabled = enabled,
            border = BorderStroke(if (answer == true) 2.dp else 1.dp, if (answer == true) Color(0xFF1976D2) else Color.LightGray)
        ) { Text(trueLabel) }
        OutlinedButton(
            onClick = { update(false) },
            enabled = enabled,
            border = BorderStroke(if (answer == false) 2.dp else 1.dp, if (answer == false) Color(0xFF1976D2) else Color.LightGray)
        ) { Text(falseLabel) }
    }
}

@Composable
private fun UnderlineWords(question: JSONObject, answer: JSONArray?, enabled: Boolean, update: (Any?) -> Unit) {
    // Duplicate ids in the stored answer collapse into one entry in this set.
    val selected = answer.ids().toSet()
    Text("Chạm vào từ cần gạch chân, chạm lần nữa để bỏ chọn.", fontSize = 13.sp)
    // Each line becomes its own ClickableText, so a tap only searches the annotations of that
    // line.
    question.optJSONArray("lines").objects().forEach { line ->
        val annotated = buildAnnotatedString {
            line.optJSONArray("parts").objects().forEach { part ->
                val text = part.optString("text")
                // Only parts whose kind is "word" get an annotation and can be tapped; all other
                // parts are appended as plain text.
                if (part.optString("kind") == "word") {
                    val id = part.optString("id")
                    // The "word" annotation around the styled text lets the click handler map a
                    // character offset back to this part's id. pop closes the annotation so the
                    // following parts are not covered by it.
                    pushStringAnnotation("word", id)
                    withStyle(
                        SpanStyle(
                            color = if (selected.contains(id)) Color(0xFF1475CE) else Color(0xFF243746),
                            textDecoration = if (selected.contains(id)) TextDecoration.Underline else TextDecoration.None
                        )
                    ) { append(text) }
                    pop()
                } else append(text)
            }
        }
        ClickableText(
            text = annotated, style = TextStyle(fontSize = 19.sp, lineHeight = 31.sp),
            onClick = { offset ->
                if (enabled) {
                    // Tapping toggles the word's id in the selection. For example, with {w1, w3}
                    // selected, tapping w3 gives {w1} and tapping w2 gives {w1, w2, w3}. The ids
                    // are sorted so the reported array has a stable order, such as
                    // ["w1","w2","w3"]. A tap that lands outside any word finds no annotation and
                    // does nothing.
                    annotated.getStringAnnotations("word", offset, offset).firstOrNull()?.let { item ->
                        val next = if (selected.contains(item.item)) selected - item.item else selected + item.item
                        update(JSONArray().apply { next.sorted().forEach { put(it) } })
                    }
                }
            }
        )
    }
}
