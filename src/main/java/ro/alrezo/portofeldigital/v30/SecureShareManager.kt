package ro.alrezo.portofeldigital.v30

import android.content.Context
import org.json.JSONObject
import ro.alrezo.portofeldigital.security.BackupCrypto
import java.io.File
import java.security.SecureRandom

object SecureShareManager {
    data class SharePackage(val file: File, val code: String)
    // Uppercase letters and digits without the look-alikes 0/O and 1/I/L.
    private const val ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789"
    private val random = SecureRandom()

    /** The payload and its expiry are encrypted with the code, which the recipient needs to open the file. */
    fun create(context: Context, payload: String, minutes: Int): SharePackage {
        val code = String(CharArray(8) { ALPHABET[random.nextInt(ALPHABET.length)] })
        val json = JSONObject().put("payload", payload).put("expiresAt", System.currentTimeMillis() + minutes * 60_000L).toString()
        val file = File(File(context.cacheDir, "share").apply { mkdirs() }, "share_${System.currentTimeMillis()}.pdw")
        file.writeText(BackupCrypto.encrypt(json, code))
        return SharePackage(file, code)
    }
}
