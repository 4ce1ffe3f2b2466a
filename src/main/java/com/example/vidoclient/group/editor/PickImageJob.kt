/*
 * Reads an image from a uri, shrinks it so neither side exceeds 1600 px, encodes it as PNG and
 * inserts it into the current editor WebView. Any failure sets an error message instead; if no
 * WebView is attached, insertion is skipped.
 */
package com.example.vidoclient.group.editor

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.webkit.WebView
import androidx.compose.runtime.MutableState
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Doc anh tu uri, thu nho toi da 1600px, ma hoa PNG va chen vao editor. */
internal class PickImageJob(
    private val context: Context,
    private val uri: Uri,
    private val editorState: MutableState<WebView?>,
    private val messageState: MutableState<String>,
) {
    suspend fun run() {
        runCatching {
            withContext(Dispatchers.IO) {
                // A null stream from the resolver falls through to the elvis below and fails as
                // "cannot open".
                context.contentResolver.openInputStream(uri)?.use { input ->
                    val raw = BitmapFactory.decodeStream(input)
                        ?: error("Không đọc được ảnh")

                    val longSide = 1_600f
                    // The cap at 1 stops small images from being upscaled; 3200x1200 gives min(1,
                    // 0.5, 1.33) = 0.5, which scales to 1600x600.
                    val ratio = minOf(1f, longSide / raw.width, longSide / raw.height)
                    val image = if (ratio < 1f) {
                        // coerceAtLeast(1) keeps very thin images valid: 4000x1 scales to
                        // 1600x0.4, which truncates to 0 and is raised to 1.
                        Bitmap.createScaledBitmap(
                            raw,
                            (raw.width * ratio).toInt().coerceAtLeast(1),
                            (raw.height * ratio).toInt().coerceAtLeast(1),
                            true,
                        )
                    } else {
                        raw
                    }

                    val output = ByteArrayOutputStream()
                    require(image.compress(Bitmap.CompressFormat.PNG, 90, output))
                    // The scaled copy is recycled only when it is a separate bitmap, so raw is not
                    // recycled twice.
                    if (image !== raw) image.recycle()
                    raw.recycle()
                    // The size limit applies to the encoded PNG, so an image within 1600 px can
                    // still be rejected.
                    output.toByteArray().also { require(it.size <= GroupEditorPackage.MAX_IMAGE) { "Ảnh vượt 6 MB" } }
                } ?: error("Không mở được ảnh")
            }
        }.onSuccess { png ->
            editorState.value?.let { GroupEditorWeb.insertPng(it, png) }
        }.onFailure { error ->
            messageState.value = "Chèn ảnh lỗi: ${error.message}"
        }
    }
}
