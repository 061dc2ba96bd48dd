package ro.alrezo.portofeldigital.data

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import ro.alrezo.portofeldigital.security.CryptoManager

class ProfileRepository(context: Context) {
    private val file = File(context.filesDir, "wallet_profiles.v12")
    private val crypto = CryptoManager()

    /**
     * Records without an "id" throw and fail the whole load; missing createdAt becomes the load
     * time, so it changes on every read.
     */
    fun loadPeople(): List<PersonProfile> = root().optJSONArray("people")?.let { array -> (0 until array.length()).map { i -> array.getJSONObject(i).let { PersonProfile(it.getString("id"), it.optString("name"), it.optString("cnp"), it.optString("relationship", "Eu"), it.optString("photoPath"), it.optLong("createdAt", System.currentTimeMillis())) } } } ?: emptyList()
    fun loadVehicles(): List<VehicleProfile> = root().optJSONArray("vehicles")?.let { array -> (0 until array.length()).map { i -> array.getJSONObject(i).let { VehicleProfile(it.getString("id"), it.optString("plate"), it.optString("vin"), it.optString("makeModel"), it.optString("ownerPersonId"), it.optString("photoPath"), it.optLong("createdAt", System.currentTimeMillis())) } } } ?: emptyList()

    /**
     * Replaces the whole store, so callers must pass every person and vehicle, not just changed
     * ones.
     */
    fun save(people: List<PersonProfile>, vehicles: List<VehicleProfile>) {
        val root = JSONObject()
        val pa = JSONArray(); people.forEach { pa.put(JSONObject().put("id", it.id).put("name", it.name).put("cnp", it.cnp).put("relationship", it.relationship).put("photoPath", it.photoPath).put("createdAt", it.createdAt)) }
        val va = JSONArray(); vehicles.forEach { va.put(JSONObject().put("id", it.id).put("plate", it.plate).put("vin", it.vin).put("makeModel", it.makeModel).put("ownerPersonId", it.ownerPersonId).put("photoPath", it.photoPath).put("createdAt", it.createdAt)) }
        root.put("people", pa).put("vehicles", va)
        // An existing store that cannot be read throws here rather than being replaced by lists
        // that were loaded empty from it.
        root(strict = true)
        // The file holds only ciphertext; a write that cannot later be decrypted reads back as
        // empty lists.
        file.writeText(crypto.encrypt(root.toString()))
    }

    // A missing or unreadable store yields empty people and vehicle lists; with strict set, an
    // unreadable one throws instead.
    private fun root(strict: Boolean = false): JSONObject {
        // A first run with no file yields the same empty shape as a corrupt one.
        if (!file.exists()) return JSONObject().put("people", JSONArray()).put("vehicles", JSONArray())
        // Without strict, any decrypt or parse failure is swallowed here, so a bad key silently
        // looks like an empty wallet.
        return runCatching { JSONObject(crypto.decrypt(file.readText())) }.getOrElse { if (strict) throw it else JSONObject().put("people", JSONArray()).put("vehicles", JSONArray()) }
    }
}
