/*
 * Sync settings whose defaults leave syncing off, endpoint and token empty, Wi‑Fi-only on, and no
 * sync yet.
 */
package ro.alrezo.portofeldigital.data

data class SyncConfig(val enabled: Boolean = false, val endpoint: String = "", val token: String = "", val autoSync: Boolean = false, val wifiOnly: Boolean = true, val lastSyncAt: Long = 0L)
