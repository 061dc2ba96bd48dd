package com.google.mlkit.vision.text
// Stands in for ML Kit's on-device text recognition, which cannot run on this host; it hands the image on to Debian's tesseract.

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import java.util.concurrent.Executors

class TextRecognizer internal constructor() {
    fun process(image: InputImage): Task<Text> = Tasks.call(executor) {
        try {
            val p = ProcessBuilder("tesseract", image.file.path, "stdout", "-l", "ron+eng").redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val out = p.inputStream.bufferedReader().readText()
            val code = p.waitFor()
            check(code == 0) { "tesseract a ieșit cu codul $code" }
            Text(out.trim())
        } finally {
            if (image.temp) image.file.delete()
        }
    }

    private companion object {
        val executor = Executors.newSingleThreadExecutor { Thread(it, "ocr").apply { isDaemon = true } }
    }
}
