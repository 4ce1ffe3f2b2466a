/*
 * Holds one shared VidoSocketClient; @Volatile makes assignments visible across threads.
 */
package com.example.vidoclient.network

object VidoSocketHolder {
    @Volatile
    var socketClient: VidoSocketClient? = null
}
