/*
 * Runs a Compose hub screen over the stored documents, people, vehicles and advanced settings, and
 * gives that screen callbacks for sharing, the hidden-document vault, manual verification,
 * watermarked, redacted or signed image copies, MRZ and barcode reading, and encrypted cloud
 * backup. The callbacks reassign Compose state fields, so the screen recomposes, and most of them
 * also persist the new advanced state through the advanced repository. The repositories must be
 * created in onCreate before reload and setContent touch them. Signing takes two steps: the chosen
 * document is kept in a field until the capture activity's result comes back.
 */
package ro.alrezo.portofeldigital.v30

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ro.alrezo.portofeldigital.data.AdvancedRepository
import ro.alrezo.portofeldigital.data.AdvancedState
import ro.alrezo.portofeldigital.data.DocumentRecord
import ro.alrezo.portofeldigital.data.DocumentRepository
import ro.alrezo.portofeldigital.data.PersonProfile
import ro.alrezo.portofeldigital.data.ProfileRepository
import ro.alrezo.portofeldigital.data.VehicleProfile
import ro.alrezo.portofeldigital.data.VerificationRecord
import ro.alrezo.portofeldigital.ocr.BarcodeEngine
import ro.alrezo.portofeldigital.security.BackupCrypto
import ro.alrezo.portofeldigital.security.SecurityManager
import ro.alrezo.portofeldigital.worker.CloudSyncScheduler
import java.io.File

class AdvancedHubActivity : FragmentActivity() {
    /**
     * Intent extra that picks the starting tab. onCreate clamps it to 0..5 and uses 0 when it is
     * absent.
     */
    companion object { const val EXTRA_INITIAL_TAB = "initial_tab" }
    private lateinit var docsRepo: DocumentRepository
    private lateinit var profiles: ProfileRepository
    private lateinit var advancedRepo: AdvancedRepository
    private lateinit var security: SecurityManager
    /**
     * These fields are mutableStateOf delegates, so assigning them from any callback recomposes
     * HubScreen with the new values.
     */
    private var docs by mutableStateOf(listOf<DocumentRecord>())
    private var people by mutableStateOf(listOf<PersonProfile>())
    private var vehicles by mutableStateOf(listOf<VehicleProfile>())
    private var advanced by mutableStateOf(AdvancedState())
    private var message by mutableStateOf<String?>(null)
    /**
     * Set by startSignature and read by the result callback, which applies the returned signature
     * to this document's front image.
     */
    private var signatureDoc: DocumentRecord? = null
    /**
     * The launcher is registered during construction because registerForActivityResult must be
     * called before the activity reaches STARTED.
     */
    private val signatureLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        if (r.resultCode == RESULT_OK) {
            val path = r.data?.getStringExtra("signature_path")
            // If either the pending document or the returned path is null, nothing happens and the
            // message is left as it was. A null copy produces the failure message instead of a
            // share.
            signatureDoc?.let { d -> path?.let { sp -> message = RedactionManager.signatureCopy(this, d.imagePath, sp)?.let { shareFile(it, "image/jpeg"); "Copie semnată generată." } ?: "Nu am putut aplica semnătura." } }
            signatureDoc = null
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE blocks screenshots and hides the window content in the recent-apps view.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // These lateinit repositories are created before reload(), which reads from all of them.
        docsRepo = DocumentRepository(this); profiles = ProfileRepository(this); advancedRepo = AdvancedRepository(this); security = SecurityManager(this)
        reload()
        // For example, an extra of 9 becomes tab 5 and an extra of -2 becomes tab 0.
        val tab = intent.getIntExtra(EXTRA_INITIAL_TAB, 0).coerceIn(0, 5)
        // The settings callback saves the new state and reschedules sync. Automatic sync is turned
        // on only when sync is both enabled and set to autoSync.
        setContent { MaterialTheme { Surface(Modifier.fillMaxSize()) { HubScreen(tab, docs, people, vehicles, advanced, message, { finish() }, { advanced = it; advancedRepo.save(it); CloudSyncScheduler.update(this, it.sync.enabled && it.sync.autoSync, it.sync.wifiOnly) }, { message = null }, { exportDossier() }, { p -> syncUpload(p) }, { p -> syncDownload(p) }, { shareSelected(it) }, { toggleVault(it) }, { setVaultPin(it) }, { verifyVault(it) }, { markVerified(it) }, { watermark(it) }, { redact(it) }, { analyzeCodes(it) }, { startSignature(it) }, { d, action, note -> advancedRepo.log(d.id, action, note); advanced = advancedRepo.load() }) } } }
    }
    private fun reload() { docs = docsRepo.load(); people = profiles.loadPeople(); vehicles = profiles.loadVehicles(); advanced = advancedRepo.load() }
    private fun exportDossier() { val f = DossierExporter.create(this, "Dosar Portofel Digital", docs); shareFile(f, "application/pdf"); message = "Dosarul PDF a fost generat." }
    /**
     * The receiving app can open the content URI, built with the "$packageName.files" authority,
     * only because of the read-permission grant flag.
     */
    private fun shareFile(f: File, mime: String) { val u = FileProvider.getUriForFile(this, "$packageName.files", f); startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType(mime).putExtra(Intent.EXTRA_STREAM, u).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), "Partajează")) }
    /**
     * Only these text fields go into the temporary package, not the images. The message shows the
     * generated code and the configured lifetime.
     */
    private fun shareSelected(d: DocumentRecord) { val payload = JSONObject().put("title", d.title).put("type", d.type.name).put("holderName", d.holderName).put("documentNumber", d.documentNumber).put("vehiclePlate", d.vehiclePlate).put("expiryDate", d.expiryDate).toString(); val r = SecureShareManager.create(this, payload, advanced.shareDefaultMinutes); shareFile(r.file, "application/octet-stream"); message = "Pachet temporar creat. Cod: ${r.code} • expiră în ${advanced.shareDefaultMinutes} min." }
    /**
     * A second add of the same id returns false, so the id is removed. This makes each call a
     * toggle: hidden, then visible again.
     */
    private fun toggleVault(d: DocumentRecord) { val set = advanced.hiddenDocumentIds.toMutableSet(); if (!set.add(d.id)) set.remove(d.id); advanced = advanced.copy(hiddenDocumentIds = set); advancedRepo.save(advanced) }
    /**
     * A PIN shorter than 4 characters is ignored without any message.
     */
    private fun setVaultPin(pin: String) { if (pin.length >= 4) { security.setVaultPin(pin); message = "PIN-ul seifului a fost setat." } }
    private fun verifyVault(pin: String): Boolean = security.verifyVaultPin(pin)
    /**
     * The new record goes first in the list, and any earlier record for the same document is
     * dropped, so each document keeps at most one verification.
     */
    private fun markVerified(d: DocumentRecord) { val v = VerificationRecord(d.id, System.currentTimeMillis(), "VERIFICAT MANUAL", "Utilizator", ""); advanced = advanced.copy(verifications = listOf(v) + advanced.verifications.filterNot { it.documentId == d.id }); advancedRepo.save(advanced); message = "Verificarea a fost salvată în istoric." }
    private fun startSignature(d: DocumentRecord) { if (d.imagePath.isBlank()) { message = "Documentul nu are imagine față."; return }; signatureDoc = d; signatureLauncher.launch(Intent(this, SignatureCaptureActivity::class.java)) }
    private fun watermark(d: DocumentRecord) { val f = RedactionManager.watermarkCopy(this, d.imagePath); message = f?.let { shareFile(it, "image/jpeg"); "Copie cu watermark COPIE generată." } ?: "Documentul nu are imagine față." }
    private fun redact(d: DocumentRecord) { val f = RedactionManager.redactCenter(this, d.imagePath); message = f?.let { shareFile(it, "image/jpeg"); "Copie redactată generată; originalul nu a fost modificat." } ?: "Documentul nu are imagine față." }
    /**
     * The MRZ is parsed before the image check, so documents without an image still report it.
     * Barcode errors become an empty list, and the list text is cut to 180 characters.
     */
    private fun analyzeCodes(d: DocumentRecord) { val mrz = MrzParser.parse(d.rawOcr); if (d.imagePath.isBlank()) { message = mrz?.let { "MRZ: ${it.documentNumber} • ${it.surname}" } ?: "Nu există imagine pentru QR/barcode și nu am detectat MRZ."; return }; lifecycleScope.launch { val codes = runCatching { BarcodeEngine.read(this@AdvancedHubActivity, Uri.fromFile(File(d.imagePath))) }.getOrDefault(emptyList()); val sb = StringBuilder(); if (mrz != null) sb.append("MRZ ${mrz.documentNumber} ${mrz.surname}. "); sb.append(if (codes.isNotEmpty()) "Coduri: ${codes.joinToString().take(180)}" else "Niciun QR/barcode detectat."); message = sb.toString() } }
    /**
     * The password is saved only when it has at least 6 characters. A failed upload adds a
     * timestamped "UPLOAD:" entry to the queue and keeps only the last 50. A successful upload
     * clears the queue and records lastSyncAt.
     */
    private fun syncUpload(pass: String) { if (pass.length >= 6) CloudCredentialStore(this).savePassword(pass); if (pass.length < 6) { message = "Folosește o parolă de minimum 6 caractere."; return }; lifecycleScope.launch { val payload = BackupCrypto.encrypt(docsRepo.exportPlainJson(), pass); val r = withContext(Dispatchers.IO) { CloudSyncManager.upload(advanced.sync, payload) }; if (r.ok) { advanced = advanced.copy(sync = advanced.sync.copy(lastSyncAt = System.currentTimeMillis()), offlineQueue = emptyList()) } else advanced = advanced.copy(offlineQueue = (advanced.offlineQueue + "UPLOAD:${System.currentTimeMillis()}").takeLast(50)); advancedRepo.save(advanced); message = r.message } }
    /**
     * Only the length is checked here. Decryption and import run together, so a wrong password and
     * a bad backup both end in the same message. On success, reload() refreshes every list from
     * storage.
     */
    private fun syncDownload(pass: String) { if (pass.length < 6) { message = "Folosește parola backup-ului."; return }; lifecycleScope.launch { val r = withContext(Dispatchers.IO) { CloudSyncManager.download(advanced.sync) }; if (r.ok && r.downloaded != null) runCatching { docsRepo.importPlainJson(BackupCrypto.decrypt(r.downloaded, pass)); reload() }.onSuccess { message = "Restaurare cloud finalizată." }.onFailure { message = "Parolă greșită sau backup invalid." } else message = r.message } }
}
