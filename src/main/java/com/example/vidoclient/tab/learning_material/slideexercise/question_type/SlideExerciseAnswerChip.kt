/*
 * Helpers and building blocks for slide-exercise question types. The JSON helpers convert between
 * org.json arrays and objects and Kotlin lists and maps, in both directions.
 * SlideExerciseAnswerChip is an animated, selectable container for an answer.
 * SlideExerciseOptionContent takes an option object and picks the lightest renderer that keeps its
 * formatting: plain Compose Text, the full rich-content renderer, or a TextView for styled HTML.
 * SlideExerciseWrapRow lays children out left to right and wraps them onto new rows when the width
 * runs out.
 */
package com.example.vidoclient.tab.learning_material.slideexercise.question_type

import android.text.Html
import android.text.style.CharacterStyle
import android.widget.TextView
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.example.vidoclient.tab.learning_material.slideexercise.SlideExerciseRichContent
import com.example.vidoclient.tab.learning_material.slideexercise.richcontent.slideExercisePlainText
import com.example.vidoclient.tab.learning_material.slideexercise.richcontent.slideExerciseTextHtml
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

/**
 * A null array gives an empty list, and entries that are not JSON objects are skipped.
 */
fun JSONArray?.slideObjects(): List<JSONObject> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }

fun JSONArray?.slideIds(): List<String> =
    if (this == null) emptyList() else (0 until length()).mapNotNull {
        // JSON nulls, blank strings and the literal text "null" are all dropped, so ["a", null,
        // "", "null"] gives ["a"].
        if (isNull(it)) null else optString(it).takeIf { id -> id.isNotBlank() && id != "null" }
    }

/**
 * The result always has exactly count entries: missing, out-of-range or JSON-null positions become
 * null, and extra array entries are ignored; with count 3 and ["x"] the result is ["x", null,
 * null].
 */
fun JSONArray?.slideStrings(count: Int): List<String?> =
    (0 until count).map { index -> if (this == null || index >= length() || isNull(index)) null else optString(index) }

/**
 * Every value is read with optString, so non-string values come back as their string form; a null
 * object gives an empty map.
 */
fun JSONObject?.slideMap(): Map<String, String> =
    if (this == null) emptyMap() else keys().asSequence().associateWith { key -> optString(key) }

fun slideMapJson(map: Map<String, String>): JSONObject = JSONObject().apply {
    map.forEach { (key, value) -> put(key, value) }
}

fun slideArrayJson(items: List<String?>): JSONArray = JSONArray().apply {
    // Null items are written as JSONObject.NULL so every position is kept, which slideStrings
    // reads back as null.
    items.forEach { value -> put(value ?: JSONObject.NULL) }
}

@Composable
fun SlideExerciseAnswerChip(
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    content: @Composable () -> Unit
) {
    val shape = RoundedCornerShape(if (compact) 11.dp else 15.dp)
    // All three animations use the same 170 ms tween, so the background, the border and the scale
    // change together when the selection flips.
    val background by animateColorAsState(
        targetValue = if (selected) Color(0xFFDDEBFF) else Color.White,
        animationSpec = tween(170)
    )
    val border by animateColorAsState(
        targetValue = if (selected) Color(0xFF2679D6) else Color(0xFFD4DFEB),
        animationSpec = tween(170)
    )
    // A selected chip grows by 1.8% in both directions.
    val scale by animateFloatAsState(
        targetValue = if (selected) 1.018f else 1f,
        animationSpec = tween(170)
    )
    // The scale is applied first so it covers the whole drawn chip, border included. The clip
    // comes before the background so the fill follows the rounded shape. Clickable sits before
    // padding so the padded area is tappable too.
    Column(
        modifier = modifier
            .graphicsLayer(scaleX = scale, scaleY = scale)
            .clip(shape)
            .background(background)
            .border(BorderStroke(if (selected) 2.dp else 1.dp, border), shape)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(if (compact) 9.dp else 13.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = { content() }
    )
}

@Composable
fun SlideExerciseOptionContent(item: JSONObject, modifier: Modifier = Modifier) {
    // If the option text reduces to blank plain text, a fixed label is shown in its place.
    val plain = slideExercisePlainText(item.optString("text")).ifBlank { "Ảnh/âm thanh" }
    val richContent = item.optJSONObject("content")
    val rawHtml = richContent?.optString("html").orEmpty()
    // Conversion is remembered per raw HTML string, so recomposition does not redo it.
    val html = remember(rawHtml) { slideExerciseTextHtml(rawHtml) }
    if (html.isBlank()) {
        Text(
            plain,
            modifier = modifier,
            color = Color(0xFF203C55),
            fontSize = 15.sp
        )
        return
    }
    // Embedded asset/audio links need the full rich content renderer
    val hasNestedMedia = Regex("(?:asset|audio)://", RegexOption.IGNORE_CASE).containsMatchIn(rawHtml)
    // The check runs on the raw HTML rather than the converted string, and this branch is taken
    // before any span inspection.
    if (hasNestedMedia) {
        SlideExerciseRichContent(content = richContent, plain = "", modifier = modifier)
        return
    }
    val spanned = remember(html) { Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT) }
    val plainFromHtml = spanned.toString().trim()
    // Any CharacterStyle span counts as inline styling, and styled text is the only case that
    // needs the TextView below.
    val hasInlineStyles = spanned.getSpans(0, spanned.length, CharacterStyle::class.java).isNotEmpty()
    // Styled HTML goes through a TextView so its spans are kept; otherwise plain Compose text is enough
    if (plainFromHtml.isBlank() || !hasInlineStyles) {
        Text(
            plainFromHtml.ifBlank { plain },
            modifier = modifier,
            color = Color(0xFF203C55),
            fontSize = 15.sp
        )
        return
    }
    AndroidView(
        factory = { context ->
            TextView(context).apply {
                textSize = 15f
                setTextColor(Color(0xFF203C55).toArgb())
                setBackgroundColor(android.graphics.Color.TRANSPARENT)
                setPadding(0, 0, 0, 0)
                includeFontPadding = false
                text = spanned
            }
        },
        modifier = modifier,
        update = { view ->
            if (view.tag != html) {
                // The view tag holds the HTML last shown, so the text is reassigned only when the
                // HTML string changes, not on every recomposition.
                view.text = spanned
                view.tag = html
            }
        }
    )
}

@Composable
fun SlideExerciseWrapRow(
    modifier: Modifier = Modifier,
    horizontalGap: Dp = 8.dp,
    verticalGap: Dp = 8.dp,
    content: @Composable () -> Unit
) {
    val density = LocalDensity.current
    val horizontalGapPx = with(density) { horizontalGap.roundToPx() }
    val verticalGapPx = with(density) { verticalGap.roundToPx() }
    // The policy is rebuilt only when the gaps in pixels change, which also covers a change of
    // density.
    val measurePolicy = remember(horizontalGapPx, verticalGapPx) {
        MeasurePolicy { measurables, constraints ->
            // Unbounded width falls back to a large finite limit for line wrapping
            val maxWidth = if (constraints.maxWidth == Int.MAX_VALUE) 1_000_000 else constraints.maxWidth
            // Children get a minimum width of zero and no height limit, so each one takes its own
            // size, capped at the row width.
            val childConstraints = Constraints(maxWidth = maxWidth)
            val placeables = measurables.map { it.measure(childConstraints) }
            val positions = ArrayList<Pair<Int, Int>>(placeables.size)
            var x = 0
            var y = 0
            var rowHeight = 0
            var contentWidth = 0
            placeables.forEach { placeable ->
                // Start a new row when the item doesn't fit beside the previous ones
                if (x > 0 && x + placeable.width > maxWidth) {
                    // Because of the x > 0 condition, the first item of a row is always placed
                    // there even if it is wider than maxWidth. For example, with a maxWidth of
                    // 100, widths 50 and 60 and a gap of 8, the second item would need 58 + 60 =
                    // 118, so it moves to a new row at y = rowHeight + 8.
                    y += rowHeight + verticalGapPx
                    x = 0
                    rowHeight = 0
                }
                positions.add(x to y)
                x += placeable.width + horizontalGapPx
                // The trailing gap added just above is taken back off, so contentWidth is the
                // right edge of the widest row.
                contentWidth = max(contentWidth, x - horizontalGapPx)
                rowHeight = max(rowHeight, placeable.height)
            }
            // An empty layout measures zero high, rather than a bare row height.
            val contentHeight = if (placeables.isEmpty()) 0 else y + rowHeight
            // The measured content size is clamped into the incoming constraints before layout is
            // reported.
            val width = contentWidth.coerceIn(constraints.minWidth, constraints.maxWidth)
            val height = contentHeight.coerceIn(constraints.minHeight, constraints.maxHeight)
            layout(width, height) {
                placeables.forEachIndexed { index, placeable ->
                    val (px, py) = positions[index]
                    // placeRelative mirrors the x positions in right-to-left layouts.
                    placeable.placeRelative(px, py)
                }
            }
        }
    }
    Layout(content = content, modifier = modifier, measurePolicy = measurePolicy)
}
