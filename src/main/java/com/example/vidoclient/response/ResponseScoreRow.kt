/*
 * Holds one scoreboard row with an instance id, a name and a score.
 */
package com.example.vidoclient.response

data class ResponseScoreRow(
    val instanceId: String,
    val name: String,
    val score: Int
)
