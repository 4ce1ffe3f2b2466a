/*
 * Lists the six states a response claim can be in.
 */
package com.example.vidoclient.response

enum class ResponseClaimState {
    READY,
    SENDING,
    WAITING,
    SELECTED,
    FINISHED,
    FULL
}
