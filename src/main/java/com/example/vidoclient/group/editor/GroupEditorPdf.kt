/*
 * Renders a WebView's drawn content into a PDF of 595 by 842 point pages and hands the outcome to
 * a callback as a Result. export checks that it is on the main looper and that the view has
 * content, then derives a scale from view width to printable width. It draws the whole view once
 * per page, shifted by one page height each time, writes the file and checks its header.
 */
package com.example.vidoclient.group.editor

import android.graphics.Color
import android.graphics.pdf.PdfDocument
import android.os.Looper
import android.webkit.WebView
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlin.math.ceil

object GroupEditorPdf {
    fun export(view: WebView, file: File, done: (Result<File>) -> Unit) {
        val result = runCatching {
            check(Looper.myLooper() == Looper.getMainLooper()) { "Phải xuất PDF trên luồng giao diện" }
            require(view.width > 0 && view.contentHeight > 0) { "Trang tài liệu chưa sẵn sàng" }
            val width = 595; val height = 842; val margin = 43f
            val printableWidth = width - margin * 2; val printableHeight = height - margin * 2
            // Maps view pixels to PDF points; a 1018-pixel-wide view gives 509 / 1018 = 0.5.
            val scale = printableWidth / view.width
            // Page height in view pixels: 756 / 0.5 = 1512.
            val pageCssHeight = printableHeight / scale
            val contentCssHeight = view.contentHeight * view.scale
            // Content of 3100 pixels needs 3100 / 1512 ≈ 2.05, so 3 pages.
            val pageCount = ceil(contentCssHeight / pageCssHeight).toInt().coerceAtLeast(1)
            require(pageCount <= 150) { "Tài liệu vượt quá 150 trang" }
            val document = PdfDocument(); val previousX = view.scrollX; val previousY = view.scrollY
            try {
                // Render from the origin; the previous scroll position is restored afterwards.
                view.scrollTo(0, 0)
                repeat(pageCount) { index ->
                    val page = document.startPage(PdfDocument.PageInfo.Builder(width, height, index + 1).create())
                    try {
                        val canvas = page.canvas; canvas.drawColor(Color.WHITE)
                        // Order matters: offset to the margin, clip to the printable box, scale,
                        // then shift up by earlier pages so only this page's slice lands in the
                        // clip.
                        canvas.save(); canvas.translate(margin, margin); canvas.clipRect(0f, 0f, printableWidth, printableHeight); canvas.scale(scale, scale); canvas.translate(0f, -index * pageCssHeight); view.draw(canvas); canvas.restore()
                    } finally { document.finishPage(page) }
                }
                val parent = file.parentFile ?: error("Thiếu thư mục lưu PDF")
                if (!parent.isDirectory && !parent.mkdirs()) error("Không tạo được thư mục PDF")
                FileOutputStream(file).use(document::writeTo)
            } finally { view.scrollTo(previousX, previousY); document.close() }
            check(file.isFile && file.length() > 5L) { "PDF trống" }
            // Requires the file to start with the five-byte PDF header.
            check(FileInputStream(file).use { input -> ByteArray(5).let { input.read(it) == 5 && String(it, Charsets.US_ASCII) == "%PDF-" } }) { "Dữ liệu xuất ra không phải PDF" }
            file
        }
        // Failure removes partial output; a delete error cannot replace the original failure.
        if (result.isFailure) runCatching { file.delete() }
        done(result)
    }
}
