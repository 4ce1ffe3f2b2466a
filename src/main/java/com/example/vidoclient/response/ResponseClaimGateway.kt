/*
 * Validates the id format, then sends a claim over the shared socket; returns false on a bad id,
 * no client, or a non-true send result.
 */
package com.example.vidoclient.response

import com.example.vidoclient.network.VidoSocketHolder

object ResponseClaimGateway {
    fun sendClaim(responseId: String): Boolean {
        if (!ResponseProtocol.isResponseId(responseId)) return false
        return VidoSocketHolder.socketClient?.sendResponseClaim(responseId) == true
    }
}
