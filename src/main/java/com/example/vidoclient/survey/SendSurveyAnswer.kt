/*
 * Sends the chosen answer on the IO dispatcher, then resumes in the caller's context to clear the
 * sending flag, show the outcome in a toast and pass the message to onSubmitted.
 */
package com.example.vidoclient.survey

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun sendSurveyAnswer(
    context: Context,
    onSubmitted: (String) -> Unit,
    onDismiss: () -> Unit,
    survey: StudentSurvey,
    studentName: String,
    clientId: String,
    teacherIp: String,
    selectedAnswer: MutableState<String?>,
    sending: MutableState<Boolean>,
) {
    val result = withContext(Dispatchers.IO) {
        submitSurveyAnswer(survey, studentName, clientId, teacherIp, selectedAnswer)
    }
    sending.value = false
    // Failures stay on screen longer than success messages.
    Toast.makeText(context, result.second, if (result.first) Toast.LENGTH_SHORT else Toast.LENGTH_LONG).show()
    onSubmitted(result.second)
    // On failure onDismiss is skipped, so the survey stays open for another attempt.
    if (result.first) {
        onDismiss()
    }
}
