package com.example.vidoclient.survey

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * One student's answer to a survey, sent to the teacher's IP at the port the survey named.
 */
data class StudentSurveyResponse(
    val surveyId: String,
    val studentName: String,
    val clientId: String,
    val answer: String,
    val port: Int = SurveyProtocol.SURVEY_RESPONSE_PORT
)

object StudentSurveyApi {
    /** Sends the answer line off the main thread; the result holds the teacher's reply line. */
    suspend fun sendSurveyResponse(context: Context, teacherIp: String, response: StudentSurveyResponse): Result<String> =
        withContext(Dispatchers.IO) {
            runCatching {
                // buildAnswerJson reads only the survey's id from the survey.
                val survey = StudentSurvey(response.surveyId, "", "", emptyList(), "", response.port, 0.0)
                val json = SurveyProtocol.buildAnswerJson(survey, response.answer, response.studentName, response.clientId)
                SurveyProtocol.sendAnswerToTeacher(teacherIp, response.port, json)
            }
        }
}
