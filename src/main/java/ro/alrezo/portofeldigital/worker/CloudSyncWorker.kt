/*
 * Runs the periodic cloud backup. It reads the sync settings and loads the stored cloud password,
 * then encrypts a plain JSON export of the documents with that password and uploads the
 * ciphertext. A successful upload stamps lastSyncAt and empties the offline queue. A failed upload
 * appends a timestamped entry to the queue and asks WorkManager to retry.
 */
package ro.alrezo.portofeldigital.worker

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import ro.alrezo.portofeldigital.data.AdvancedRepository
import ro.alrezo.portofeldigital.data.AdvancedState
import ro.alrezo.portofeldigital.data.DocumentRepository
import ro.alrezo.portofeldigital.data.SyncConfig
import ro.alrezo.portofeldigital.security.BackupCrypto
import ro.alrezo.portofeldigital.v30.CloudCredentialStore
import ro.alrezo.portofeldigital.v30.CloudSyncManager

class CloudSyncWorker(appContext: Context, params: WorkerParameters) : Worker(appContext, params) {
    override fun doWork(): Result {
        val advancedRepo = AdvancedRepository(applicationContext)
        val state = advancedRepo.load()
        // When sync or auto sync is off, the worker returns success rather than failure, so
        // WorkManager does not schedule retries for a job that has nothing to do.
        if (!state.sync.enabled || !state.sync.autoSync) return Result.success()
        val pass = CloudCredentialStore(applicationContext).loadPassword()
        // A password shorter than six characters also ends the run as a success, and nothing is
        // exported or uploaded.
        if (pass.length < 6) { return Result.success() }
        // Upload an encrypted export of the documents.
        val docs = DocumentRepository(applicationContext)
        val payload = BackupCrypto.encrypt(docs.exportPlainJson(), pass)
        val r = CloudSyncManager.upload(state.sync, payload)
        return if (r.ok) {
            advancedRepo.save(state.copy(sync = state.sync.copy(lastSyncAt = System.currentTimeMillis()), offlineQueue = emptyList()))
            Result.success()
        } else {
            // Record the failed upload in the offline queue (last 50 entries) and let WorkManager retry.
            advancedRepo.save(state.copy(offlineQueue = (state.offlineQueue + "AUTO_UPLOAD:${System.currentTimeMillis()}").takeLast(50)))
            Result.retry()
        }
    }
}
