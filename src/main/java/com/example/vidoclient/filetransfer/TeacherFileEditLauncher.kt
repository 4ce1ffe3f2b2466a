/*
 * Hands a received file to another app, first with an edit intent and then with a view intent if
 * that fails. openForEditing settles the MIME type and launch builds and starts each intent, so
 * false means neither action could be started.
 */
package com.example.vidoclient.filetransfer

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri

object TeacherFileEditLauncher {
    fun openForEditing(context: Context, result: TeacherFileReceiver.ReceiveResult): Boolean {
        val uri = result.uri ?: return false
        var mime = result.mimeType
        // A missing or wildcard type is asked from the resolver. If the resolver also has none,
        // the generic binary type is used.
        if (mime.isNullOrBlank() || mime == "*/*") mime = context.contentResolver.getType(uri) ?: "application/octet-stream"
        if (launch(context, uri, mime, Intent.ACTION_EDIT)) return true
        return launch(context, uri, mime, Intent.ACTION_VIEW)
    }

    private fun launch(context: Context, uri: Uri, mime: String, action: String): Boolean {
        val intent = Intent(action).apply {
            setDataAndType(uri, mime)
            // The ClipData plus the read and write grant flags pass URI access on to the chosen
            // app. NEW_TASK lets a non-Activity context start it.
            clipData = ClipData.newUri(context.contentResolver, "VIDO work file", uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        return try {
            context.startActivity(intent)
            true
        } catch (_: ActivityNotFoundException) {
            false
        } catch (_: SecurityException) {
            false
        } catch (_: Exception) {
            false
        }
    }
}
