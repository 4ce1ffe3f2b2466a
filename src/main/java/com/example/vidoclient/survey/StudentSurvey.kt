/*
 * Describes one survey; port is where submitted answers are sent.
 */
package com.example.vidoclient.survey

data class StudentSurvey(
    val surveyId: String,
    val question: String,
    val type: String,
    val options: List<SurveyOption>,
    val privacy: String,
    val port: Int,
    val createdAt: Double
)
