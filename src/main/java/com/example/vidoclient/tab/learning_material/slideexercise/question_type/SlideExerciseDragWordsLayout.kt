/*
 * Renders a fill-in-the-blank exercise: a sentence built from text and blank segments, plus a bank
 * of words the learner places into the blanks by tapping a word, then a blank. The answer is a
 * list of word ids, one position per blank, and each change is sent out through onChange as a new
 * JSON array rather than stored here. Only the currently highlighted bank word is kept as local
 * state, and it is cleared whenever the question id changes.
 */
package com.example.vidoclient.tab.learning_material.slideexercise.question_type

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONArray
import org.json.JSONObject

/** Điền từ vào chỗ trống: segments (blank + text), word_bank */
@Composable
fun SlideExerciseDragWordsLayout(
    question: JSONObject,
    answer: JSONArray?,
    enabled: Boolean,
    onChange: (Any?) -> Unit,
) {
    val wordBank = question.optJSONArray("word_bank").slideObjects()
    val segments = question.optJSONArray("segments").slideObjects()
    val blankCount = segments.count { it.optString("kind") == "blank" }
    // Slot positions in selected match blank indices, so selected[i] holds the id of the word
    // placed in blank i.
    val selected = answer.slideStrings(blankCount)
    val wordById = wordBank.associate { word ->
        word.optString("id") to word.optString("text")
    }
    // Keyed on the question id so a word highlighted in one question does not stay highlighted in
    // the next.
    var selectedWord by remember(question.optString("id")) {
        mutableStateOf<String?>(null)
    }
    val sentence = buildAnnotatedString {
        var slot = 0
        segments.forEach { segment ->
            if (segment.optString("kind") == "blank") {
                // The fallback slot++ runs for every blank, even when an explicit index is
                // present, because Kotlin evaluates the argument before the call. Three blanks
                // without an index get 0, 1 and 2.
                val index = segment.optInt("index", slot++)
                append(" ")
                // A blank whose index falls outside 0 until blankCount gets no inline slot and is
                // drawn as plain underscores, since inline holds entries only for that range.
                if (index in 0 until blankCount) appendInlineContent("slide_slot_$index", "_____")
                else append("_____")
                append(" ")
            } else append(segment.optString("text"))
        }
    }
    // The label is the placed word's text, or underscores when the slot is empty or the id is not
    // in the bank. The width grows with its length and is clamped. For example, "_____" gives 32 +
    // 45 = 77, raised to 88; a 20-character word gives 212, capped at 200.
    val inline = (0 until blankCount).associate { index ->
        val label = selected[index]?.let(wordById::get).orEmpty().ifBlank { "_____" }
        "slide_slot_$index" to InlineTextContent(
            Placeholder(
                width = (32 + label.length * 9).coerceIn(88, 200).sp,
                height = 39.sp,
                placeholderVerticalAlign = PlaceholderVerticalAlign.TextCenter,
            ),
        ) {
            val filled = selected[index] != null
            val shape = RoundedCornerShape(8.dp)
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(vertical = 2.dp)
                    .clip(shape)
                    .background(if (filled) Color(0xFFDDEBFF) else Color(0xFFF7FAFF))
                    .border(BorderStroke(1.5.dp, if (filled) Color(0xFF2879CF) else Color(0xFF9DADC0)), shape)
                    .clickable(enabled = enabled) {
                        // The list is copied so the new answer goes out through onChange instead
                        // of changing the current one.
                        if (!enabled || index !in selected.indices) return@clickable
                        val next = selected.toMutableList()
                        val active = selectedWord
                        // A highlighted word not yet placed goes into this slot and replaces any
                        // word already there. That replaced word drops out of selected, so it
                        // shows in the bank again.
                        if (active != null && active !in selected) {
                            next.indexOf(active).takeIf { it >= 0 }?.let { next[it] = null }
                            next[index] = active
                            selectedWord = null
                        } else if (active != null) {
                            selectedWord = null
                            return@clickable
                        } else next[index] = null
                        onChange(slideArrayJson(next))
                    },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    label,
                    modifier = Modifier.padding(horizontal = 5.dp),
                    color = Color(0xFF21517E),
                    fontSize = 15.sp,
                    fontWeight = if (filled) FontWeight.SemiBold else FontWeight.Normal,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(
            "Chọn từ phía dưới, rồi chạm ô trống trong câu. Chạm ô đã điền để bỏ từ.",
            color = Color(0xFF5B6F83),
            fontSize = 13.sp,
        )
        // The 48sp line height leaves room for the 39sp slot boxes, so lines of blanks do not
        // overlap.
        BasicText(
            text = sentence,
            modifier = Modifier.fillMaxWidth(),
            style = MaterialTheme.typography.bodyLarge.copy(
                color = Color(0xFF213D55),
                fontSize = 19.sp,
                lineHeight = 48.sp,
            ),
            inlineContent = inline,
        )
        Text(
            "NGÂN HÀNG TỪ",
            color = Color(0xFF526B83),
            style = MaterialTheme.typography.labelLarge,
        )
        SlideExerciseWrapRow(Modifier.fillMaxWidth()) {
            wordBank.forEach { word ->
                val value = word.optString("id")
                // Words already placed are hidden from the bank, so each word can fill only one
                // blank at a time.
                if (value !in selected) {
                    SlideExerciseAnswerChip(selectedWord == value, enabled, {
                        // Tapping the highlighted word again removes its highlight; tapping
                        // another word highlights that word instead.
                        selectedWord = if (selectedWord == value) null else value
                    }, Modifier, true) {
                        Text(word.optString("text"), color = Color(0xFF203C55))
                    }
                }
            }
        }
    }
}
