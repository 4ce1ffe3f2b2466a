/*
 * One choice's tally within a survey result, with count and percentage.
 */
package com.example.vidoclient.survey

data class SurveyChoiceResult(
    val value: String,
    val label: String,
    val count: Int,
    val percent: Double
)
