/*
 * Checks the app's background work under Robolectric: the daily expiry schedule, the reminder
 * worker, cloud sync and the home-screen widget. Each test writes documents and settings through
 * DocumentRepository and AdvancedRepository on the shared application context. It then runs the
 * worker itself through TestListenableWorkerBuilder, or starts MainActivity for the widget, and
 * reads back the posted notifications, the request a local HTTPS mock server got, the saved state
 * or the widget's views. New repository instances are created between steps, so the assertions
 * pass only if each instance sees what another saved.
 */
package ro.alrezo.portofeldigital.worker

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ro.alrezo.portofeldigital.MainActivity
import ro.alrezo.portofeldigital.R
import ro.alrezo.portofeldigital.data.AdvancedRepository
import ro.alrezo.portofeldigital.data.AdvancedState
import ro.alrezo.portofeldigital.data.DocumentRecord
import ro.alrezo.portofeldigital.data.DocumentRepository
import ro.alrezo.portofeldigital.data.DocumentType
import ro.alrezo.portofeldigital.data.ReminderHistory
import ro.alrezo.portofeldigital.data.SyncConfig
import ro.alrezo.portofeldigital.endpoint
import ro.alrezo.portofeldigital.httpsTestServer
import ro.alrezo.portofeldigital.security.BackupCrypto
import ro.alrezo.portofeldigital.v30.CloudCredentialStore
import ro.alrezo.portofeldigital.widget.ExpiryWidgetProvider
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class BackgroundTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A getter, read fresh on each access, so it shows only what was posted since the last
     * cancelAll.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    /**
     * Builds a new ExpiryWorker on every call and runs doWork directly on the test thread, so its
     * effects are in place once it returns.
     */
    private fun expiryRun() = TestListenableWorkerBuilder<ExpiryWorker>(app).build().doWork()

    @Test fun startSchedulesDailyExpiryCheck() {
        // The test enqueues nothing itself, so the single ENQUEUED entry must come from work
        // scheduled at app start.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("document-expiry-check").get()
        assertEquals(WorkInfo.State.ENQUEUED, work.single().state)
    }

    @Test fun expiryWorkerNotifiesOncePerOffsetAndHonoursSnoozeResolvedAndPermission() {
        val docs = DocumentRepository(app)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Expiry in 7 days matches the 7 in "30,7" and not the 30, so the first run should post
        // exactly one reminder.
        docs.upsert(DocumentRecord("d", DocumentType.RCA, "RCA Logan", expiryDate = LocalDate.now().plusDays(7).toString(), reminderDays = "30,7"))
        assertEquals(ListenableWorker.Result.success(), expiryRun())
        assertEquals("⏰ RCA Logan", shadowOf(notifications.single()).contentTitle)
        // Clears the tray so that the second run's result stands alone; the reminder history
        // stays.
        app.getSystemService(NotificationManager::class.java)!!.cancelAll()
        expiryRun()
        assertTrue(notifications.isEmpty())
        // Both runs together leave one NOTIFICAT entry, so the second run neither notified nor
        // logged again.
        assertEquals(listOf("NOTIFICAT"), AdvancedRepository(app).load().reminderHistory.map { it.action })
        for (action in listOf("SNOOZE", "REZOLVAT")) {
            docs.upsert(DocumentRecord("e$action", DocumentType.ITP, "ITP", expiryDate = LocalDate.now().plusDays(1).toString(), reminderDays = "1"))
            val repo = AdvancedRepository(app)
            // Puts a history entry with this action for the new document in front of the older
            // entries; although the document is due tomorrow with offset 1, the run must post
            // nothing.
            repo.save(repo.load().let { it.copy(reminderHistory = listOf(ReminderHistory("h", "e$action", System.currentTimeMillis(), action, "3 zile")) + it.reminderHistory) })
            expiryRun()
            assertTrue(action, notifications.isEmpty())
        }
        // A document due today with offset 0 would match, so an empty tray here comes from the
        // denied permission.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        docs.upsert(DocumentRecord("f", DocumentType.ITP, "ITP Dacia", expiryDate = LocalDate.now().toString(), reminderDays = "0"))
        expiryRun()
        assertTrue(notifications.isEmpty())
    }

    @Test fun cloudSyncWorkerUploadsOrQueuesForRetry() {
        val server = httpsTestServer()
        DocumentRepository(app).upsert(DocumentRecord("a", DocumentType.ITP, "ITP Logan"))
        CloudCredentialStore(app).savePassword("parola-cloud")
        // Sync is on with autoSync and a bearer token, and the queue already holds one UPLOAD
        // entry that a successful upload is expected to clear.
        AdvancedRepository(app).save(AdvancedState(sync = SyncConfig(true, server.endpoint(), "tok", autoSync = true), offlineQueue = listOf("UPLOAD:1")))
        server.enqueue(MockResponse().setResponseCode(200))
        // The builder is kept so that the second run gets a fresh worker over the state the first
        // run left.
        val worker = TestListenableWorkerBuilder<CloudSyncWorker>(app)
        assertEquals(ListenableWorker.Result.success(), worker.build().doWork())
        val sent = server.takeRequest()
        assertEquals("Bearer tok", sent.getHeader("Authorization"))
        // The body is the backup encrypted with the stored cloud password, so decrypting it with
        // that password must show the document's title.
        assertTrue(BackupCrypto.decrypt(sent.body.readUtf8(), "parola-cloud").contains("ITP Logan"))
        assertTrue(AdvancedRepository(app).load().offlineQueue.isEmpty())
        server.enqueue(MockResponse().setResponseCode(500))
        // A 500 answer turns into retry and leaves exactly one AUTO_UPLOAD entry queued.
        assertEquals(ListenableWorker.Result.retry(), worker.build().doWork())
        assertTrue(AdvancedRepository(app).load().offlineQueue.single().startsWith("AUTO_UPLOAD:"))
        server.shutdown()
    }

    @Test fun placedWidgetShowsNextDocumentsAfterReload() {
        // Places one widget of this provider; ids[0] is that widget.
        val ids = shadowOf(AppWidgetManager.getInstance(app)).createWidgets(ExpiryWidgetProvider::class.java, R.layout.widget_expiry, 1)
        val docs = DocumentRepository(app)
        docs.upsert(DocumentRecord("late", DocumentType.ITP, "ITP Logan", expiryDate = "2031-05-01"))
        docs.upsert(DocumentRecord("soon", DocumentType.RCA, "RCA Logan", expiryDate = "2030-01-10"))
        docs.upsert(DocumentRecord("hidden", DocumentType.OTHER, "Ascuns", expiryDate = "2029-01-01"))
        // "hidden" has the earliest date but is hidden, so the widget should show "soon" first and
        // then "late".
        AdvancedRepository(app).save(AdvancedState(hiddenDocumentIds = setOf("hidden")))
        // Nothing else in the test updates the widget, so starting MainActivity has to push the
        // saved documents to it.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val view = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(ids[0])
        // The earlier date (2030-01-10) comes first, shown as a type mark, the name, a bullet and
        // the date.
        assertEquals("🛡️ RCA Logan • 2030-01-10", view.findViewById<TextView>(R.id.widgetLine1)!!.text.toString())
        assertEquals("🔧 ITP Logan • 2031-05-01", view.findViewById<TextView>(R.id.widgetLine2)!!.text.toString())
    }
}
