/*
 * Stores two independent salted PIN hashes, one for the app and one for the vault, plus a
 * biometric flag in a private SharedPreferences file. Setting a PIN writes a fresh random 16-byte
 * salt, Base64-encoded, beside the hash of the PIN. Verifying reads that salt back, hashes the
 * candidate the same way and compares the two results. Both PINs go through the shared private
 * hash, so changing its algorithm or round count makes every stored PIN fail to verify.
 */
package ro.alrezo.portofeldigital.security

import android.content.Context
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

class SecurityManager(context: Context) {
    private val prefs = context.getSharedPreferences("wallet_security", Context.MODE_PRIVATE)

    val hasPin: Boolean get() = prefs.contains("pin_hash")
    var biometricEnabled: Boolean
        get() = prefs.getBoolean("biometric", true)
        set(value) = prefs.edit().putBoolean("biometric", value).apply()

    fun setPin(pin: String) {
        val salt = ByteArray(16)
        SecureRandom().nextBytes(salt)
        prefs.edit()
            .putString("pin_salt", Base64.getEncoder().encodeToString(salt))
            .putString("pin_hash", hash(pin, salt))
            .apply()
    }

    fun verifyPin(pin: String): Boolean {
        // If the stored salt is not valid Base64, decoding throws and verification returns false.
        val salt = runCatching { Base64.getDecoder().decode(prefs.getString("pin_salt", "")) }.getOrNull() ?: return false
        val expected = prefs.getString("pin_hash", "") ?: ""
        val actual = hash(pin, salt)
        // isEqual does not stop at the first differing byte.
        return MessageDigest.isEqual(actual.toByteArray(), expected.toByteArray())
    }

    fun clearPin() {
        prefs.edit().remove("pin_salt").remove("pin_hash").apply()
    }

    val hasVaultPin: Boolean get() = prefs.contains("vault_pin_hash")

    fun setVaultPin(pin: String) {
        val salt = ByteArray(16)
        SecureRandom().nextBytes(salt)
        prefs.edit()
            .putString("vault_pin_salt", Base64.getEncoder().encodeToString(salt))
            .putString("vault_pin_hash", hash(pin, salt))
            .apply()
    }

    fun verifyVaultPin(pin: String): Boolean {
        val salt = runCatching { Base64.getDecoder().decode(prefs.getString("vault_pin_salt", "")) }.getOrNull() ?: return false
        val expected = prefs.getString("vault_pin_hash", "") ?: ""
        return MessageDigest.isEqual(hash(pin, salt).toByteArray(), expected.toByteArray())
    }

    fun clearVaultPin() {
        prefs.edit().remove("vault_pin_salt").remove("vault_pin_hash").apply()
    }

    /**
     * The salt is placed before the PIN bytes, then SHA-256 runs 120,000 times, each round hashing
     * the previous 32-byte digest, and the result is returned as Base64.
     */
    private fun hash(pin: String, salt: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256")
        var data = salt + pin.toByteArray()
        repeat(120_000) { data = digest.digest(data) }
        return Base64.getEncoder().encodeToString(data)
    }
}
