/*
 * Turns exam JSON text into Exam and ExamItem objects, and turns answer lists back into JSON.
 * parseExam walks the "items" array and gives each field a default when its key is missing; plain
 * question text falls back to a rendering of "question_html". htmlToText strips document-level
 * tags and images, renders the rest with Android's Html parser or a regex fallback, then
 * cleanExamPlainText normalises whitespace and edge blank lines. Image references come from img
 * tags in the question HTML plus the single and list image keys. answersToJsonArray maps Kotlin
 * maps, lists and scalars to org.json values recursively.
 */
package com.example.vidoclient.exam

import android.text.Html
import org.json.JSONArray
import org.json.JSONObject

fun parseExam(jsonText: String): Exam {
    val root = JSONObject(jsonText)
    // A missing or non-array "items" value gives an exam with no items rather than an error.
    val itemsJson = root.optJSONArray("items") ?: JSONArray()
    val items = mutableListOf<ExamItem>()
    for (i in 0 until itemsJson.length()) {
        // Non-object entries are skipped, so item indices can differ from positions in the source
        // array.
        val it = itemsJson.optJSONObject(i) ?: continue
        val qHtml = it.optString("question_html", "")
        val qPlain = it.optString("question", "")
        // Audio takes the first non-blank of audio, audio_url and audio_path; left and right items
        // are rendered to plain text, while options and blanks keep their raw strings.
        items.add(
            ExamItem(
                type = it.optString("type", "mcq_single"),
                question = if (qPlain.isNotBlank()) qPlain else htmlToText(qHtml),
                questionHtml = qHtml,
                options = jsonStringList(it.optJSONArray("options")),
                points = it.optDouble("points", 1.0),
                blanks = jsonNestedStringList(it.optJSONArray("blanks")),
                leftItems = jsonHtmlStringList(it.optJSONArray("left_items")),
                rightItems = jsonHtmlStringList(it.optJSONArray("right_items")),
                shuffleRight = it.optBoolean("shuffle_right", false),
                maxSeconds = it.optInt("max_seconds", 0),
                audio = it.optString("audio", "").ifBlank { it.optString("audio_url", "") }.ifBlank { it.optString("audio_path", "") },
                images = extractImageList(it, qHtml),
                rawJson = it
            )
        )
    }
    // Positional arguments: title, creation time, time limit in seconds (0 when absent), question
    // shuffle flag, items and the root object.
    return Exam(
        root.optString("title", "Bài kiểm tra"),
        root.optString("created_at", ""),
        root.optInt("time_limit_sec", 0),
        root.optBoolean("shuffle_questions", false),
        items,
        root
    )
}

fun htmlToText(raw: String): String {
    if (raw.isBlank()) return ""
    // The (?is) flags make matching case-insensitive and let . cross newlines; the non-greedy .*?
    // stops at the first closing tag, so these elements' contents never reach the text.
    val withoutDoctype = raw
        .replace(Regex("(?is)<!DOCTYPE[^>]*>"), "")
        .replace(Regex("(?is)<head.*?</head>"), "")
        .replace(Regex("(?is)<style.*?</style>"), "")
        .replace(Regex("(?is)<script.*?</script>"), "")
        .replace(Regex("(?is)<meta[^>]*>"), "")
        .replace(Regex("(?is)<img[^>]*>"), "")
    val text = try {
        Html.fromHtml(withoutDoctype, 0).toString()
    } catch (_: Exception) {
        // Used only if the framework parser throws; it strips tags and decodes just these four
        // entities.
        withoutDoctype
            .replace(Regex("<[^>]*>"), "")
            .replace("&nbsp;", " ")
            .replace("&amp;", "&")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
    }
    return cleanExamPlainText(text)
}

fun cleanExamPlainText(text: String): String {
    if (text.isBlank()) return ""
    val lines = text
        .replace("\uFFFC", "")
        .replace("\r\n", "\n")
        .replace("\r", "\n")
        .lines()
        .map { line ->
            line
                .replace('\u00A0', ' ')
                .replace(Regex("[ \\t]+"), " ")
                .trim()
        }

    // Cắt toàn bộ dòng trống ở đầu.
    val trimmedTop = lines.dropWhile { it.isBlank() }

    // Xóa dòng trống thừa ở cuối.
    val lastNonBlankIdx = trimmedTop.indexOfLast { it.isNotBlank() }
    // Every line was blank.
    if (lastNonBlankIdx < 0) return ""
    return trimmedTop.take(lastNonBlankIdx + 1).joinToString("\n")
}

/**
 * Keeps one string per element in order, so indices match the source array.
 */
private fun jsonStringList(arr: JSONArray?): List<String> {
    if (arr == null) return emptyList()
    val out = mutableListOf<String>()
    for (j in 0 until arr.length()) out.add(arr.optString(j, ""))
    return out
}

private fun jsonHtmlStringList(arr: JSONArray?): List<String> {
    if (arr == null) return emptyList()
    val out = mutableListOf<String>()
    for (j in 0 until arr.length()) out.add(htmlToText(arr.optString(j, "")))
    return out
}

/**
 * A plain value is wrapped as a one-element group, so ["a", ["b","c"]] gives [["a"], ["b","c"]].
 */
private fun jsonNestedStringList(arr: JSONArray?): List<List<String>> {
    if (arr == null) return emptyList()
    val out = mutableListOf<List<String>>()
    for (j in 0 until arr.length()) {
        val sub = arr.optJSONArray(j)
        if (sub == null) {
            out.add(listOf(arr.optString(j, "")))
        } else {
            val group = mutableListOf<String>()
            for (k in 0 until sub.length()) group.add(sub.optString(k, ""))
            out.add(group)
        }
    }
    return out
}

/**
 * Each answer yields one element in order, with null stored as JSONObject.NULL so positions are
 * kept.
 */
fun answersToJsonArray(answers: List<Any?>): JSONArray {
    val arr = JSONArray()
    for (a in answers) arr.put(anyToJsonValue(a))
    return arr
}

/**
 * Map keys are stringified and null keys dropped; Float widens to Double; unlisted types fall back
 * to toString.
 */
private fun anyToJsonValue(value: Any?): Any = when (value) {
    null -> JSONObject.NULL
    is JSONObject -> value
    is Map<*, *> -> {
        val o = JSONObject()
        for ((k, v) in value) {
            if (k != null) o.put(k.toString(), anyToJsonValue(v))
        }
        o
    }
    is List<*> -> {
        val a = JSONArray()
        for (v in value) a.put(anyToJsonValue(v))
        a
    }
    is Int, is Long, is Double -> value
    is Float -> value.toDouble()
    is Boolean -> value
    is String -> value
    else -> value.toString()
}

/**
 * Order is HTML img sources, then the first non-blank single-image key, then the "images" array.
 * Example: src "a.png", image "a.png " and images ["b.png"] give ["a.png", "a.png ", "b.png"],
 * then trimming and distinct yield ["a.png", "b.png"].
 */
private fun extractImageList(obj: JSONObject, questionHtml: String): List<String> {
    val out = mutableListOf<String>()
    out.addAll(extractImageSrcFromHtml(questionHtml))
    val single = obj.optString("image", "")
        .ifBlank { obj.optString("image_url", "") }
        .ifBlank { obj.optString("image_path", "") }
    if (single.isNotBlank()) out.add(single)
    val arr = obj.optJSONArray("images")
    if (arr != null) {
        for (i in 0 until arr.length()) {
            val v = arr.optString(i, "")
            if (v.isNotBlank()) out.add(v)
        }
    }
    return out.map { it.trim() }.filter { it.isNotBlank() }.distinct()
}

private fun extractImageSrcFromHtml(html: String): List<String> {
    if (html.isBlank()) return emptyList()
    // Only quoted src values match, and &amp; in them is decoded.
    val matches = Regex("<img[^>]+src\\s*=\\s*[\"']([^\"']+)[\"']", setOf(RegexOption.IGNORE_CASE))
        .findAll(html)
    // Sources come back in document order without deduplication, which extractImageList performs.
    return matches
        .map { m -> m.groupValues.getOrNull(1).orEmpty().replace("&amp;", "&").trim() }
        .filter { it.isNotBlank() }
        .toList()
}
