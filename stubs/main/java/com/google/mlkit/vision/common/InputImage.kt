package com.google.mlkit.vision.common
// Stands in for ML Kit's on-device text recognition, which cannot run on this host; it hands the image on to Debian's tesseract.

import android.content.Context
import android.net.Uri
import java.io.File

class InputImage private constructor(internal val file: File, internal val temp: Boolean) {
    companion object {
        // A content:// uri is copied to a temp file in cacheDir; a file:// uri is read in place.
        @JvmStatic fun fromFilePath(context: Context, uri: Uri): InputImage {
            if (uri.scheme == "file") return InputImage(File(uri.path!!), false)
            val f = File.createTempFile("ocr_", ".img", context.cacheDir)
            context.contentResolver.openInputStream(uri)!!.use { input -> f.outputStream().use { input.copyTo(it) } }
            return InputImage(f, true)
        }
    }
}
