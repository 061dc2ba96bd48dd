package com.google.mlkit.vision.documentscanner
// Stands in for the ML Kit document scanner (a device): the user picks up to pageLimit images (the gallery import), returned as the pages.

class GmsDocumentScannerOptions private constructor(internal val pageLimit: Int, internal val pdf: Boolean) {
    // Gallery import and scanner mode are taken but not used: picking images is all this stand-in does.
    class Builder {
        private var pageLimit = Int.MAX_VALUE
        private var formats = setOf(RESULT_FORMAT_JPEG)
        fun setGalleryImportAllowed(allowed: Boolean) = this
        fun setPageLimit(limit: Int) = apply { pageLimit = limit }
        fun setResultFormats(format: Int, vararg more: Int) = apply { formats = setOf(format) + more.toSet() }
        fun setScannerMode(mode: Int) = this
        fun build() = GmsDocumentScannerOptions(pageLimit, RESULT_FORMAT_PDF in formats)
    }

    companion object {
        const val RESULT_FORMAT_JPEG = 101
        const val RESULT_FORMAT_PDF = 102
        const val SCANNER_MODE_FULL = 1
    }
}
