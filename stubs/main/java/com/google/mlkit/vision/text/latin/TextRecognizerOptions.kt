package com.google.mlkit.vision.text.latin
// Stands in for ML Kit's on-device text recognition, which cannot run on this host; it hands the image on to Debian's tesseract.

class TextRecognizerOptions private constructor() {
    companion object {
        @JvmField val DEFAULT_OPTIONS = TextRecognizerOptions()
    }
}
