package com.example.vidoclient.exam

// =================== KẾT QUẢ CHẤM ===================

data class QuestionScore(
    val index: Int,
    val question: String,
    val type: String,
    val earned: Double?,
    val max: Double,
    val answerText: String,
    val correctText: String
)
