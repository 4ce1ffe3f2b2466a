/*
 * Holds one survey's aggregated results: answered versus expected counts, agree and disagree
 * tallies with percentages, and per-choice breakdowns.
 */
package com.example.vidoclient.survey

data class StudentSurveyResult(
    val surveyId: String,
    val question: String,
    val type: String,
    val privacy: String,
    val privacyText: String,
    val expectedTotal: Int,
    val answered: Int,
    val agree: Int,
    val disagree: Int,
    val agreePercent: Double,
    val disagreePercent: Double,
    val choices: List<SurveyChoiceResult>
)
