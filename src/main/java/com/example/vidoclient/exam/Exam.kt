/*
 * Immutable exam record holding timing and shuffle settings, its items and a raw JSONObject.
 */
package com.example.vidoclient.exam

import org.json.JSONObject

data class Exam(
    val title: String,
    val createdAt: String,
    val timeLimitSec: Int,
    val shuffleQuestions: Boolean,
    val items: List<ExamItem>,
    val rawJson: JSONObject,
)
