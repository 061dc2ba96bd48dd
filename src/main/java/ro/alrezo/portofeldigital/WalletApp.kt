package ro.alrezo.portofeldigital

import android.app.Application

import ro.alrezo.portofeldigital.worker.ReminderScheduler

class WalletApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Runs on every process start, so scheduling must tolerate repeated calls.
        ReminderScheduler.ensureScheduled(this)
    }
}
