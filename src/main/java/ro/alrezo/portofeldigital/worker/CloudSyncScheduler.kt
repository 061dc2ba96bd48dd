/*
 * Turns the cloud sync setting into WorkManager state. When sync is disabled, the named job is
 * cancelled. When it is enabled, a CloudSyncWorker is registered under that name to run every six
 * hours, on unmetered networks by default or on any connected network.
 */
package ro.alrezo.portofeldigital.worker

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object CloudSyncScheduler {
    private const val NAME = "wallet_cloud_sync"
    fun update(context: Context, enabled: Boolean, wifiOnly: Boolean = true) {
        val wm = WorkManager.getInstance(context)
        if (!enabled) { wm.cancelUniqueWork(NAME); return }
        val network = if (wifiOnly) NetworkType.UNMETERED else NetworkType.CONNECTED
        val req = PeriodicWorkRequestBuilder<CloudSyncWorker>(6, TimeUnit.HOURS)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(network).build())
            .build()
        // The UPDATE policy keeps a single job under NAME and applies the new network constraint
        // to it, so repeated calls never stack duplicate uploads.
        wm.enqueueUniquePeriodicWork(NAME, ExistingPeriodicWorkPolicy.UPDATE, req)
    }
}
