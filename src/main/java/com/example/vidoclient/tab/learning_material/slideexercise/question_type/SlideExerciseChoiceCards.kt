/*
 * Renders single- and multiple-choice slide exercise questions as tappable answer chips built from
 * the question's "options" JSON array. Both entry points turn their stored answer into a set of
 * selected option ids and hand it to one shared grid, which reports each tap as an option id.
 * Single choice forwards the tapped id to onChange unchanged, while multiple choice toggles it and
 * emits a rebuilt JSONArray. The grid uses two columns only on wide layouts whose options are all
 * short and media-free, and one full-width chip per row otherwise.
 */
package com.example.vidoclient.tab.learning_material.slideexercise.question_type

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlin.text.RegexOption

import org.json.JSONArray
import org.json.JSONObject

@Composable
fun SlideExerciseSingleChoice(
    question: JSONObject,
    answer: String?,
    enabled: Boolean,
    onChange: (Any?) -> Unit
) {
    val options = question.optJSONArray("options").slideObjects()
    // A null answer means no chip is selected; tapping an already selected chip reports the same
    // id again rather than clearing it.
    SlideExerciseChoiceGrid(
        options = options,
        selected = answer?.let { setOf(it) } ?: emptySet(),
        enabled = enabled,
        onSelect = { id -> onChange(id) }
    )
}

@Composable
fun SlideExerciseMultipleChoice(
    question: JSONObject,
    answer: JSONArray?,
    enabled: Boolean,
    onChange: (Any?) -> Unit
) {
    val options = question.optJSONArray("options").slideObjects()
    val selected = answer.slideIds().toSet()
    SlideExerciseChoiceGrid(
        options = options,
        selected = selected,
        enabled = enabled,
        onSelect = { id ->
            val next = if (id in selected) selected - id else selected + id
            val json = JSONArray()
            options.forEach { option ->
                val optionId = option.optString("id")
                // Walking options instead of next keeps the emitted array in option order and
                // drops ids that match no option: with options a, b, c, selected {c} and a tap on
                // a, next is {c, a} and the output is ["a","c"].
                if (optionId in next) json.put(optionId)
            }
            onChange(json)
        }
    )
}

@Composable
private fun SlideExerciseChoiceGrid(
    options: List<JSONObject>,
    selected: Set<String>,
    enabled: Boolean,
    onSelect: (String) -> Unit
) {
    // Two columns are only used when every option is short text without media.
    val compact = options.all { option ->
        val content = option.optJSONObject("content")
        // A missing content object or html field becomes an empty string, which passes both html
        // checks below.
        val html = content?.optString("html").orEmpty()
        // Text may be up to 40 characters inclusive, and html must be under 150; a 41-character
        // text on any option forces the single-column layout, while an empty option list counts as
        // compact.
        option.optString("text").length <= 40 &&
            "(?:asset|audio)://".toRegex(RegexOption.IGNORE_CASE).containsMatchIn(html) == false &&
            html.length < 150
    }
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Width and content must both allow it, so short options still stack on layouts narrower
        // than 510 dp.
        if (maxWidth >= 510.dp && compact) {
            Column(verticalArrangement = Arrangement.spacedBy(9.dp)) {
                // Options are paired in order, so five options give rows of two, two and one.
                options.chunked(2).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(9.dp)) {
                        row.forEach { option ->
                            val id = option.optString("id")
                            SlideExerciseAnswerChip(
                                selected = id in selected,
                                enabled = enabled,
                                onClick = { onSelect(id) },
                                modifier = Modifier.weight(1f)
                            ) {
                                if (optionHasMedia(option)) Text("CHẠM ĐỂ CHỌN", color = Color(0xFF52759A), fontSize = 11.sp)
                                SlideExerciseOptionContent(option)
                            }
                        }
                        // The spacer takes the empty second slot so a lone last chip keeps half
                        // width instead of stretching across the row.
                        if (row.size == 1) Spacer(Modifier.weight(1f))
                    }
                }
            }
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(9.dp)) {
                options.forEach { option ->
                    val id = option.optString("id")
                    SlideExerciseAnswerChip(
                        selected = id in selected,
                        enabled = enabled,
                        onClick = { onSelect(id) },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        if (optionHasMedia(option)) Text("CHẠM ĐỂ CHỌN", color = Color(0xFF52759A), fontSize = 11.sp)
                        SlideExerciseOptionContent(option)
                    }
                }
            }
        }
    }
}

private fun optionHasMedia(option: JSONObject): Boolean {
    val html = option.optJSONObject("content")?.optString("html").orEmpty()
    return "(?:asset|audio)://".toRegex(RegexOption.IGNORE_CASE).containsMatchIn(html)
}
