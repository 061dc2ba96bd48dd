package com.google.mlkit.vision.text
// Stands in for ML Kit's on-device text recognition, which cannot run on this host; it hands the image on to Debian's tesseract.

import com.google.mlkit.vision.text.latin.TextRecognizerOptions

object TextRecognition {
    @JvmStatic fun getClient(options: TextRecognizerOptions): TextRecognizer = TextRecognizer()
}
