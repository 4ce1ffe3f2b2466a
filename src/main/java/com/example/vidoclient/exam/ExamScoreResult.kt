/*
 * Holds exam score totals, a manual-grading flag and per-question scores.
 */
package com.example.vidoclient.exam

data class ExamScoreResult(
    val earned: Double?,
    val total: Double,
    val hasManualGrading: Boolean,
    val questions: List<QuestionScore>,
)
