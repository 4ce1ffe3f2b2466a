package com.example.vidoclient.survey

import androidx.compose.runtime.MutableState

// Sends the selected answer to the teacher; returns whether it succeeded and the message to show.
internal suspend fun submitSurveyAnswer(
    survey: StudentSurvey,
    studentName: String,
    clientId: String,
    teacherIp: String,
    selectedAnswer: MutableState<String?>,
): Pair<Boolean, String> {
    // Any Exception from building or sending becomes a false result instead of propagating, so
    // callers only read the pair.
    return try {
        val json = SurveyProtocol.buildAnswerJson(
            survey,
            selectedAnswer.value.orEmpty(),
            studentName,
            clientId
        )
        SurveyProtocol.sendAnswerToTeacher(teacherIp, survey.port, json)
        true to "Đã gửi câu trả lời khảo sát"
    } catch (exception: Exception) {
        // Uses the exception's class name when it has no message.
        false to "Gửi khảo sát thất bại: ${exception.message ?: exception.javaClass.simpleName}"
    }
}
