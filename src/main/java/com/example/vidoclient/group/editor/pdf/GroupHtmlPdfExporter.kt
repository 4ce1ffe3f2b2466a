/*
 * Turns an HTML string into a multi-page A4 PDF. It converts the HTML to a Spanned with
 * android.text.Html, lays that out once with StaticLayout, and draws successive vertical slices of
 * the layout onto PdfDocument pages. Images are accepted only as embedded base64 PNG data URIs,
 * and they are downsampled and counted against per-image and total limits while the HTML is
 * parsed. The PDF is written to a temporary file beside the destination, checked for a PDF header,
 * then renamed onto the destination. On failure the temporary file is deleted and the error
 * rethrown, and decoded bitmaps are recycled in every case.
 */
package com.example.vidoclient.group.editor.pdf

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.pdf.PdfDocument
import android.text.Html
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.Base64
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlin.math.min

object GroupHtmlPdfExporter {
    /**
     * Page size in PDF points. Minus the 43-point MARGIN on each side, the content area is 509 by
     * 756.
     */
    private const val PAGE_WIDTH = 595
    private const val PAGE_HEIGHT = 842
    private const val MARGIN = 43f
    private const val MAX_HTML_BYTES = 32 * 1024 * 1024
    private const val MAX_PAGES = 150
    private const val MAX_DECODED_IMAGE_BYTES = 96L * 1024L * 1024L
    private const val MAX_IMAGE_SIDE = 1_200
    private const val MAX_PNG_BYTES = 6 * 1024 * 1024
    private const val PNG_PREFIX = "data:image/png;base64,"

    /** Renders Android HTML into a paginated A4 PDF. */
    fun export(context: Context, html: String, destination: File): File {
        require(html.isNotBlank()) { "Không có nội dung để xuất PDF" }
        require(html.toByteArray(Charsets.UTF_8).size <= MAX_HTML_BYTES) {
            "Nội dung ghép quá lớn để xuất PDF trên Android"
        }
        val contentWidth = (PAGE_WIDTH - MARGIN * 2f).toInt()
        val contentHeight = (PAGE_HEIGHT - MARGIN * 2f).toInt()
        val ownedBitmaps = ArrayList<Bitmap>()
        var temporaryFile: File? = null
        try {
            var images = 0
            var decodedBytes = 0L
            // Html.fromHtml calls this for each img tag while it parses, so a failed require here
            // aborts the parse and the whole export.
            val getter = Html.ImageGetter { source ->
                require(source?.startsWith(PNG_PREFIX, ignoreCase = true) == true) {
                    "Ảnh tài liệu phải là PNG nhúng"
                }
                images++
                require(images <= 400) { "Bản ghép có quá nhiều ảnh" }
                val encoded = source.substring(PNG_PREFIX.length)
                // Rejects oversized input before decoding. 6 MiB of bytes encodes to 8,388,608
                // Base64 characters, and the limit allows 16 more for padding or line breaks.
                require(encoded.length <= MAX_PNG_BYTES * 4L / 3L + 16L) { "Ảnh PNG quá lớn" }
                val bytes = Base64.decode(encoded, Base64.DEFAULT)
                require(bytes.isNotEmpty() && bytes.size <= MAX_PNG_BYTES) { "Ảnh PNG vượt 6 MB" }
                // The first pass reads only the dimensions, which pick a power-of-two
                // inSampleSize. For example, a 5000 by 3000 PNG tries sample 2, then 4, then stops
                // at 8, decoding to about 625 by 375.
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                require(bounds.outWidth > 0 && bounds.outHeight > 0) { "Không đọc được kích thước ảnh" }
                var sample = 1
                while (bounds.outWidth / sample > MAX_IMAGE_SIDE || bounds.outHeight / sample > MAX_IMAGE_SIDE) {
                    sample *= 2
                }
                val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply {
                    inSampleSize = sample
                    inPreferredConfig = Bitmap.Config.ARGB_8888
                }) ?: error("Không giải mã được ảnh PNG")
                ownedBitmaps += decoded
                // At ARGB_8888 a 1200 by 1200 bitmap takes 5,760,000 bytes, so about 17
                // maximum-size images fit under the 96 MiB total.
                decodedBytes += decoded.byteCount.toLong()
                require(decodedBytes <= MAX_DECODED_IMAGE_BYTES) {
                    "Tổng ảnh trong tài liệu quá lớn để xuất PDF trên Android"
                }
                // Images are only shrunk, never enlarged, to fit the content width and the content
                // height less 12. A 625 by 375 bitmap scales by 509/625 to about 509 by 305.
                val imageScale = min(1f, min(
                    contentWidth.toFloat() / decoded.width,
                    (contentHeight - 12).toFloat() / decoded.height
                ))
                val width = maxOf(1, (decoded.width * imageScale).toInt())
                val height = maxOf(1, (decoded.height * imageScale).toInt())
                BitmapDrawable(context.resources, decoded).apply { setBounds(0, 0, width, height) }
            }
            val spanned = Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT, getter, null)
            // Image-only documents pass because images counts every getter call even when the text
            // is blank.
            require(spanned.toString().isNotBlank() || images > 0) { "Tài liệu không có nội dung hiển thị" }

            val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.BLACK; textSize = 12.5f; typeface = Typeface.create("sans-serif", Typeface.NORMAL)
            }
            val layout = StaticLayout.Builder.obtain(spanned, 0, spanned.length, paint, contentWidth)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setIncludePad(false)
                .setLineSpacing(3f, 1f)
                .build()
            require(layout.lineCount > 0) { "Không dàn trang được tài liệu" }

            // Greedy pagination: each page starts at line and takes every following line whose
            // bottom stays within 756 points of that start line's top. Only each page's first line
            // is recorded.
            val pageStarts = ArrayList<Int>()
            var line = 0
            while (line < layout.lineCount) {
                pageStarts += line
                require(pageStarts.size <= MAX_PAGES) { "Bản PDF vượt 150 trang" }
                val top = layout.getLineTop(line)
                var nextLine = line
                while (nextLine < layout.lineCount &&
                    layout.getLineBottom(nextLine) - top <= contentHeight
                ) nextLine++
                // A single oversized line would otherwise loop forever; clip it within its page.
                line = if (nextLine == line) line + 1 else nextLine
            }

            val parent = checkNotNull(destination.parentFile) { "Thiếu thư mục lưu PDF" }
            check(parent.isDirectory || parent.mkdirs()) { "Không tạo được thư mục PDF" }
            // Render beside the destination but publish only after a complete readable PDF exists.
            val output = File.createTempFile(".vido-group-pdf-", ".tmp", parent)
            temporaryFile = output
            val document = PdfDocument()
            try {
                pageStarts.forEachIndexed { pageIndex, startLine ->
                    val pageInfo = PdfDocument.PageInfo.Builder(
                        PAGE_WIDTH, PAGE_HEIGHT, pageIndex + 1
                    ).create()
                    val page = document.startPage(pageInfo)
                    try {
                        val canvas = page.canvas
                        canvas.drawColor(Color.WHITE)
                        canvas.save()
                        canvas.clipRect(MARGIN, MARGIN, PAGE_WIDTH - MARGIN, PAGE_HEIGHT - MARGIN)
                        // Shifts the layout up by the start line's top so that line lands on the
                        // top margin. The clip keeps drawing inside the margins.
                        canvas.translate(MARGIN, MARGIN - layout.getLineTop(startLine))
                        layout.draw(canvas)
                        canvas.restore()
                    } finally {
                        // In finally so that each startPage is paired with finishPage before
                        // close, even when drawing throws.
                        document.finishPage(page)
                    }
                }
                FileOutputStream(output).use(document::writeTo)
            } finally {
                document.close()
            }
            // The written file must hold more than 100 bytes and begin with the five ASCII bytes
            // %PDF-.
            require(output.length() > 100L) { "Tệp PDF chưa được ghi đủ dữ liệu" }
            val header = ByteArray(5)
            FileInputStream(output).use { input ->
                val isPdf = input.read(header) == 5 && String(header, Charsets.US_ASCII) == "%PDF-"
                require(isPdf) { "Tệp tạo ra không có định dạng PDF" }
            }
            check(output.renameTo(destination)) { "Không chuyển được PDF vào thư mục đích" }
        } catch (throwable: Throwable) {
            // Covers every failed require and check above, including a failed rename, so no
            // partial temporary file is left beside the destination.
            temporaryFile?.delete()
            throw throwable
        } finally {
            // Runs on success too; by now the document is written and closed, so the bitmaps are
            // no longer drawn from.
            ownedBitmaps.forEach { bitmap ->
                if (!bitmap.isRecycled) {
                    bitmap.recycle()
                }
            }
        }
        return destination
    }
}
