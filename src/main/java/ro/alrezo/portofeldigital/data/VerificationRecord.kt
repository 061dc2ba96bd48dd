/*
 * Outcome of checking one document at checkedAt, with optional provider and reference strings.
 */
package ro.alrezo.portofeldigital.data

data class VerificationRecord(val documentId: String, val checkedAt: Long, val status: String, val provider: String = "", val reference: String = "")
