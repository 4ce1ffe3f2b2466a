/*
 * Shows the question's left and right cards as two columns of chips and edits an answer map from
 * left id to right id. It never changes that map in place. Each tap calls onChange with a new map
 * built from slideMapJson, so the caller owns the answer and this composable only holds which left
 * card is picked. A right chip is enabled only while a left card is picked, and pairing a right
 * card removes it from any other pair first.
 */
package com.example.vidoclient.tab.learning_material.slideexercise.question_type

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * A matching_pairs question: cards in "left" and "right" ({id, text, content}). The answer maps
 * each left id to the right id it is paired with; a right card belongs to one pair at most.
 */
@Composable
internal fun SlideExercisePuzzleMatching(
    question: JSONObject,
    answer: JSONObject?,
    enabled: Boolean,
    onChange: (Any?) -> Unit
) {
    val left = question.optJSONArray("left").slideObjects()
    val right = question.optJSONArray("right").slideObjects()
    val pairs = answer.slideMap()
    // The picked left card is kept per question, as in the categorize board.
    val selectedLeft = remember(question.optString("id")) { mutableStateOf<String?>(null) }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(
            "Chạm thẻ bên trái, rồi chạm thẻ bên phải để ghép. Chạm thẻ đã ghép để gỡ.",
            color = Color(0xFF596E83),
            fontSize = 13.sp
        )
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                left.forEach { item ->
                    val id = item.optString("id")
                    // A left chip is highlighted both while it is picked and once it has a pair.
                    SlideExerciseAnswerChip(
                        selected = selectedLeft.value == id || id in pairs,
                        enabled = enabled,
                        onClick = {
                            if (id in pairs) onChange(slideMapJson(pairs - id))
                            else selectedLeft.value = if (selectedLeft.value == id) null else id
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        SlideExerciseOptionContent(item)
                        // The paired right card's text is shown under the left card, looked up by
                        // the right id stored in the map.
                        right.firstOrNull { it.optString("id") == pairs[id] }?.let { paired ->
                            Text("↔ ${paired.optString("text")}", color = Color(0xFF2679D6), fontSize = 13.sp)
                        }
                    }
                }
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                right.forEach { item ->
                    val id = item.optString("id")
                    SlideExerciseAnswerChip(
                        selected = id in pairs.values,
                        enabled = enabled && selectedLeft.value != null,
                        onClick = {
                            val from = selectedLeft.value ?: return@SlideExerciseAnswerChip
                            onChange(slideMapJson(pairs.filterValues { it != id } + (from to id)))
                            selectedLeft.value = null
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        SlideExerciseOptionContent(item)
                    }
                }
            }
        }
    }
}
