/*
 * Sends a backup string to, and fetches it from, the single endpoint in SyncConfig over blocking
 * HttpURLConnection calls. Both methods first refuse disabled sync or a non-https endpoint without
 * opening a connection. Every exception becomes a failed Result carrying its message, so callers
 * get a Result and never an exception.
 */
package ro.alrezo.portofeldigital.v30

import ro.alrezo.portofeldigital.data.SyncConfig
import java.net.HttpURLConnection
import java.net.URL

object CloudSyncManager {
    /**
     * downloaded is set only by a successful download and is null otherwise.
     */
    data class Result(val ok: Boolean, val message: String, val downloaded: String? = null)

    fun upload(config: SyncConfig, payload: String): Result {
        if (!config.enabled) return Result(false, "Sincronizarea este dezactivată")
        if (!config.endpoint.startsWith("https://")) return Result(false, "Endpoint-ul trebuie să folosească HTTPS")
        return runCatching {
            val url = URL(config.endpoint)
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "PUT"
                doOutput = true
                connectTimeout = 12000
                readTimeout = 12000
                setRequestProperty("Content-Type", "application/octet-stream")
                // A blank token, whether empty or whitespace, means no Authorization header is
                // sent.
                if (!config.token.isBlank()) setRequestProperty("Authorization", "Bearer ${config.token}")
            }
            conn.outputStream.use { it.write(payload.toByteArray()) }
            // Reading responseCode completes the exchange; any 2xx code, such as 204, counts as
            // success.
            val code = conn.responseCode
            conn.disconnect()
            if (code in 200..299) Result(true, "Backup sincronizat") else Result(false, "Server HTTP $code")
        }.getOrElse { Result(false, it.localizedMessage ?: "Eroare sincronizare") }
    }

    fun download(config: SyncConfig): Result {
        if (!config.enabled) return Result(false, "Sincronizarea este dezactivată")
        if (!config.endpoint.startsWith("https://")) return Result(false, "Endpoint-ul trebuie să folosească HTTPS")
        return runCatching {
            val conn = (URL(config.endpoint).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 12000
                readTimeout = 12000
                if (!config.token.isBlank()) setRequestProperty("Authorization", "Bearer ${config.token}")
            }
            val code = conn.responseCode
            // The body is read only for 2xx responses, so a null body means failure. An empty 200
            // response still succeeds with "".
            val body = if (code in 200..299) conn.inputStream.bufferedReader().use { it.readText() } else null
            conn.disconnect()
            if (body != null) Result(true, "Backup descărcat", body) else Result(false, "Server HTTP $code")
        }.getOrElse { Result(false, it.localizedMessage ?: "Eroare sincronizare") }
    }
}
