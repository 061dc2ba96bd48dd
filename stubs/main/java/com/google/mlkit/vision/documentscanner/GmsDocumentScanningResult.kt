/*
 * Unlike ML Kit, which takes the result from the scanner's own intent, this stub decodes the
 * picked images itself, keeps at most the last scanner's page limit, and writes any PDF into
 * cacheDir.
 */
package com.google.mlkit.vision.documentscanner
// Stands in for the ML Kit document scanner (a device): the user picks up to pageLimit images (the gallery import), returned as the pages.

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.pdf.PdfDocument
import android.net.Uri
import java.io.File

class GmsDocumentScanningResult private constructor(val pages: List<Page>?, val pdf: Pdf?) {
    class Page(val imageUri: Uri)
    class Pdf(val uri: Uri)

    companion object {
        @JvmStatic fun fromActivityResultIntent(intent: Intent?): GmsDocumentScanningResult? {
            val clip = intent?.clipData
            val uris = if (clip != null) (0 until clip.itemCount).mapNotNull { clip.getItemAt(it).uri } else listOfNotNull(intent?.data)
            val options = GmsDocumentScanner.lastOptions
            val kept = uris.take(options?.pageLimit ?: Int.MAX_VALUE)
            if (kept.isEmpty()) return null
            val context = GmsDocumentScanner.context
            val pdf = if (options?.pdf == true && context != null) writePdf(context, kept) else null
            return GmsDocumentScanningResult(kept.map(::Page), pdf)
        }

        // One page per image, sized as the bitmap.
        private fun writePdf(context: Context, uris: List<Uri>): Pdf {
            val doc = PdfDocument()
            try {
                uris.forEachIndexed { i, uri ->
                    val bmp = context.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) }
                    val page = doc.startPage(PdfDocument.PageInfo.Builder(bmp.width, bmp.height, i + 1).create())
                    page.canvas.drawBitmap(bmp, 0f, 0f, null)
                    doc.finishPage(page)
                }
                val out = File(File(context.cacheDir, "scans").apply { mkdirs() }, "scan_${System.currentTimeMillis()}.pdf")
                out.outputStream().use { doc.writeTo(it) }
                return Pdf(Uri.fromFile(out))
            } finally {
                doc.close()
            }
        }
    }
}
