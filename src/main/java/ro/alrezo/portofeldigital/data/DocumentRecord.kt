/*
 * Holds one stored document as an immutable value whose optional text fields default to empty
 * strings, not null.
 */
package ro.alrezo.portofeldigital.data

/**
 * The reminder day counts are kept as one comma-separated string that callers must split, and
 * createdAt is set only when built without one, so copy() keeps the first timestamp.
 */
data class DocumentRecord(
    val id: String,
    val type: DocumentType,
    val title: String,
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
    val createdAt: Long = System.currentTimeMillis()
)
