/*
 * Renders document records into an A4 PDF dossier under the cache "exports" folder and returns
 * that file. Records go eight to a page, and each page repeats the title and generation time. Each
 * record shows its heading plus only the detail lines that have a value. An empty list gets a
 * single notice page instead.
 */
package ro.alrezo.portofeldigital.v30

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import ro.alrezo.portofeldigital.data.DocumentRecord

object DossierExporter {
    fun create(context: Context, title: String, docs: List<DocumentRecord>): File {
        val folder = File(context.cacheDir, "exports").apply { mkdirs() }
        val out = File(folder, "dosar_${System.currentTimeMillis()}.pdf")
        val pdf = PdfDocument()
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        var pageNo = 1
        // chunked(8) yields no chunks for an empty list, hence the separate empty case below; 10
        // records give pages of 8 and 2.
        docs.chunked(8).forEach { chunk ->
            val page = pdf.startPage(PdfDocument.PageInfo.Builder(595, 842, pageNo++).create())
            val canvas = page.canvas
            var y = 56f
            paint.textSize = 22f
            paint.isFakeBoldText = true
            canvas.drawText(title, 42f, y, paint)
            y += 20f
            paint.textSize = 10f
            paint.isFakeBoldText = false
            canvas.drawText("Generat: ${LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))}", 42f, y, paint)
            y += 36f
            chunk.forEach { d ->
                paint.textSize = 14f
                paint.isFakeBoldText = true
                canvas.drawText("${d.type.emoji} ${d.title}", 42f, y, paint)
                y += 20f
                paint.textSize = 10f
                paint.isFakeBoldText = false
                listOf(
                    "Titular: ${d.holderName}",
                    "Document: ${d.documentNumber}",
                    "Auto: ${d.vehiclePlate} ${d.vehicleMakeModel}",
                    "Expirare: ${d.expiryDate}"
                ).forEach {
                    // A line is drawn only when something non-blank follows the label, so "Auto: "
                    // with empty plate and model (leaving " ") is skipped; drawn text is cut to 90
                    // characters.
                    if (it.substringAfter(": ").isNotBlank()) { canvas.drawText(it.take(90), 56f, y, paint); y += 15f }
                }
                y += 12f
            }
            pdf.finishPage(page)
        }
        if (docs.isEmpty()) {
            val page = pdf.startPage(PdfDocument.PageInfo.Builder(595, 842, 1).create())
            paint.textSize = 22f
            page.canvas.drawText(title, 42f, 56f, paint)
            paint.textSize = 12f
            page.canvas.drawText("Nu există documente selectate.", 42f, 100f, paint)
            pdf.finishPage(page)
        }
        out.outputStream().use { pdf.writeTo(it) }
        pdf.close()
        return out
    }
}
