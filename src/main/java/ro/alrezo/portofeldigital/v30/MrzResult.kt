/*
 * Holds fields read from a machine-readable zone, each defaulting to empty.
 */
package ro.alrezo.portofeldigital.v30

data class MrzResult(val documentNumber: String = "", val surname: String = "", val givenNames: String = "", val nationality: String = "", val birth: String = "", val expiry: String = "")
