package com.example.vidoclient.tab.learning_material.slideexercise.richcontent

import android.text.Html
import java.util.Locale

private val headBlock = Regex(
    "<head\\b[^>]*>.*?</head\\s*>",
    setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL),
)

private val hiddenBlock = Regex(
    "<(style|script|title)\\b[^>]*>.*?</\\1\\s*>",
    setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL),
)

private val htmlComment = Regex("<!--.*?-->", RegexOption.DOT_MATCHES_ALL)

private val leakedQtRule = Regex(
    "\\bp\\s*,\\s*li\\s*\\{\\s*white-space\\s*:\\s*pre-wrap\\s*;?\\s*\\}",
    RegexOption.IGNORE_CASE,
)

/**
 * Accepts a double-quoted, single-quoted or unquoted href whose name is 64 hex characters plus an
 * audio extension. Each form fills its own group (1, 2 or 3), and the match runs to the anchor's
 * closing tag.
 */
private val audioLink = Regex(
    "<a\\b[^>]*?\\s+href\\s*=\\s*" +
        "(?:\"audio://([0-9a-f]{64}\\.(?:mp3|wav|m4a|aac))\"" +
        "|'audio://([0-9a-f]{64}\\.(?:mp3|wav|m4a|aac))'" +
        "|audio://([0-9a-f]{64}\\.(?:mp3|wav|m4a|aac))(?=\\s|>))" +
        "[^>]*>.*?</a\\s*>",
    setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL),
)

private val visualTag = Regex("<(?:img|hr|table)\\b", RegexOption.IGNORE_CASE)

/// Removes the document head, hidden style/script/title blocks, comments and
/// a `p, li { white-space: pre-wrap; }` rule that appears outside a style element.
internal fun slideExerciseTextHtml(html: String): String = html
    .replace(headBlock, "")
    .replace(hiddenBlock, "")
    .replace(htmlComment, "")
    .replace(leakedQtRule, "")

internal fun slideExercisePlainText(text: String): String = text
    .replace(leakedQtRule, "")
    .trim()

internal fun splitSlideExerciseAudio(html: String): SlideExerciseAudioContent {
    // Takes whichever group matched and lowercases it, so an upper-case hex name gives a lowercase
    // entry. Duplicates are kept in link order.
    val files = audioLink.findAll(html).mapNotNull { match ->
        listOf(1, 2, 3)
            .firstNotNullOfOrNull { index -> match.groups[index]?.value }
            ?.lowercase(Locale.ROOT)
    }.toList()
    if (files.isEmpty()) return SlideExerciseAudioContent(html = html, files = emptyList())

    // Blocks holding an audio link are dropped entirely unless something
    // visible remains once the link is removed.
    var cleaned = html
    for (tag in listOf("p", "div", "li")) {
        val block = Regex(
            "<${tag}\\b[^>]*>.*?</${tag}\\s*>",
            setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL),
        )
        cleaned = cleaned.replace(block) { match ->
            val original = match.value
            if (!audioLink.containsMatchIn(original)) return@replace original
            val withoutAudio = audioLink.replace(original, "")
            if (slideExerciseHasVisibleHtml(withoutAudio)) withoutAudio else ""
        }
    }
    // Catches audio anchors that sat outside any matched p, div or li block.
    cleaned = audioLink.replace(cleaned, "")
    return SlideExerciseAudioContent(cleaned, files)
}

internal fun slideExerciseHasAudio(html: String): Boolean = audioLink.containsMatchIn(html)

internal fun slideExerciseHasVisibleHtml(html: String): Boolean {
    val cleaned = slideExerciseTextHtml(html)
    // Images, rules and tables count as visible even with no text.
    if (visualTag.containsMatchIn(cleaned)) return true
    // No-break spaces and zero-width characters are cleared so that markup holding only them
    // counts as empty.
    val text = Html.fromHtml(cleaned, Html.FROM_HTML_MODE_COMPACT).toString()
        .replace('\u00A0', ' ')
        .replace("\u200B", "")
        .replace("\uFEFF", "")
        .replace("\u2060", "")
        .trim()
    return text.isNotBlank()
}
