package ro.alrezo.portofeldigital

import android.app.Application
import androidx.work.Configuration

import ro.alrezo.portofeldigital.worker.ReminderScheduler

class WalletApp : Application(), Configuration.Provider {
    // No manifest merger brings androidx.startup's initializer, so WorkManager is set up on demand.
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        // Runs on every process start, so scheduling must tolerate repeated calls.
        ReminderScheduler.ensureScheduled(this)
    }
}
