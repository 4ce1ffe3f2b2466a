// STAND-IN: the device's PDF renderer (PdfDocument's native part, which Robolectric lacks). Each page's
// canvas keeps what is drawn on it: text runs at their place on the page (with their size) and
// bitmaps in their rectangle; writeTo writes them as a real PDF with PDFBox, the text in Liberation Sans
// (PDFBox's own copy), so that a PDF reader extracts it. Named in robolectric.properties.
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.pdf.PdfDocument
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType0Font
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.awt.image.BufferedImage
import java.io.OutputStream

/**
 * Keeps each page's text runs and bitmaps and writes only these with PDFBox, in one font. Lines,
 * shapes, paths, text color and typeface drawn on a page reach no PDF here, unlike the device,
 * which keeps them.
 */
@Implements(PdfDocument::class)
class PdfStandIn {
    private val pages = mutableListOf<Pair<PdfDocument.PageInfo, PageCanvas>>()

    @Implementation protected fun __constructor__() = Unit

    @Implementation protected fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        val canvas = PageCanvas(info.pageWidth, info.pageHeight)
        pages += info to canvas
        return PdfDocument.Page::class.java.getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
            .apply { isAccessible = true }.newInstance(canvas, info)
    }

    /**
     * Unlike PdfDocument, which throws IllegalStateException when pages are started, finished or
     * written out of order or after close, this stub checks nothing.
     */
    @Implementation protected fun finishPage(page: PdfDocument.Page) = Unit

    /**
     * A page is listed from startPage on, where PdfDocument lists it only once finished.
     */
    @Implementation protected fun getPages(): List<PdfDocument.PageInfo> = pages.map { it.first }

    @Implementation protected fun close() = Unit

    @Implementation protected fun writeTo(out: OutputStream) {
        PDDocument().use { pdf ->
            val font = PDType0Font.load(pdf, PDDocument::class.java.getResourceAsStream("/org/apache/pdfbox/resources/ttf/LiberationSans-Regular.ttf"))
            for ((info, canvas) in pages) {
                val height = info.pageHeight.toFloat()
                val page = PDPage(PDRectangle(info.pageWidth.toFloat(), height)).also(pdf::addPage)
                PDPageContentStream(pdf, page).use { stream ->
                    for ((bitmap, rect) in canvas.bitmaps) {
                        val image = BufferedImage(bitmap.width, bitmap.height, BufferedImage.TYPE_INT_ARGB)
                        image.setRGB(0, 0, bitmap.width, bitmap.height, IntArray(bitmap.width * bitmap.height).also {
                            bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
                        }, 0, bitmap.width)
                        stream.drawImage(LosslessFactory.createFromImage(pdf, image), rect.left, height - rect.bottom, rect.width(), rect.height())
                    }
                    for ((text, x, y, size) in canvas.texts) {
                        // Characters the font has no glyph for (emoji) are left out.
                        val shown = text.filter { ch -> runCatching { font.encode(ch.toString()) }.isSuccess }
                        if (shown.isBlank()) continue
                        stream.beginText()
                        stream.setFont(font, size)
                        stream.newLineAtOffset(x, height - y)
                        stream.showText(shown)
                        stream.endText()
                    }
                }
            }
            pdf.save(out)
        }
    }

    /** A page's canvas: keeps the text runs and bitmaps drawn on it, placed by the canvas's matrix. */
    class PageCanvas(width: Int, height: Int) : Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)) {
        data class Run(val text: String, val x: Float, val y: Float, val size: Float)

        val texts = mutableListOf<Run>()
        val bitmaps = mutableListOf<Pair<Bitmap, RectF>>()

        private fun place(x: Float, y: Float): FloatArray = floatArrayOf(x, y).also { Matrix().also(::getMatrix).mapPoints(it) }

        private fun text(text: CharSequence, x: Float, y: Float, paint: Paint) {
            val (px, py) = place(x, y).let { it[0] to it[1] }
            texts += Run(text.toString(), px, py, paint.textSize)
        }

        override fun drawText(text: CharArray, index: Int, count: Int, x: Float, y: Float, paint: Paint) = text(String(text, index, count), x, y, paint)
        override fun drawText(text: String, x: Float, y: Float, paint: Paint) = text(text, x, y, paint)
        override fun drawText(text: String, start: Int, end: Int, x: Float, y: Float, paint: Paint) = text(text.substring(start, end), x, y, paint)
        override fun drawText(text: CharSequence, start: Int, end: Int, x: Float, y: Float, paint: Paint) = text(text.subSequence(start, end), x, y, paint)
        override fun drawTextRun(text: CharArray, index: Int, count: Int, contextIndex: Int, contextCount: Int, x: Float, y: Float, isRtl: Boolean, paint: Paint) =
            text(String(text, index, count), x, y, paint)
        override fun drawTextRun(text: CharSequence, start: Int, end: Int, contextStart: Int, contextEnd: Int, x: Float, y: Float, isRtl: Boolean, paint: Paint) =
            text(text.subSequence(start, end), x, y, paint)

        private fun bitmap(bitmap: Bitmap, dst: RectF) {
            bitmaps += bitmap.copy(Bitmap.Config.ARGB_8888, false) to RectF(dst).also { Matrix().also(::getMatrix).mapRect(it) }
        }

        /**
         * The src rectangle is ignored, so the whole bitmap fills dst, where Canvas draws only
         * that part.
         */
        override fun drawBitmap(bitmap: Bitmap, src: Rect?, dst: RectF, paint: Paint?) = bitmap(bitmap, dst)
        override fun drawBitmap(bitmap: Bitmap, src: Rect?, dst: Rect, paint: Paint?) = bitmap(bitmap, RectF(dst))
        override fun drawBitmap(bitmap: Bitmap, left: Float, top: Float, paint: Paint?) =
            bitmap(bitmap, RectF(left, top, left + bitmap.width, top + bitmap.height))
    }
}
