/*
 * Groups records sharing type, document number, plate and holder, ignoring case and outer spaces
 * (all plate spaces), keeping only groups of two or more with a non-blank number.
 */
package ro.alrezo.portofeldigital.v30

import ro.alrezo.portofeldigital.data.DocumentRecord

object DuplicateDetector {
    fun groups(docs: List<DocumentRecord>): List<List<DocumentRecord>> {
        return docs.groupBy { d ->
            listOf(
                d.type.name,
                d.documentNumber.trim().uppercase(),
                d.vehiclePlate.replace(" ", "").uppercase(),
                d.holderName.trim().uppercase()
            ).joinToString("|")
        }.values.filter { it.size > 1 && it.first().documentNumber.isNotBlank() }
    }
}
