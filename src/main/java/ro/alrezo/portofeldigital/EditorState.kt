/*
 * Holds every field of the document editor form as one immutable state, with empty-string defaults
 * and a preset reminder list. The companion rebuilds that state from a saved DocumentRecord so an
 * existing document opens with its stored values.
 */
package ro.alrezo.portofeldigital

import ro.alrezo.portofeldigital.data.DocumentRecord
import ro.alrezo.portofeldigital.data.DocumentType

/** Starea formularului din Editor. */
data class EditorState(
    val id: String = "",
    val type: DocumentType = DocumentType.ID_CARD,
    val title: String = "",
    val holderName: String = "",
    val cnp: String = "",
    val documentNumber: String = "",
    val vehiclePlate: String = "",
    val vin: String = "",
    val vehicleMakeModel: String = "",
    val insurer: String = "",
    val validFrom: String = "",
    val expiryDate: String = "",
    val notes: String = "",
    val imagePath: String = "",
    val backImagePath: String = "",
    val pdfPath: String = "",
    val rawOcr: String = "",
    val customCategory: String = "",
    val reminderDays: String = "30,14,7,1,0",
    val personId: String = "",
    val vehicleId: String = "",
    val favorite: Boolean = false,
) {
    companion object {
        /**
         * Arguments are passed by position in constructor order. Most fields are Strings, so
         * reordering or adding a property in either class still compiles but shifts values into
         * the wrong fields.
         */
        fun from(d: DocumentRecord) = EditorState(
            d.id, d.type, d.title, d.holderName, d.cnp,
            d.documentNumber, d.vehiclePlate, d.vin, d.vehicleMakeModel,
            d.insurer, d.validFrom, d.expiryDate, d.notes, d.imagePath,
            d.backImagePath, d.pdfPath, d.rawOcr, d.customCategory, d.reminderDays,
            d.personId, d.vehicleId, d.favorite,
        )
    }
}
