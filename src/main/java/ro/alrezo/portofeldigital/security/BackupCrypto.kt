package ro.alrezo.portofeldigital.security

import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * Password-based backups: a PBKDF2 key with a random salt, AES-GCM, and one Base64 text holding
 * salt, IV and ciphertext. A wrong password fails the GCM tag check and throws.
 */
object BackupCrypto {
    private const val SALT = 16
    private const val IV = 12

    fun encrypt(text: String, password: String): String {
        val salt = ByteArray(SALT).also { SecureRandom().nextBytes(it) }
        val iv = ByteArray(IV).also { SecureRandom().nextBytes(it) }
        return Base64.getEncoder().encodeToString(salt + iv + cipher(Cipher.ENCRYPT_MODE, password, salt, iv).doFinal(text.toByteArray(Charsets.UTF_8)))
    }

    fun decrypt(data: String, password: String): String {
        val bytes = Base64.getDecoder().decode(data.trim())
        val cipher = cipher(Cipher.DECRYPT_MODE, password, bytes.copyOfRange(0, SALT), bytes.copyOfRange(SALT, SALT + IV))
        return String(cipher.doFinal(bytes, SALT + IV, bytes.size - SALT - IV), Charsets.UTF_8)
    }

    private fun cipher(mode: Int, password: String, salt: ByteArray, iv: ByteArray): Cipher {
        val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(PBEKeySpec(password.toCharArray(), salt, 120_000, 256)).encoded
        return Cipher.getInstance("AES/GCM/NoPadding").apply { init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv)) }
    }
}
