/*
 * Rates one vehicle against four required document types, using the newest matching record of each
 * type. Each record counts as expired, expiring within 30 days, ok or missing, and these counts
 * become a score and label.
 */
package ro.alrezo.portofeldigital.v30

import ro.alrezo.portofeldigital.data.DocumentRecord
import ro.alrezo.portofeldigital.data.DocumentType
import ro.alrezo.portofeldigital.data.VehicleProfile
import java.time.LocalDate
import java.time.temporal.ChronoUnit

object ComplianceEngine {
    fun vehicle(v: VehicleProfile, docs: List<DocumentRecord>): ComplianceResult {
        val required = listOf(DocumentType.VEHICLE_REGISTRATION, DocumentType.RCA, DocumentType.ITP, DocumentType.ROAD_TAX)
        var ok = 0; var warning = 0; var expired = 0; var missing = 0
        for (t in required) {
            // Expiry strings compare as text, which orders ISO dates correctly. A blank expiry
            // counts as the latest, then fails to parse and counts as ok.
            val record = docs.filter { it.vehicleId == v.id && it.type == t }.maxByOrNull { it.expiryDate.ifBlank { "9999-12-31" } }
            if (record == null) { missing++; continue }
            val days = runCatching { ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(record.expiryDate)).toInt() }.getOrNull()
            when {
                days != null && days < 0 -> expired++
                days != null && days <= 30 -> warning++
                else -> ok++
            }
        }
        // Expired and missing documents add nothing. For example, 2 ok and 1 warning give
        // (200+60)/4 = 65, labelled "Necesită acțiune".
        val score = ((ok * 100) + (warning * 60)) / required.size
        val label = when { score == 100 -> "Complet"; score >= 75 -> "Atenție"; else -> "Necesită acțiune" }
        return ComplianceResult(score, ok, warning, expired, missing, label)
    }
}
