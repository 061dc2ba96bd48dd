package ro.alrezo.portofeldigital

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBiometricPrompt
import ro.alrezo.portofeldigital.data.AdvancedRepository
import ro.alrezo.portofeldigital.data.AdvancedState
import ro.alrezo.portofeldigital.data.DocumentRecord
import ro.alrezo.portofeldigital.data.DocumentRepository
import ro.alrezo.portofeldigital.data.DocumentType
import ro.alrezo.portofeldigital.data.PersonProfile
import ro.alrezo.portofeldigital.data.ProfileRepository
import ro.alrezo.portofeldigital.data.VehicleProfile
import ro.alrezo.portofeldigital.security.BackupCrypto
import ro.alrezo.portofeldigital.security.SecurityManager
import ro.alrezo.portofeldigital.v30.AdvancedHubActivity
import java.io.File
import java.time.LocalDate

// A phone-sized screen, so the FAB does not cover the home forms' buttons.
@Config(qualifiers = "w360dp-h800dp")
@RunWith(RobolectricTestRunner::class)
class MainFlowTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val docs get() = DocumentRepository(app).load()
    private val people get() = ProfileRepository(app).loadPeople()
    private fun text(t: String) = rule.onNodeWithText(t)
    private fun field(label: String, value: String) = text(label).performTextReplacement(value)
    private fun click(n: SemanticsNodeInteraction) { n.performClick(); rule.waitForIdle() }
    private fun scrollClick(t: String) = click(text(t).performScrollTo())
    // Writes the prior state, restarts the activity so it loads it, and unlocks.
    private fun start(vararg records: DocumentRecord) { records.forEach { DocumentRepository(app).upsert(it) }; rule.activityRule.scenario.recreate(); rule.unlock() }
    // Answers the picker MainActivity just launched with the uri.
    private fun answerPicker(uri: Uri) { val a = rule.activity; shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri)); rule.waitForIdle() }

    @Test fun pinIsSetThenRequiredAfterRestartAndStop() {
        field("PIN nou", "12"); click(text("Setează PIN")); text("PIN-ul trebuie să aibă cel puțin 4 cifre.").assertExists()
        field("PIN nou", "1234"); field("Confirmă PIN-ul", "1243"); click(text("Setează PIN")); text("PIN-urile nu coincid.").assertExists()
        rule.unlock()
        rule.activityRule.scenario.recreate()
        field("PIN", "9999"); click(text("Deblochează")); text("PIN greșit").assertExists()
        rule.unlock()
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)
        text("Introdu PIN-ul pentru deblocare").assertExists()
    }

    @Test fun biometricPromptUnlocks() {
        SecurityManager(app).setPin("1234"); rule.activityRule.scenario.recreate()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully(); shadowOf(Looper.getMainLooper()).idle()
        text("Adaugă document").assertExists()
    }

    @Test fun manualDocumentIsLinkedToNewThenMatchingPersonAndVehicle() {
        rule.unlock()
        for ((holder, plate) in listOf("Ion Popescu" to "b 12 abc", "ion popescu" to "B12ABC")) {
            click(text("Adaugă document")); click(rule.onAllNodesWithText("Manual")[2])
            field("Titular", holder); field("Număr înmatriculare", plate); scrollClick("Salvează")
        }
        val p = people.single(); val v = ProfileRepository(app).loadVehicles().single()
        assertEquals(listOf("Ion Popescu", "Eu"), listOf(p.name, p.relationship))
        assertEquals(listOf("B 12 ABC", p.id), listOf(v.plate, v.ownerPersonId))
        assertEquals(listOf(DocumentType.RCA to "Asigurare RCA", DocumentType.RCA to "Asigurare RCA"), docs.map { it.type to it.title })
        assertTrue(docs.all { it.personId == p.id && it.vehicleId == v.id })
    }

    @Test fun homeListsVisibleDocumentsByExpiryWithCountsAlertsAndHubTabs() {
        ProfileRepository(app).save(listOf(PersonProfile("p", "Ana")), listOf(VehicleProfile("v", "B12ABC", ownerPersonId = "p")))
        AdvancedRepository(app).save(AdvancedState(hiddenDocumentIds = setOf("h")))
        start(DocumentRecord("late", DocumentType.ITP, "ITP Logan", expiryDate = "2031-05-01", personId = "p", vehicleId = "v"),
            DocumentRecord("soon", DocumentType.RCA, "RCA Logan", expiryDate = LocalDate.now().minusDays(1).toString(), personId = "p", vehicleId = "v"),
            DocumentRecord("h", DocumentType.OTHER, "Ascuns", expiryDate = "2030-01-01"))
        assertTrue(text("RCA Logan").fetchSemanticsNode().boundsInRoot.top < text("ITP Logan").fetchSemanticsNode().boundsInRoot.top)
        text("Ascuns").assertDoesNotExist()
        click(text("Persoane")); text("Eu • 2 documente").assertExists()
        click(text("Vehicule")); text("⚠️ 1 documente necesită atenție").assertExists()
        assertEquals(listOf(1, 1, 2), listOf("Expirat", "OK", "Lipsă").map { rule.onAllNodesWithText(it, substring = true, useUnmergedTree = true).fetchSemanticsNodes().size })
        click(rule.onNodeWithContentDescription("Meniu")); click(text("Conformitate"))
        val hub = shadowOf(rule.activity).nextStartedActivity
        assertEquals(AdvancedHubActivity::class.java.name to 3, hub.component!!.className to hub.getIntExtra("initial_tab", -1))
    }

    @Test fun editedDocumentReplacesTheRecord() {
        start(DocumentRecord("d1", DocumentType.ITP, "ITP vechi", expiryDate = "2031-05-01"))
        click(text("ITP vechi")); field("Titlu", "ITP nou"); scrollClick("Salvează")
        assertEquals(listOf(Triple("d1", "ITP nou", "2031-05-01")), docs.map { Triple(it.id, it.title, it.expiryDate) })
    }

    @Test fun deleteAfterConfirmationRemovesRecordAndFiles() {
        val files = listOf("front.jpg", "back.jpg", "scan.pdf").map { File(app.filesDir, "documents/$it").apply { parentFile!!.mkdirs(); writeText("x") } }
        start(DocumentRecord("d1", DocumentType.ID_CARD, "Buletin", imagePath = files[0].path, backImagePath = files[1].path, pdfPath = files[2].path))
        click(rule.onNodeWithContentDescription("Șterge")); click(text("Anulează"))
        assertEquals(1, docs.size)
        click(rule.onNodeWithContentDescription("Șterge")); click(text("Șterge"))
        assertTrue(docs.isEmpty()); assertFalse(files.any { it.exists() })
        text("Niciun document salvat.").assertExists()
    }

    @Test fun favouriteToggles() {
        start(DocumentRecord("d1", DocumentType.RCA, "RCA"))
        click(rule.onNodeWithContentDescription("Favorit")); assertTrue(docs.single().favorite)
        click(rule.onNodeWithContentDescription("Favorit")); assertFalse(docs.single().favorite)
    }

    @Test fun personAndVehicleAreAddedThroughHomeForms() {
        rule.unlock()
        click(text("Persoane")); click(text("Adaugă persoană"))
        field("Nume", "Maria Ionescu"); field("CNP", "2900101123456"); field("Relație", "Soție"); click(text("Salvează"))
        click(text("Vehicule")); click(text("Adaugă vehicul"))
        field("Număr înmatriculare", "cj 01 xyz"); field("VIN", "wvwzzz1kz6w000001"); click(text("Fără proprietar")); click(text("Maria Ionescu")); click(text("Salvează"))
        val p = people.single(); val v = ProfileRepository(app).loadVehicles().single()
        assertEquals(listOf("Maria Ionescu", "2900101123456", "Soție"), listOf(p.name, p.cnp, p.relationship))
        assertEquals(listOf("CJ 01 XYZ", "WVWZZZ1KZ6W000001", p.id), listOf(v.plate, v.vin, v.ownerPersonId))
    }

    @Test fun pickedPersonPhotoIsCopiedIntoPrivateStorage() {
        ProfileRepository(app).save(listOf(PersonProfile("p1", "Ana Pop", "", "Eu", "")), emptyList())
        start()
        val png = File(app.cacheDir, "poza.png").apply { outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }
        click(text("Persoane")); click(text("📷")); answerPicker(Uri.fromFile(png))
        val photo = File(people.single().photoPath)
        assertEquals(File(app.filesDir, "documents"), photo.parentFile)
        assertTrue(photo.readBytes().contentEquals(png.readBytes()))
    }

    @Test fun settingsSwitchBiometricChangePinAndRestoreBackupOnlyWithItsPassword() {
        start(DocumentRecord("d1", DocumentType.RCA, "RCA de salvat"))
        click(rule.onNodeWithContentDescription("Meniu")); click(text("Setări"))
        click(rule.onNode(isToggleable())); field("PIN nou", "5678"); scrollClick("Schimbă PIN-ul")
        SecurityManager(app).let { assertFalse(it.biometricEnabled); assertTrue(it.verifyPin("5678")) }
        field("Parolă backup", "scurt"); scrollClick("Exportă backup criptat"); text("Parola trebuie să aibă cel puțin 6 caractere.").assertExists()
        val backup = File(app.cacheDir, "copie.pdw")
        field("Parolă backup", "parola123"); scrollClick("Exportă backup criptat"); answerPicker(Uri.fromFile(backup))
        assertTrue(BackupCrypto.decrypt(backup.readText(), "parola123").contains("RCA de salvat"))
        DocumentRepository(app).saveAll(emptyList())
        scrollClick("Alege fișier backup"); answerPicker(Uri.fromFile(backup))
        field("Parola fișierului", "gresita1"); scrollClick("Importă backup"); text("Parolă greșită sau fișier invalid.").assertExists()
        assertTrue(docs.isEmpty())
        field("Parola fișierului", "parola123"); scrollClick("Importă backup"); text("Backup importat.").assertExists()
        assertEquals(listOf("d1"), docs.map { it.id })
    }
}
