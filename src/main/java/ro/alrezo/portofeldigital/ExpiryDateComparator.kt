/*
 * Orders document records by their expiry-date text, comparing a blank expiry as the string
 * "9999-12-31" so it sorts late.
 */
package ro.alrezo.portofeldigital

import ro.alrezo.portofeldigital.data.DocumentRecord

class ExpiryDateComparator : Comparator<DocumentRecord> {
    override fun compare(a: DocumentRecord, b: DocumentRecord): Int {
        val da = a.expiryDate.ifBlank { "9999-12-31" }
        val db = b.expiryDate.ifBlank { "9999-12-31" }
        return compareValues(da, db)
    }
}
