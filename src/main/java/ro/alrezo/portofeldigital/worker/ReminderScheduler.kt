/*
 * Registers the daily expiry check as one named periodic ExpiryWorker job. The first run comes
 * about a minute after scheduling, and later runs come every 24 hours. With the UPDATE policy,
 * calling this again never adds a second job.
 */
package ro.alrezo.portofeldigital.worker

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object ReminderScheduler {
    fun ensureScheduled(context: Context) {
        val request = PeriodicWorkRequestBuilder<ExpiryWorker>(24, TimeUnit.HOURS)
            .setInitialDelay(1, TimeUnit.MINUTES)
            .build()
        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork("document-expiry-check", ExistingPeriodicWorkPolicy.UPDATE, request)
    }
}
