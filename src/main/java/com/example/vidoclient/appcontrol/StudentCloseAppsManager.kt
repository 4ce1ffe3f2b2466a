/*
 * Brings the VIDO interface to the foreground for a class and wraps the outcome in a Result
 * carrying an ok flag and a user-facing message.
 */
package com.example.vidoclient.appcontrol

import android.content.Context
import com.example.vidoclient.common.appforeground.VidoForegroundCoordinator

object StudentCloseAppsManager {
    fun closeOpenAppsForClass(context: Context): Result {
        val appContext = context.applicationContext
        val openVidoOk = openVidoApp(appContext)
        return if (openVidoOk) {
            Result(ok = true, message = "Hiển thị giao diện VIDO")
        } else {
            Result(ok = false, message = "Không mở lại được giao diện VIDO")
        }
    }

    private fun openVidoApp(context: Context): Boolean {
        // Any coordinator result other than FAILED counts as success.
        return VidoForegroundCoordinator.bringToFront(context) != VidoForegroundCoordinator.Result.FAILED
    }

    data class Result(
        val ok: Boolean,
        val message: String
    )
}
