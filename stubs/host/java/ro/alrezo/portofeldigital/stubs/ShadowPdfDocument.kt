/*
 * Unlike the platform class, startPage does not throw while a page is still open (the open bitmap
 * is just dropped), and writeTo after close writes an empty PDF instead of throwing.
 */
package ro.alrezo.portofeldigital.stubs
// Stands in for the host's PDF renderer (android.graphics.pdf.PdfDocument), which Robolectric does not implement.

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.ByteArrayOutputStream
import java.io.OutputStream

// Each page is drawn on a white bitmap; writeTo puts every finished page into the PDF as a full-page JPEG.
@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private val pages = mutableListOf<Bitmap>()
    private var current: Bitmap? = null

    @Implementation
    fun startPage(pageInfo: PdfDocument.PageInfo): PdfDocument.Page {
        val bitmap = Bitmap.createBitmap(pageInfo.pageWidth, pageInfo.pageHeight, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        current = bitmap
        return ReflectionHelpers.callConstructor(PdfDocument.Page::class.java, ClassParameter.from(Canvas::class.java, Canvas(bitmap)), ClassParameter.from(PdfDocument.PageInfo::class.java, pageInfo))
    }

    @Implementation
    fun finishPage(page: PdfDocument.Page) { current?.let { pages += it }; current = null }

    @Implementation
    fun writeTo(out: OutputStream) = PDDocument().use { doc ->
        pages.forEach { b ->
            val page = PDPage(PDRectangle(b.width.toFloat(), b.height.toFloat())).also { doc.addPage(it) }
            val jpeg = ByteArrayOutputStream().also { b.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
            PDPageContentStream(doc, page).use { it.drawImage(JPEGFactory.createFromByteArray(doc, jpeg), 0f, 0f, b.width.toFloat(), b.height.toFloat()) }
        }
        doc.save(out)
    }

    @Implementation
    fun close() { pages.clear(); current = null }
}
