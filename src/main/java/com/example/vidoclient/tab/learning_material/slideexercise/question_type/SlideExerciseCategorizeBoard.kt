/*
 * Renders a categorize exercise: items in no group appear as tappable chips at the top, and the
 * groups appear below as tinted frames. A tap selects a chip, then a tap on a group frame assigns
 * it there; a tap on a chip inside a frame sends it back to the top. Only the selected item id is
 * held locally. Assignments are read from `answer`, and every change goes out through `onChange`
 * as a new map, so the board updates only once the caller passes the new answer back. The frames
 * form a two-column grid when the width is at least 570dp and a single column otherwise.
 */
package com.example.vidoclient.tab.learning_material.slideexercise.question_type

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * Each group takes a tone by its position modulo the list size, so the seventh group reuses the
 * first tone. The three colors serve as the frame's background, border and title color.
 */
private val categoryTones = listOf(
    SlideCategoryTone(Color(0xFFFFF3DE), Color(0xFFE3BA76), Color(0xFF925F1B)),
    SlideCategoryTone(Color(0xFFE5F7F1), Color(0xFF86CBB2), Color(0xFF176B51)),
    SlideCategoryTone(Color(0xFFF0EAFE), Color(0xFFC1AFE8), Color(0xFF65509A)),
    SlideCategoryTone(Color(0xFFE6F2FF), Color(0xFF99BFE9), Color(0xFF2B649B)),
    SlideCategoryTone(Color(0xFFFFEAF1), Color(0xFFECB1C6), Color(0xFF9A426B)),
    SlideCategoryTone(Color(0xFFF0F4DE), Color(0xFFC6D28A), Color(0xFF65762E))
)

@Composable
internal fun SlideExerciseCategorizeBoard(
    question: JSONObject,
    answer: JSONObject?,
    enabled: Boolean,
    onChange: (Any) -> Unit
) {
    val groups = question.optJSONArray("groups").slideObjects()
    val items = question.optJSONArray("items").slideObjects()
    // Maps item id to group id. It is rebuilt from `answer` on every recomposition, so local taps
    // change nothing until `onChange` feeds a new answer back.
    val assigned = answer.slideMap()
    // Keyed on the question id, so the selection resets to null when the question changes but
    // survives other recompositions.
    val selectedItem = remember(question.optString("id")) { mutableStateOf<String?>(null) }
    // Does nothing when no chip is selected or the board is disabled. Adding the pair replaces any
    // earlier group for that item, so a move needs no removal first.
    fun moveToGroup(groupId: String) {
        val itemId = selectedItem.value ?: return
        if (!enabled) return
        onChange(slideMapJson(assigned + (itemId to groupId)))
        // The selection is cleared after emitting, so a second tap on a frame cannot reassign the
        // same item.
        selectedItem.value = null
    }

    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            "Chạm chọn thẻ, rồi chạm khung nhóm để phân loại. Chạm thẻ trong nhóm để đưa về.",
            color = Color(0xFF596E83),
            fontSize = 13.sp
        )
        Text(
            "CHƯA PHÂN LOẠI",
            color = Color(0xFF526B83),
            style = MaterialTheme.typography.labelLarge
        )
        SlideExerciseWrapRow(modifier = Modifier.fillMaxWidth()) {
            // The pool shows only items whose id is not a key in `assigned`, listed in the order
            // of `items`.
            items.filter { it.optString("id") !in assigned }.forEach { item ->
                val itemId = item.optString("id")
                SlideExerciseAnswerChip(
                    selected = selectedItem.value == itemId,
                    enabled = enabled,
                    onClick = { selectedItem.value = if (selectedItem.value == itemId) null else itemId }
                ) {
                    val html = item.optJSONObject("content")?.optString("html").orEmpty()
                    if (html.contains(Regex("(?:asset|audio)://", RegexOption.IGNORE_CASE))) {
                        Text("CHẠM ĐỂ CHỌN", color = Color(0xFF52759A), fontSize = 11.sp)
                    }
                    SlideExerciseOptionContent(item)
                }
            }
        }
        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
            val wide = maxWidth >= 570.dp
            if (wide) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Groups are laid out in pairs. `rowIndex * 2 + columnIndex` equals the
                    // group's position in `groups`, so the tones match the narrow layout; for
                    // example, row 1, column 1 gives index 3.
                    groups.chunked(2).forEachIndexed { rowIndex, columns ->
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            columns.forEachIndexed { columnIndex, group ->
                                val groupId = group.optString("id")
                                SlideExerciseGroupFrame(
                                    group = group,
                                    members = items.filter { assigned[it.optString("id")] == groupId },
                                    tone = categoryTones[(rowIndex * 2 + columnIndex) % categoryTones.size],
                                    enabled = enabled,
                                    isTarget = selectedItem.value != null,
                                    onGroupClick = { moveToGroup(groupId) },
                                    onRemove = { itemId -> onChange(slideMapJson(assigned - itemId)) },
                                    modifier = Modifier.weight(1f)
                                )
                            }
                            // With an odd group count, the last row has one frame, and the spacer
                            // keeps that frame at half width instead of stretching it.
                            if (columns.size == 1) Spacer(Modifier.weight(1f))
                        }
                    }
                }
            } else {
                Column(
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // In the narrow layout, each frame takes the full width and its tone comes
                    // straight from the list index.
                    groups.forEachIndexed { index, group ->
                        val groupId = group.optString("id")
                        SlideExerciseGroupFrame(
                            group = group,
                            members = items.filter { assigned[it.optString("id")] == groupId },
                            tone = categoryTones[index % categoryTones.size],
                            enabled = enabled,
                            isTarget = selectedItem.value != null,
                            onGroupClick = { moveToGroup(groupId) },
                            onRemove = { itemId -> onChange(slideMapJson(assigned - itemId)) },
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws one group as a rounded, tinted frame. The whole frame accepts a tap only while it is a
 * target, and each member chip reports its id through `onRemove`.
 */
@Composable
private fun SlideExerciseGroupFrame(
    group: JSONObject,
    members: List<JSONObject>,
    tone: SlideCategoryTone,
    enabled: Boolean,
    isTarget: Boolean,
    onGroupClick: () -> Unit,
    onRemove: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .background(tone.background)
            .border(
                BorderStroke(
                    if (isTarget && enabled) 2.dp else 1.dp,
                    tone.border
                ),
                RoundedCornerShape(16.dp)
            )
            .clickable(enabled = enabled && isTarget, onClick = onGroupClick)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // A blank or missing title falls back to a generic label.
        Text(group.optString("title").ifBlank { "Nhóm" }, color = tone.title, style = MaterialTheme.typography.titleMedium)
        if (members.isEmpty()) {
            // Empty frames show a prompt while they are a live target and a placeholder text
            // otherwise.
            Text(
                if (isTarget && enabled) "Chạm để xếp thẻ vào nhóm" else "Chưa có thẻ",
                color = tone.title.copy(alpha = 0.7f),
                style = MaterialTheme.typography.bodySmall
            )
        } else {
            SlideExerciseWrapRow(modifier = Modifier.fillMaxWidth(), horizontalGap = 6.dp, verticalGap = 6.dp) {
                members.forEach { member ->
                    val itemId = member.optString("id")
                    SlideExerciseAnswerChip(
                        selected = false,
                        enabled = enabled,
                        onClick = { onRemove(itemId) }
                    ) {
                        SlideExerciseOptionContent(member)
                        // The × marker appears only while the board is enabled, when a tap will
                        // actually remove the chip.
                        if (enabled) Text("×", color = tone.title, fontSize = 12.sp)
                    }
                }
            }
        }
    }
}
