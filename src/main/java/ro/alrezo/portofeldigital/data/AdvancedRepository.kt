/*
 * Stores AdvancedState as one JSON object in a single file, passing the text through CryptoManager
 * on the way in and out. save writes every field under fixed keys and load reads the same keys
 * back with the opt getters, so a key renamed in one method must be renamed in the other. Missing
 * keys take defaults, while a missing file or any decryption or parse error yields a fresh
 * AdvancedState. log adds a history entry by loading, copying and saving the whole state.
 */
package ro.alrezo.portofeldigital.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import ro.alrezo.portofeldigital.security.CryptoManager
import java.io.File
import java.util.UUID

class AdvancedRepository(context: Context) {
    /**
     * Every method reads or rewrites this whole file; there is no partial update.
     */
    private val file = File(context.filesDir, "wallet_advanced.v30")
    private val crypto = CryptoManager()

    fun load(): AdvancedState {
        if (!file.exists()) return AdvancedState()
        // Any decryption or parsing failure falls back to the default state
        return runCatching {
            // The decrypted text must be a JSON object; a bare array or non-JSON text throws and
            // ends in the default state.
            val json = JSONObject(crypto.decrypt(file.readText()))
            AdvancedState(
                reminderHistory = json.optJSONArray("history").toHistory(),
                verifications = json.optJSONArray("verifications").toVerifications(),
                permissions = json.optJSONArray("permissions").toPermissions(),
                sync = json.optJSONObject("sync")?.let {
                    SyncConfig(
                        it.optBoolean("enabled"),
                        it.optString("endpoint"),
                        it.optString("token"),
                        it.optBoolean("autoSync"),
                        it.optBoolean("wifiOnly", true),
                        it.optLong("lastSyncAt")
                    )
                } ?: SyncConfig(),
                hiddenDocumentIds = json.optJSONArray("hidden").toStrings().toSet(),
                offlineQueue = json.optJSONArray("queue").toStrings(),
                shareDefaultMinutes = json.optInt("shareDefaultMinutes", 30),
                panicLockEnabled = json.optBoolean("panicLockEnabled", false)
            )
        }.getOrDefault(AdvancedState())
    }

    /**
     * Callers must pass the complete state: any list left empty here replaces what was stored.
     */
    fun save(state: AdvancedState) {
        val json = JSONObject()
            .put("history", JSONArray().apply { state.reminderHistory.forEach { put(JSONObject().put("id", it.id).put("documentId", it.documentId).put("at", it.at).put("action", it.action).put("note", it.note)) } })
            .put("verifications", JSONArray().apply { state.verifications.forEach { put(JSONObject().put("documentId", it.documentId).put("checkedAt", it.checkedAt).put("status", it.status).put("provider", it.provider).put("reference", it.reference)) } })
            .put("permissions", JSONArray().apply { state.permissions.forEach { put(JSONObject().put("personId", it.personId).put("canView", it.canView).put("canEdit", it.canEdit).put("canShare", it.canShare)) } })
            .put("sync", JSONObject().put("enabled", state.sync.enabled).put("endpoint", state.sync.endpoint).put("token", state.sync.token).put("autoSync", state.sync.autoSync).put("wifiOnly", state.sync.wifiOnly).put("lastSyncAt", state.sync.lastSyncAt))
            .put("hidden", JSONArray(state.hiddenDocumentIds.toList()))
            .put("queue", JSONArray(state.offlineQueue))
            .put("shareDefaultMinutes", state.shareDefaultMinutes)
            .put("panicLockEnabled", state.panicLockEnabled)
        file.writeText(crypto.encrypt(json.toString()))
    }

    /**
     * Reads and rewrites the whole file on each call; if load fell back to defaults, the saved
     * result holds only defaults plus this entry.
     */
    fun log(documentId: String, action: String, note: String = "") {
        val old = load()
        // Newest entry first, history capped at 500 entries
        save(old.copy(reminderHistory = (listOf(ReminderHistory(UUID.randomUUID().toString(), documentId, System.currentTimeMillis(), action, note)) + old.reminderHistory).take(500)))
    }

    private fun JSONArray?.toHistory(): List<ReminderHistory> = buildList {
        if (this@toHistory == null) return@buildList
        // getJSONObject throws on an element that is not an object, which aborts the whole load
        // rather than skipping that entry.
        for (i in 0 until length()) getJSONObject(i).let { add(ReminderHistory(it.optString("id"), it.optString("documentId"), it.optLong("at"), it.optString("action"), it.optString("note"))) }
    }
    private fun JSONArray?.toVerifications(): List<VerificationRecord> = buildList {
        if (this@toVerifications == null) return@buildList
        for (i in 0 until length()) getJSONObject(i).let { add(VerificationRecord(it.optString("documentId"), it.optLong("checkedAt"), it.optString("status"), it.optString("provider"), it.optString("reference"))) }
    }
    private fun JSONArray?.toPermissions(): List<FamilyPermission> = buildList {
        if (this@toPermissions == null) return@buildList
        // A permission without canView is treated as viewable, e.g. {"personId":"p"} loads as
        // canView=true, canEdit=false, canShare=false.
        for (i in 0 until length()) getJSONObject(i).let { add(FamilyPermission(it.optString("personId"), it.optBoolean("canView", true), it.optBoolean("canEdit"), it.optBoolean("canShare"))) }
    }
    /**
     * Used for both hidden and queue; hidden then goes through toSet, so duplicate ids collapse,
     * while queue keeps its order and duplicates.
     */
    private fun JSONArray?.toStrings(): List<String> = buildList { if (this@toStrings == null) return@buildList; for (i in 0 until length()) add(optString(i)) }
}
