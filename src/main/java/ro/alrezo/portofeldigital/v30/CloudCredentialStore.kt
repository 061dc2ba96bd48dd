/*
 * Keeps one cloud password under key "p", encrypted with CryptoManager on save; any load or
 * decryption failure returns an empty string.
 */
package ro.alrezo.portofeldigital.v30

import android.content.Context
import ro.alrezo.portofeldigital.security.CryptoManager

class CloudCredentialStore(context: Context) {
    private val prefs = context.getSharedPreferences("cloud_credentials", Context.MODE_PRIVATE)
    private val crypto = CryptoManager()

    fun loadPassword(): String = runCatching { crypto.decrypt(prefs.getString("p", "") ?: "") }.getOrDefault("")
    fun savePassword(pass: String) = prefs.edit().putString("p", crypto.encrypt(pass)).apply()
}
