package com.example.vidoclient.survey

/**
 * One answer option of a StudentSurvey: the value sent back and the label shown.
 */
data class SurveyOption(
    val value: String,
    val label: String
)
