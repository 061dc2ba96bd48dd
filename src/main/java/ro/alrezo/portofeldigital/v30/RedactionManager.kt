/*
 * Makes altered JPEG copies of a stored image: watermarked, centre-blacked-out, or signed. Each
 * method decodes the file and returns null if decoding fails. It then draws on a mutable ARGB copy
 * and writes that copy to a new time-stamped cache file.
 */
package ro.alrezo.portofeldigital.v30

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import java.io.File

object RedactionManager {
    fun watermarkCopy(context: Context, path: String, text: String = "COPIE"): File? {
        val source = BitmapFactory.decodeFile(path) ?: return null
        val out = source.copy(Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(out)
        // Text size is one eighth of the width but at least 32, so a 1000-pixel-wide image gets
        // 125.
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(110, 150, 0, 0); textSize = (out.width / 8f).coerceAtLeast(32f); typeface = Typeface.DEFAULT_BOLD }
        // The rotation pivots on the image centre, and restore undoes it after the text is drawn.
        canvas.save(); canvas.rotate(-28f, out.width / 2f, out.height / 2f); canvas.drawText(text, out.width * .18f, out.height * .58f, p); canvas.restore()
        val file = File(context.cacheDir, "watermark_${System.currentTimeMillis()}.jpg")
        file.outputStream().use { out.compress(Bitmap.CompressFormat.JPEG, 92, it) }
        return file
    }

    fun redactCenter(context: Context, path: String): File? {
        val source = BitmapFactory.decodeFile(path) ?: return null
        val out = source.copy(Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(out)
        val p = Paint().apply { color = Color.BLACK }
        // Covers 18% to 82% of the width and 42% to 58% of the height, with 18-pixel rounded
        // corners.
        canvas.drawRoundRect(out.width * .18f, out.height * .42f, out.width * .82f, out.height * .58f, 18f, 18f, p)
        val file = File(context.cacheDir, "redacted_${System.currentTimeMillis()}.jpg")
        file.outputStream().use { out.compress(Bitmap.CompressFormat.JPEG, 92, it) }
        return file
    }

    fun signatureCopy(context: Context, path: String, signaturePath: String): File? {
        val source = BitmapFactory.decodeFile(path) ?: return null
        val sig = BitmapFactory.decodeFile(signaturePath) ?: return null
        val out = source.copy(Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(out)
        // The signature is scaled to 34% of the image width with its aspect ratio kept: a
        // 1200-wide image and a 400x100 signature give 408x102, inset 24 pixels from the
        // bottom-right corner.
        val targetWidth = out.width * .34f
        val ratio = targetWidth / sig.width.toFloat()
        val targetHeight = sig.height * ratio
        val dst = RectF(out.width - targetWidth - 24f, out.height - targetHeight - 24f, out.width - 24f, out.height - 24f)
        canvas.drawBitmap(sig, null, dst, Paint(Paint.ANTI_ALIAS_FLAG))
        val file = File(context.cacheDir, "signed_${System.currentTimeMillis()}.jpg")
        file.outputStream().use { out.compress(Bitmap.CompressFormat.JPEG, 94, it) }
        return file
    }
}
