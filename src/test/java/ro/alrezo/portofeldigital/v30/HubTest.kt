package ro.alrezo.portofeldigital.v30

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import okhttp3.mockwebserver.MockResponse
import org.apache.pdfbox.Loader
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import ro.alrezo.portofeldigital.MainActivity
import ro.alrezo.portofeldigital.data.*
import ro.alrezo.portofeldigital.endpoint
import ro.alrezo.portofeldigital.httpsTestServer
import ro.alrezo.portofeldigital.security.BackupCrypto
import ro.alrezo.portofeldigital.security.SecurityManager
import java.io.File
import java.time.LocalDate

private val app get() = ApplicationProvider.getApplicationContext<Application>()
internal fun ComposeTestRule.type(label: String, text: String) = onNodeWithText(label).performTextReplacement(text)
// Scrolls the node into view where it sits in a scrolling container.
internal fun ComposeTestRule.click(text: String) = onNodeWithText(text).also { runCatching { it.performScrollTo() } }.performClick()
// FileProvider keeps the roots of the first test's data folder in a static cache.
internal fun resetFileProvider() = ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
internal fun ComposeTestRule.waitText(text: String) = waitUntil(15_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
// The file the last started chooser shares.
internal fun sharedBytes(): ByteArray = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    .getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.let { app.contentResolver.openInputStream(it)!!.use { s -> s.readBytes() } }

@RunWith(RobolectricTestRunner::class)
class HubTest {
    @get:Rule val rule = createEmptyComposeRule()
    @Before fun setUp() = resetFileProvider()
    private val adv get() = AdvancedRepository(app).load()
    private fun doc(id: String, title: String, image: String = "", ocr: String = "") = DocumentRecord(id, DocumentType.ID_CARD, title, imagePath = image, rawOcr = ocr)
    private fun hub(tab: Int, vararg docs: DocumentRecord) = docs.forEach(DocumentRepository(app)::upsert)
        .let { ActivityScenario.launch<AdvancedHubActivity>(Intent(app, AdvancedHubActivity::class.java).putExtra("initial_tab", tab)) }

    @Test fun shareWritesPackageThatOpensWithShownCode() {
        hub(0, doc("a", "CI Ana", ocr = "TEXT OCR"))
        rule.click("Partajează")
        val code = rule.onNodeWithText("Cod:", true).fetchSemanticsNode().config[SemanticsProperties.Text][0].text.substringAfter("Cod: ").take(8)
        val json = JSONObject(BackupCrypto.decrypt(String(sharedBytes()), code))
        assertEquals("CI Ana", JSONObject(json.getString("payload")).getString("title"))
        assertFalse(json.toString().contains("TEXT OCR"))
        assertTrue(json.getLong("expiresAt") > System.currentTimeMillis() + 29 * 60_000)
    }

    @Test fun markVerifiedTwiceKeepsOneRecordPerDocument() {
        hub(0, doc("a", "CI Ana"), doc("b", "CI Dan"))
        repeat(2) { rule.onAllNodesWithText("Verificat")[0].performClick() }
        rule.onAllNodesWithText("Verificat")[1].performClick()
        assertEquals(listOf("b", "a"), adv.verifications.map { it.documentId })
    }

    @Test fun analyzeReportsMrzFromOcrAndQrFromImage() {
        val m = QRCodeWriter().encode("RO-TEST-42", BarcodeFormat.QR_CODE, 200, 200)
        val png = File(app.filesDir, "qr.png").apply { outputStream().use { Bitmap.createBitmap(IntArray(40_000) { if (m[it % 200, it / 200]) Color.BLACK else Color.WHITE }, 200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }
        hub(0, doc("a", "Pașaport", png.path, "PASAPORT\nP<ROUPOPESCU<<ANA<MARIA<<<<<<<<<<<<<<<<<<<<<\nX123456780ROU9001015F3001012<<<<<<<<<<<<<<02"))
        rule.click("Analizează")
        rule.waitText("MRZ X12345678 POPESCU. Coduri: RO-TEST-42")
    }

    @Test fun vaultPinGuardsHidingDocumentsFromMainList() {
        SecurityManager(app).setPin("1234")
        fun toggleInVault(first: Boolean) = hub(1, doc("a", "CI Ana"), doc("b", "RCA Logan")).use {
            if (first) {
                rule.type("PIN seif", "4321"); rule.click("Setează PIN seif")
                rule.type("PIN seif pentru deblocare", "1111"); rule.click("Deblochează seiful")
                rule.onNodeWithText("PIN seif greșit").assertExists(); rule.onNodeWithText("CI Ana").assertDoesNotExist()
            }
            rule.type("PIN seif pentru deblocare", "4321"); rule.click("Deblochează seiful")
            rule.onAllNodes(isToggleable())[0].performClick()
        }
        fun mainShowsAna() = ActivityScenario.launch(MainActivity::class.java).use {
            rule.type("PIN", "1234"); rule.click("Deblochează"); rule.onNodeWithText("RCA Logan").assertExists()
            rule.onAllNodesWithText("CI Ana").fetchSemanticsNodes().isNotEmpty()
        }
        toggleInVault(true); assertFalse(mainShowsAna())
        toggleInVault(false); assertTrue(mainShowsAna())
    }

    @Test fun complianceScorePerVehicleAndDuplicateGroupsAreShown() {
        ProfileRepository(app).save(emptyList(), listOf(VehicleProfile("v", "B12ABC")))
        fun auto(id: String, type: DocumentType, days: Long) = DocumentRecord(id, type, "$type", vehicleId = "v", documentNumber = "N1", expiryDate = LocalDate.now().plusDays(days).toString())
        hub(3, auto("r", DocumentType.RCA, 200), auto("i", DocumentType.ITP, 10), auto("t", DocumentType.ROAD_TAX, -1), auto("r2", DocumentType.RCA, 100))
        rule.onNodeWithText("Scor: 40% • Necesită acțiune").assertExists()
        rule.onNodeWithText("OK 1 • Atenție 1 • Expirate 1 • Lipsă 1").assertExists()
        rule.onNodeWithText("RCA • RCA").assertExists()
    }

    @Test fun dossierPdfHasOnePagePerEightDocuments() {
        hub(3, *Array(9) { doc("d$it", "Document $it") })
        rule.click("Exportă dosar PDF")
        assertEquals(2, Loader.loadPDF(sharedBytes()).use { it.numberOfPages })
    }

    @Test fun cloudUploadCarriesTokenAndRestoreReplacesDocuments() = httpsTestServer().use { server ->
        AdvancedRepository(app).save(AdvancedState(sync = SyncConfig(true, server.endpoint(), "tok"), offlineQueue = listOf("UPLOAD:1")))
        hub(2, doc("a", "ITP Logan"))
        rule.type("Parolă backup cloud", "parola-cloud")
        server.enqueue(MockResponse()); rule.click("Încarcă backup"); rule.waitText("Backup sincronizat")
        val sent = server.takeRequest()
        assertEquals("Bearer tok", sent.getHeader("Authorization"))
        assertTrue(BackupCrypto.decrypt(sent.body.readUtf8(), "parola-cloud").contains("ITP Logan"))
        assertTrue(adv.offlineQueue.isEmpty())
        server.enqueue(MockResponse().setBody(BackupCrypto.encrypt("""[{"id":"r","type":"RCA","title":"RCA restaurat"}]""", "parola-cloud")))
        rule.click("Restaurează backup"); rule.waitText("Restaurare cloud finalizată.")
        assertEquals(listOf("RCA restaurat"), DocumentRepository(app).load().map { it.title })
    }

    @Test fun cloudRefusesWrongPasswordAndPlainHttpAndQueuesFailedUpload() = httpsTestServer().use { server ->
        AdvancedRepository(app).save(AdvancedState(sync = SyncConfig(true, server.endpoint(), "tok")))
        hub(2, doc("a", "ITP Logan"))
        rule.type("Parolă backup cloud", "gresita1")
        server.enqueue(MockResponse().setBody(BackupCrypto.encrypt("[]", "parola-cloud")))
        rule.click("Restaurează backup"); rule.waitText("Parolă greșită sau backup invalid.")
        assertEquals(1, DocumentRepository(app).load().size)
        server.enqueue(MockResponse().setResponseCode(500)); rule.click("Încarcă backup"); rule.waitText("Server HTTP 500")
        assertEquals(1, adv.offlineQueue.size)
        rule.type("Endpoint HTTPS", "http://localhost:${server.port}/backup"); rule.click("Salvează setările")
        rule.click("Încarcă backup"); rule.waitText("Endpoint-ul trebuie să folosească HTTPS")
        assertEquals(2, server.requestCount)
    }

    @Test fun syncSettingsScheduleAndCancelPeriodicSync() {
        hub(2)
        val switches = rule.onAllNodes(isToggleable())
        fun work() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("wallet_cloud_sync").get().single().state
        switches[0].performClick(); switches[1].performClick(); rule.click("Salvează setările")
        assertEquals(WorkInfo.State.ENQUEUED, work())
        switches[1].performClick(); rule.click("Salvează setările")
        assertEquals(WorkInfo.State.CANCELLED, work())
    }

    @Test fun familyPermissionAndSnoozeAreSaved() {
        ProfileRepository(app).save(listOf(PersonProfile("p", "Ana Pop")), emptyList())
        hub(4, doc("d", "RCA Logan"))
        rule.onAllNodes(isToggleable()).run { get(1).performClick(); get(2).performClick() }
        rule.click("Istoric")
        rule.click("Amână 7 zile")
        assertEquals(listOf(FamilyPermission("p", canEdit = true, canShare = true)), adv.permissions)
        assertEquals(listOf("d" to "SNOOZE"), adv.reminderHistory.map { it.documentId to it.action })
        rule.onNodeWithText("RCA Logan • SNOOZE • 7 zile", substring = true).assertExists()
        rule.type("Minute pachet partajare", "45"); rule.onNode(isToggleable()).performScrollTo().performClick(); rule.click("Salvează")
        assertEquals(45 to true, adv.shareDefaultMinutes to adv.panicLockEnabled)
    }
}
