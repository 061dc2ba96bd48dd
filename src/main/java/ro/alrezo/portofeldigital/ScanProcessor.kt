/*
 * Turns a document-scanner result into editor state. It copies the first two page images and the
 * PDF into private storage through the activity, runs OCR on every page, parses the joined text
 * for the chosen document type and looks up a matching person and vehicle. The activity is both
 * source and sink: its existing editorState supplies fallback values, and a run ends by setting
 * either editorState or scanError.
 */
package ro.alrezo.portofeldigital

import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult
import kotlinx.coroutines.CancellationException
import ro.alrezo.portofeldigital.data.DocumentType
import ro.alrezo.portofeldigital.ocr.OcrEngine
import ro.alrezo.portofeldigital.ocr.OcrParser

/**
 * Procesează rezultatul Document Scanner (paginile) + OCR.
 * Cheama (matchPerson / matchVehicle) din MainActivity si completeaza editorul.
 */
internal class ScanProcessor(
    private val result: GmsDocumentScanningResult,
    private val type: DocumentType,
    private val activity: MainActivity,
) {
    /**
     * Any failure below but cancellation ends the run with only scanError set; editorState keeps
     * its previous value.
     */
    suspend fun run() {
        try {
            val pages = result.pages ?: emptyList()
            // Only pages 0 and 1 are saved as files, as front and back; any further pages still go
            // through OCR below.
            val front = pages.getOrNull(0)?.imageUri?.let { activity.copyIntoPrivateStorage(it, "front", "jpg") }
            val back = pages.getOrNull(1)?.imageUri?.let { activity.copyIntoPrivateStorage(it, "back", "jpg") }
            val pdf = result.pdf?.uri?.let { activity.copyIntoPrivateStorage(it, "scan", "pdf") }

            // OCR pe fiecare pagina, concatenat pentru parser; paginile esuate sunt sarite
            val ocrText = pages.mapNotNull { page ->
                runCatching { OcrEngine.recognize(activity, page.imageUri) }.getOrElse { if (it is CancellationException) throw it else null }
            }.joinToString("\n\n--- VERSO ---\n\n")

            val parsed = OcrParser.parse(ocrText, type)
            // A match found here replaces any person or vehicle already linked in the editor,
            // while a null match keeps the current id.
            val matchedPerson = activity.matchPerson(parsed.holderName, parsed.cnp)
            val matchedVehicle = activity.matchVehicle(parsed.vehiclePlate, parsed.vin)

            // With no editor open, a fresh state for this type is the base, so blank parsed fields
            // keep that state's defaults and the title falls back to the type's label.
            val current = activity.editorState ?: EditorState(type = type)
            // Parsed text fields win only when non-blank, but the file paths and rawOcr are always
            // replaced, so a scan without a back page resets backImagePath to an empty string.
            activity.editorState = current.copy(
                title = parsed.title.ifBlank { current.title.ifBlank { type.label } },
                holderName = parsed.holderName.ifBlank { current.holderName },
                cnp = parsed.cnp.ifBlank { current.cnp },
                documentNumber = parsed.documentNumber.ifBlank { current.documentNumber },
                vehiclePlate = parsed.vehiclePlate.ifBlank { current.vehiclePlate },
                vin = parsed.vin.ifBlank { current.vin },
                vehicleMakeModel = parsed.vehicleMakeModel.ifBlank { current.vehicleMakeModel },
                insurer = parsed.insurer.ifBlank { current.insurer },
                validFrom = parsed.validFrom.ifBlank { current.validFrom },
                expiryDate = parsed.expiryDate.ifBlank { current.expiryDate },
                imagePath = front ?: "",
                backImagePath = back ?: "",
                pdfPath = pdf ?: "",
                rawOcr = ocrText,
                personId = matchedPerson?.id ?: current.personId,
                vehicleId = matchedVehicle?.id ?: current.vehicleId,
            )
        } catch (c: CancellationException) {
            throw c
        } catch (t: Throwable) {
            // Coroutine cancellation is rethrown above; any other failure is reported as an OCR
            // error.
            activity.scanError = "OCR nereușit: ${t.localizedMessage ?: "eroare"}"
        }
    }
}
