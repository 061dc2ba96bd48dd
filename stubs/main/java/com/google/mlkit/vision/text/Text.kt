package com.google.mlkit.vision.text
// Stands in for ML Kit's on-device text recognition, which cannot run on this host; it hands the image on to Debian's tesseract.

class Text(val text: String)
