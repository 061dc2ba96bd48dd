/*
 * Immutable record of one reminder action on a document, with an optional note.
 */
package ro.alrezo.portofeldigital.data

data class ReminderHistory(val id: String, val documentId: String, val at: Long, val action: String, val note: String = "")
