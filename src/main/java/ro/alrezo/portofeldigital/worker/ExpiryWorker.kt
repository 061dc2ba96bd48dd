/*
 * Checks each stored document once per run and posts an expiry alert when the days left match one
 * of the document's chosen reminder offsets. The reminder history in AdvancedRepository can hold a
 * document back (resolved or snoozed). The SharedPreferences flags make sure each document, expiry
 * date and offset alerts only once. Every alert sent is logged back to AdvancedRepository as
 * NOTIFICAT.
 */
package ro.alrezo.portofeldigital.worker

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import ro.alrezo.portofeldigital.MainActivity
import ro.alrezo.portofeldigital.R
import ro.alrezo.portofeldigital.data.AdvancedRepository
import ro.alrezo.portofeldigital.data.DocumentRepository

class ExpiryWorker(appContext: Context, params: WorkerParameters) : Worker(appContext, params) {
    override fun doWork(): Result {
        createChannel()
        val prefs = applicationContext.getSharedPreferences("reminder_flags", Context.MODE_PRIVATE)
        val today = LocalDate.now()
        val advancedRepo = AdvancedRepository(applicationContext)
        val advanced = advancedRepo.load()

        // Only the first reminderHistory entry for a document counts. REZOLVAT mutes the document
        // forever, SNOOZE mutes it for some days, and any other action or no entry lets it
        // through.
        DocumentRepository(applicationContext).load().forEach { record ->
            val snoozedUntil = advanced.reminderHistory.firstOrNull { it.documentId == record.id }
                .let { history ->
                    when (history?.action) {
                        "REZOLVAT" -> Long.MAX_VALUE
                        "SNOOZE" -> history.at + (history.note.substringBefore(" ").toLongOrNull() ?: 7L) * 24L * 60L * 60L * 1000L
                        else -> 0L
                    }
                }
            if (System.currentTimeMillis() < snoozedUntil) return@forEach
            // A record whose expiryDate is not an ISO date (yyyy-MM-dd) is skipped silently
            // instead of failing the whole run.
            val expiry = runCatching { LocalDate.parse(record.expiryDate) }.getOrNull() ?: return@forEach
            // This counts from today's local date, so an expiry tomorrow gives 1. A past expiry
            // gives a negative number, which matches only if reminderDays lists it.
            val daysUntil = ChronoUnit.DAYS.between(today, expiry).toInt()
            // A value such as "30, 7,x,7" becomes [30, 7]: spaces are trimmed, non-numbers are
            // dropped and repeats are removed.
            val selectedDays = record.reminderDays.split(",").mapNotNull { it.trim().toIntOrNull() }.distinct()
            if (daysUntil in selectedDays) {
                // Because the key contains the expiry date, a document renewed with a new date
                // gets fresh reminders at the same offsets.
                val key = "${record.id}_${expiry}_$daysUntil"
                if (!prefs.getBoolean(key, false)) {
                    notify(record.title, daysUntil)
                    prefs.edit().putBoolean(key, true).apply()
                    advancedRepo.log(record.id, "NOTIFICAT", "$daysUntil zile")
                }
            }
        }
        return Result.success()
    }

    private fun notify(title: String, days: Int) {
        // On Android 13 and later, the method returns without posting anything if the notification
        // permission has not been granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) return
        val text = when (days) {
            0 -> "Expiră astăzi. Verifică documentul."
            1 -> "Expiră mâine."
            else -> "Expiră în $days zile."
        }
        val open = Intent(applicationContext, MainActivity::class.java)
        // Every alert uses request code 0 and FLAG_UPDATE_CURRENT, so all alerts share one
        // PendingIntent that simply opens MainActivity.
        val pi = PendingIntent.getActivity(applicationContext, 0, open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val n = NotificationCompat.Builder(applicationContext, CHANNEL)
            .setSmallIcon(R.drawable.ic_wallet)
            .setContentTitle("⏰ $title")
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText("$text Deschide Portofel Digital pentru detalii și documentul scanat."))
            .setContentIntent(pi)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .build()
        // The notification id is derived from the title plus the day count. A second alert with
        // the same title and offset replaces the earlier one instead of adding another.
        NotificationManagerCompat.from(applicationContext).notify((title + days).hashCode(), n)
    }

    private fun createChannel() {
        val m = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel that already exists is allowed, so calling this at the start of every
        // run leaves an existing channel in place.
        val channel = NotificationChannel(CHANNEL, "Expirări documente", NotificationManager.IMPORTANCE_HIGH)
        channel.description = "Alerte configurabile pentru expirarea documentelor"
        m.createNotificationChannel(channel)
    }

    companion object { const val CHANNEL = "document_expiry" }
}
