package com.example.vidoclient.response

/**
 * What the quick-response dialog and the scoreboard show. Scores keep the order
 * ResponseSessionManager gives them.
 */
data class ResponseUiState(
    val question: ResponseQuestion? = null,
    val claimState: ResponseClaimState = ResponseClaimState.READY,
    val message: String = "",
    val myInstanceId: String = "",
    val scores: List<ResponseScoreRow> = emptyList(),
    val updatedAt: String = "",
    val isScoreboardVisible: Boolean = false,
    val isScoreboardReady: Boolean = false
)
