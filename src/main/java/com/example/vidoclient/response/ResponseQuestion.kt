/*
 * Holds one response question with its point value and timing fields.
 */
package com.example.vidoclient.response

data class ResponseQuestion(
    val responseId: String,
    val question: String,
    val points: Int,
    val thinkSeconds: Int,
    val unlockAtMs: Long
)
