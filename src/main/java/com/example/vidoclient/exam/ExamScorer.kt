/*
 * Scores a list of answers against an exam's items by position, so answer i belongs to item i.
 * score walks the items, adds each item's points to the total and asks scoreOne for a
 * QuestionScore. A null earned value marks the whole result as needing manual grading and is left
 * out of the earned sum. scoreOne picks a rule by item type and uses the conversion helpers so
 * answers may arrive as numbers, strings or lists.
 */
package com.example.vidoclient.exam

import org.json.JSONArray

/** Auto-scores exam answers; essay, audio and unknown item types are left for manual grading. */
object ExamScorer {

    fun score(exam: Exam, answers: List<Any?>): ExamScoreResult {
        var total = 0.0
        var earned = 0.0
        var manual = false
        val questions = mutableListOf<QuestionScore>()
        exam.items.forEachIndexed { idx, item ->
            val answer = answers.getOrNull(idx)
            // The total includes the points of manually graded items, while earned sums only
            // auto-scored points.
            total += item.points
            val qs = scoreOne(idx, item, answer)
            val e = qs.earned
            if (e == null) {
                manual = true
            } else {
                earned += e
            }
            questions += qs
        }
        return ExamScoreResult(earned, total, manual, questions)
    }

    private fun scoreOne(idx: Int, item: ExamItem, answer: Any?): QuestionScore {
        val max = item.points
        return when (item.type) {
            "mcq_single", "true_false" -> {
                val chosen = toIntOrNull(answer)
                // When answer_index is absent the default is -999, which optionText renders as the
                // unanswered label because it is negative.
                val correct = item.rawJson.optInt("answer_index", -999)
                QuestionScore(idx, item.question, item.type,
                    if (chosen != null && chosen == correct) max else 0.0, max,
                    optionText(item, chosen), optionText(item, correct))
            }
            "mcq_multi" -> {
                // Sorting both lists makes selection order irrelevant; scoring is all-or-nothing,
                // and an empty key always gives 0.
                val chosen = toIntList(answer).sorted()
                val correct = jsonIntList(item.rawJson.optJSONArray("correct_indices")).sorted()
                QuestionScore(idx, item.question, item.type,
                    if (chosen == correct && correct.isNotEmpty()) max else 0.0, max,
                    chosen.joinToString(", ") { optionText(item, it) },
                    correct.joinToString(", ") { optionText(item, it) })
            }
            "fill_blank" -> {
                val chosen = toStringList(answer)
                var got = 0.0
                if (item.blanks.isNotEmpty()) {
                    // Each blank earns an equal share, e.g. 3 points over 2 blanks gives 1.5 per
                    // correct blank; comparison is trimmed and case-insensitive.
                    val per = max / item.blanks.size
                    item.blanks.forEachIndexed { i, acceptable ->
                        val ans = (chosen.getOrNull(i) ?: "").trim()
                        if (acceptable.any { it.trim().equals(ans, ignoreCase = true) }) got += per
                    }
                }
                // Caps the summed shares at max in case floating-point addition overshoots it.
                QuestionScore(idx, item.question, item.type, got.coerceAtMost(max), max,
                    chosen.joinToString(" | "), item.blanks.joinToString(" | ") { it.joinToString("/") })
            }
            "matching" -> {
                val chosen = toIntList(answer)
                // Only the shorter side's count is scored, and answer i is correct when it equals
                // i; e.g. 4 points, 2 pairs and answer [0,0] earn 2.
                val pairs = item.leftItems.size.coerceAtMost(item.rightItems.size)
                var got = 0.0
                if (pairs > 0) {
                    val per = max / pairs
                    for (i in 0 until pairs) if ((chosen.getOrNull(i) ?: -1) == i) got += per
                }
                // Missing or out-of-range choices show the unanswered label.
                val answerText = item.leftItems.mapIndexed { i, l ->
                    "$l → ${item.rightItems.getOrNull(chosen.getOrNull(i) ?: -1) ?: "Chưa chọn"}"
                }.joinToString("\n")
                val correctText = item.leftItems.mapIndexed { i, l ->
                    "$l → ${item.rightItems.getOrNull(i) ?: ""}"
                }.joinToString("\n")
                QuestionScore(idx, item.question, item.type, got.coerceAtMost(max), max, answerText, correctText)
            }
            "essay", "audio_record" ->
                QuestionScore(idx, item.question, item.type, null, max, answer?.toString() ?: "",
                    if (item.type == "essay") "Câu này chờ giáo viên chấm" else "Câu ghi âm chờ giáo viên chấm")
            else ->
                QuestionScore(idx, item.question, item.type, null, max, answer?.toString() ?: "",
                    "Dạng câu hỏi chưa hỗ trợ chấm tự động")
        }
    }

    /**
     * A non-negative index beyond the options list falls back to a numbered label.
     */
    private fun optionText(item: ExamItem, index: Int?): String =
        if (index == null || index < 0) "Chưa chọn" else item.options.getOrNull(index) ?: "Đáp án #$index"

    /**
     * toInt truncates non-integral numbers, e.g. 1.9 becomes 1; unparseable strings give null.
     */
    private fun toIntOrNull(value: Any?): Int? = when (value) {
        is Int -> value
        is Number -> value.toInt()
        is String -> value.toIntOrNull()
        else -> null
    }

    /**
     * A single value becomes a one-element list; unconvertible list entries are dropped, which
     * shifts later positions for matching.
     */
    private fun toIntList(value: Any?): List<Int> = when (value) {
        is List<*> -> value.mapNotNull { toIntOrNull(it) }
        is Int -> listOf(value)
        is Number -> listOf(value.toInt())
        is String -> listOfNotNull(value.toIntOrNull())
        else -> emptyList()
    }

    /**
     * Null list entries become empty strings so blank positions stay aligned.
     */
    private fun toStringList(value: Any?): List<String> = when (value) {
        is List<*> -> value.map { it?.toString() ?: "" }
        is String -> listOf(value)
        else -> emptyList()
    }

    private fun jsonIntList(arr: JSONArray?): List<Int> {
        arr ?: return emptyList()
        val out = mutableListOf<Int>()
        // optInt yields 0 for entries that are not numbers.
        for (i in 0 until arr.length()) out += arr.optInt(i)
        return out
    }
}
