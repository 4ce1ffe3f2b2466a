/*
 * Holds one parsed exam question: its kind, plain and HTML text, answer lists, scoring, timing,
 * media references and its source JSON object.
 */
package com.example.vidoclient.exam

import org.json.JSONObject

data class ExamItem(
    val type: String,
    val question: String,
    val questionHtml: String,
    val options: List<String>,
    val points: Double,
    val blanks: List<List<String>>,
    val leftItems: List<String>,
    val rightItems: List<String>,
    val shuffleRight: Boolean,
    val maxSeconds: Int,
    val audio: String,
    val images: List<String>,
    val rawJson: JSONObject
)
