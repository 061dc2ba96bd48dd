/*
 * Holds ComplianceEngine's score, its label and per-status document counts.
 */
package ro.alrezo.portofeldigital.v30

data class ComplianceResult(val score: Int, val ok: Int, val warning: Int, val expired: Int, val missing: Int, val label: String)
