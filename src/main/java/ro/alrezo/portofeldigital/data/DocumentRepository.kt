package ro.alrezo.portofeldigital.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import ro.alrezo.portofeldigital.security.CryptoManager
import java.io.File
import java.util.UUID

/**
 * Documents are stored as one encrypted JSON array, and every write rewrites the whole file.
 */
class DocumentRepository(private val context: Context) {
    private val file = File(context.filesDir, "wallet_documents.v11")
    private val legacy = File(context.filesDir, "wallet_documents.json")
    private val crypto = CryptoManager()

    init { migrateLegacyIfNeeded() }

    /**
     * A missing file, a failed decrypt or malformed JSON all yield an empty list, so readers
     * cannot tell corruption from no data; with strict set, the last two throw instead.
     */
    fun load(strict: Boolean = false): List<DocumentRecord> {
        if (!file.exists()) return emptyList()
        return runCatching {
            val json = crypto.decrypt(file.readText())
            val array = JSONArray(json)
            List(array.length()) { array.getJSONObject(it).toDocument() }
        }.getOrElse { if (strict) throw it else emptyList() }
    }

    fun saveAll(items: List<DocumentRecord>) {
        val array = JSONArray()
        items.forEach { array.put(it.toJson()) }
        file.writeText(crypto.encrypt(array.toString()))
    }

    /**
     * Replaces the record with the same id in place, keeping its position, or appends it at the
     * end; there is no locking between the load and the save. A store that cannot be read throws
     * and is left untouched, here and in delete.
     */
    fun upsert(record: DocumentRecord) {
        val docs = load(strict = true).toMutableList()
        val index = docs.indexOfFirst { it.id == record.id }
        if (index >= 0) docs[index] = record else docs += record
        saveAll(docs)
    }

    fun delete(id: String) = saveAll(load(strict = true).filterNot { it.id == id })

    /**
     * Returns the records unencrypted, indented by two spaces; an unreadable store exports as
     * "[]".
     */
    fun exportPlainJson(): String {
        val array = JSONArray()
        load().forEach { array.put(it.toJson()) }
        return array.toString(2)
    }

    /**
     * Invalid JSON throws before anything is written; a valid array replaces all stored documents
     * rather than merging.
     */
    fun importPlainJson(json: String) {
        val array = JSONArray(json)
        saveAll(List(array.length()) { array.getJSONObject(it).toDocument() })
    }

    // Encrypts the old plain-text store into the new file and renames the old one.
    private fun migrateLegacyIfNeeded() {
        // Runs only when the encrypted file is absent, so an existing store is never overwritten
        // by legacy data.
        if (file.exists() || !legacy.exists()) return
        // If encryption fails, the legacy file stays in place and migration is retried on the next
        // construction.
        runCatching { crypto.encrypt(legacy.readText()) }
            .onSuccess { encrypted -> file.writeText(encrypted); legacy.renameTo(File(context.filesDir, "wallet_documents.v1.migrated")) }
    }

    private fun DocumentRecord.toJson(): JSONObject = JSONObject().apply {
        put("id", id); put("type", type.name); put("title", title); put("holderName", holderName); put("cnp", cnp); put("documentNumber", documentNumber)
        put("vehiclePlate", vehiclePlate); put("vin", vin); put("vehicleMakeModel", vehicleMakeModel); put("insurer", insurer); put("validFrom", validFrom); put("expiryDate", expiryDate)
        put("notes", notes); put("imagePath", imagePath); put("backImagePath", backImagePath); put("pdfPath", pdfPath); put("rawOcr", rawOcr)
        put("customCategory", customCategory); put("reminderDays", reminderDays); put("personId", personId); put("vehicleId", vehicleId); put("favorite", favorite); put("createdAt", createdAt)
    }

    /**
     * Missing fields fall back to defaults: a fresh random id, OTHER for unknown type names,
     * reminders "30,14,7,1,0", and the current time for createdAt.
     */
    private fun JSONObject.toDocument(): DocumentRecord = DocumentRecord(
        id = optString("id", UUID.randomUUID().toString()),
        type = runCatching { DocumentType.valueOf(optString("type")) }.getOrDefault(DocumentType.OTHER),
        title = optString("title"),
        holderName = optString("holderName"),
        cnp = optString("cnp"),
        documentNumber = optString("documentNumber"),
        vehiclePlate = optString("vehiclePlate"),
        vin = optString("vin"),
        vehicleMakeModel = optString("vehicleMakeModel"),
        insurer = optString("insurer"),
        validFrom = optString("validFrom"),
        expiryDate = optString("expiryDate"),
        notes = optString("notes"),
        imagePath = optString("imagePath"),
        backImagePath = optString("backImagePath"),
        pdfPath = optString("pdfPath"),
        rawOcr = optString("rawOcr"),
        customCategory = optString("customCategory"),
        reminderDays = optString("reminderDays", "30,14,7,1,0"),
        personId = optString("personId"),
        vehicleId = optString("vehicleId"),
        favorite = optBoolean("favorite", false),
        createdAt = optLong("createdAt", System.currentTimeMillis())
    )
}
