/*
 * Runs the wallet's single screen host: it gates the UI behind a PIN or biometric lock, then shows
 * settings, the document editor or the home list, chosen from Compose state fields. Document,
 * person and vehicle lists are loaded from the repositories into observable state by reloadAll,
 * and every save or delete writes through a repository before refreshing that state. Scans, photo
 * picks, crop, enhance and backup files go through activity-result launchers. Because those
 * callbacks receive only a URI or result, the pending* fields carry which profile, image side or
 * backup payload a result belongs to.
 */
package ro.alrezo.portofeldigital

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions
import com.google.mlkit.vision.documentscanner.GmsDocumentScanning
import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult
import kotlinx.coroutines.launch
import ro.alrezo.portofeldigital.data.AdvancedRepository
import ro.alrezo.portofeldigital.data.DocumentRecord
import ro.alrezo.portofeldigital.data.DocumentRepository
import ro.alrezo.portofeldigital.data.DocumentType
import ro.alrezo.portofeldigital.data.PersonProfile
import ro.alrezo.portofeldigital.data.ProfileRepository
import ro.alrezo.portofeldigital.data.VehicleProfile
import ro.alrezo.portofeldigital.ocr.OcrEngine
import ro.alrezo.portofeldigital.ocr.OcrParser
import ro.alrezo.portofeldigital.security.BackupCrypto
import ro.alrezo.portofeldigital.security.SecurityManager
import ro.alrezo.portofeldigital.v30.AdvancedHubActivity
import ro.alrezo.portofeldigital.widget.ExpiryWidgetProvider
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

/**
 * Extends FragmentActivity rather than a plain ComponentActivity because BiometricPrompt needs a
 * FragmentActivity host.
 */
class MainActivity : FragmentActivity() {
    private lateinit var repository: DocumentRepository
    private lateinit var profileRepository: ProfileRepository
    private lateinit var security: SecurityManager
    /**
     * Each of these delegates is Compose state, so assigning a new list or value recomposes the
     * screen chosen in setContent.
     */
    private var documentsState by mutableStateOf(listOf<DocumentRecord>())
    private var peopleState by mutableStateOf(listOf<PersonProfile>())
    private var vehiclesState by mutableStateOf(listOf<VehicleProfile>())
    /**
     * A non-null editorState means the editor is open; a null value returns to the home screen.
     */
    var editorState by mutableStateOf<EditorState?>(null)
    var scanError by mutableStateOf<String?>(null)
    private var unlocked by mutableStateOf(false)
    private var showSettings by mutableStateOf(false)
    /**
     * Holds the encrypted backup text from when the password is entered until the create-document
     * picker returns; it is cleared after that, even when the user cancels.
     */
    private var pendingBackupExport by mutableStateOf<String?>(null)
    /**
     * Holds the raw text of a chosen backup file until it decrypts successfully with the entered
     * password.
     */
    private var pendingBackupImport by mutableStateOf<String?>(null)
    /**
     * These record which person, vehicle or image side ("front" or "back") the next picker or
     * activity result applies to.
     */
    private var pendingPersonPhotoId: String? = null
    private var pendingVehiclePhotoId: String? = null
    private var pendingCropSide: String? = null
    private var pendingEnhanceSide: String? = null

    /**
     * Acts only on RESULT_OK and runs ScanProcessor with the scan result and this activity; the
     * document type comes from the open editor, or OTHER when none is open.
     */
    private val scannerLauncher = registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result -> if (result.resultCode==RESULT_OK) GmsDocumentScanningResult.fromActivityResultIntent(result.data)?.let { lifecycleScope.launch { ScanProcessor(it, editorState?.type ?: DocumentType.OTHER, this@MainActivity).run() } } }
    /**
     * The pending id is read and cleared first, so a cancelled pick (null uri) also drops it; on
     * success the copied photo path is set on the matching person and both lists are saved
     * together.
     */
    private val personPhotoLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri -> val id = pendingPersonPhotoId; pendingPersonPhotoId = null; if (uri != null && id != null) { val p = copyIntoPrivateStorage(uri, "person", "jpg"); peopleState = peopleState.map { if (it.id == id) it.copy(photoPath = p) else it }; profileRepository.save(peopleState, vehiclesState) } }
    private val vehiclePhotoLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri -> val id = pendingVehiclePhotoId; pendingVehiclePhotoId = null; if (uri != null && id != null) { val p = copyIntoPrivateStorage(uri, "vehicle", "jpg"); vehiclesState = vehiclesState.map { if (it.id == id) it.copy(photoPath = p) else it }; profileRepository.save(peopleState, vehiclesState) } }
    /**
     * The pending side is read only on RESULT_OK; "back" replaces backImagePath, and any other
     * side replaces imagePath on the open editor state.
     */
    private val cropLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result -> if (result.resultCode == RESULT_OK) { val path = result.data?.getStringExtra(CropActivity.EXTRA_RESULT_PATH).orEmpty(); val side = pendingCropSide; pendingCropSide = null; if (path.isNotBlank() && side != null) editorState = editorState?.let { if (side == "back") it.copy(backImagePath = path) else it.copy(imagePath = path) } } }
    /**
     * Mirrors the crop callback, then sets a message suggesting an OCR re-run, because the
     * extracted fields still come from the old image.
     */
    private val enhanceLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result -> if (result.resultCode == RESULT_OK) { val path = result.data?.getStringExtra(ImageEnhanceActivity.EXTRA_RESULT_PATH).orEmpty(); val side = pendingEnhanceSide; pendingEnhanceSide = null; if (path.isNotBlank() && side != null) { editorState = editorState?.let { if (side == "back") it.copy(backImagePath = path) else it.copy(imagePath = path) }; scanError = "Imagine îmbunătățită. Poți rula OCR din nou pentru actualizarea datelor." } } }
    /**
     * The result is ignored; the app keeps working whether or not notifications are granted.
     */
    private val notificationPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { }
    /**
     * Writes the pending encrypted text as UTF-8 bytes to the chosen document; nothing is written
     * when the picker is cancelled.
     */
    private val createBackupLauncher = registerForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri -> val content = pendingBackupExport; if (uri != null && content != null) contentResolver.openOutputStream(uri)?.use { it.write(content.toByteArray(Charsets.UTF_8)) }; pendingBackupExport = null }
    /**
     * Reads the whole chosen file as UTF-8 text; decryption waits until the user submits a
     * password in settings.
     */
    private val openBackupLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri -> if (uri != null) pendingBackupImport = contentResolver.openInputStream(uri)?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE blocks screenshots and hides the window contents in the recent-apps preview.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // The repositories and SecurityManager must exist before reloadAll and before the
        // composables below read them.
        repository = DocumentRepository(this); profileRepository = ProfileRepository(this); security = SecurityManager(this); reloadAll(); requestNotificationPermissionIfNeeded()
        setContent {
            WalletTheme { Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                // Screens are chosen in priority order: lock screen, settings, editor, home. The
                // lock screen creates a PIN when none exists, otherwise verifies it. Settings
                // export encrypts the plain JSON export with the given password before opening the
                // save picker. Import returns false when no file is pending or when decryption or
                // import throws; on success it reloads all state and clears the pending text.
                if (!unlocked) LockScreen(security.hasPin, biometricAvailable(), { security.setPin(it); unlocked = true }, { val ok = security.verifyPin(it); if (ok) unlocked = true; ok }, { authenticateBiometric() })
                else if (showSettings) SettingsScreen(security.biometricEnabled, { security.biometricEnabled = it }, { showSettings = false }, { pendingBackupExport = BackupCrypto.encrypt(repository.exportPlainJson(), it); createBackupLauncher.launch("PortofelDigital-V3.0-backup.pdw") }, { openBackupLauncher.launch("*/*") }, pendingBackupImport, { password -> val data = pendingBackupImport; if (data == null) false else runCatching { repository.importPlainJson(BackupCrypto.decrypt(data, password)); reloadAll(); pendingBackupImport = null }.isSuccess }, { security.setPin(it) })
                else if (editorState != null) EditorScreen(editorState!!, peopleState, vehiclesState, scanError, { editorState = it }, { editorState = null; scanError = null }, { launchScanner() }, { openPdf(it) }, { side, path -> launchCrop(side, path) }, { side, path -> launchEnhance(side, path) }, { side, path -> rerunOcr(side, path) }, { openImageViewer(it) }, ::saveEditor)
                else HomeScreen(documentsState, peopleState, vehiclesState, { editorState = EditorState(type = it, title = it.label) }, { type -> editorState = EditorState(type = type, title = type.label); launchScanner() }, { editorState = EditorState.from(it) }, ::deleteDocument, ::toggleFavorite, { showSettings = true }, { startActivity(Intent(this, AdvancedHubActivity::class.java)) }, ::addPerson, ::addVehicle, { type, vehicle -> editorState = EditorState(type = type, title = type.label, vehiclePlate = vehicle.plate, vin = vehicle.vin, vehicleMakeModel = vehicle.makeModel, personId = vehicle.ownerPersonId, vehicleId = vehicle.id); launchScanner() }, { person -> pendingPersonPhotoId = person.id; personPhotoLauncher.launch("image/*") }, { vehicle -> pendingVehiclePhotoId = vehicle.id; vehiclePhotoLauncher.launch("image/*") }, { tab -> startActivity(Intent(this, AdvancedHubActivity::class.java).putExtra(AdvancedHubActivity.EXTRA_INITIAL_TAB, tab)) })
            }}
        }
        // Offers the biometric prompt at start-up only when a PIN already exists and the user
        // enabled biometrics; otherwise the PIN screen alone is shown.
        if (security.hasPin && security.biometricEnabled) authenticateBiometric()
    }
    /**
     * Reloads on every return to the foreground, so changes made in other activities, such as the
     * advanced hub, show up.
     */
    override fun onResume() { super.onResume(); if (::repository.isInitialized) reloadAll() }
    /**
     * Leaving the app relocks it, but a configuration change such as rotation keeps it unlocked.
     */
    override fun onStop() { super.onStop(); if (!isChangingConfigurations) unlocked = false }

    /**
     * Rebuilds all three lists from storage and refreshes the home-screen widgets, so every
     * mutation below ends by calling it.
     */
    private fun reloadAll() {
        // Documents whose ids are in AdvancedRepository's hidden set are left out of the list,
        // though they remain in storage.
        val hidden = AdvancedRepository(this).load().hiddenDocumentIds
        documentsState = repository.load().filter { it.id !in hidden }.sortedBy { it.expiryDate }
        peopleState = profileRepository.loadPeople()
        vehiclesState = profileRepository.loadVehicles()
        ExpiryWidgetProvider.updateAll(this)
    }
    /**
     * Counts as available when either a strong biometric or the device PIN, pattern or password
     * can authenticate.
     */
    private fun biometricAvailable() = BiometricManager.from(this).canAuthenticate(BIOMETRIC_STRONG or DEVICE_CREDENTIAL) == BiometricManager.BIOMETRIC_SUCCESS
    private fun authenticateBiometric() {
        // Returns silently when disabled or unavailable, and only a successful authentication
        // unlocks; errors or cancelling leave the lock screen showing.
        if (!security.biometricEnabled || !biometricAvailable()) return
        BiometricPrompt(this, ContextCompat.getMainExecutor(this), object : BiometricPrompt.AuthenticationCallback() { override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) { unlocked = true } }).authenticate(BiometricPrompt.PromptInfo.Builder().setTitle("Deblochează Portofel Digital").setSubtitle("Biometrie sau blocarea dispozitivului").setAllowedAuthenticators(BIOMETRIC_STRONG or DEVICE_CREDENTIAL).build())
    }
    /**
     * A page limit of 2 covers a front and a back side, and both JPEG pages and a PDF are
     * requested. If the scanner client cannot start, the failure text goes into scanError for the
     * editor to show.
     */
    private fun launchScanner() { scanError=null; val options=GmsDocumentScannerOptions.Builder().setGalleryImportAllowed(true).setPageLimit(2).setResultFormats(GmsDocumentScannerOptions.RESULT_FORMAT_JPEG,GmsDocumentScannerOptions.RESULT_FORMAT_PDF).setScannerMode(GmsDocumentScannerOptions.SCANNER_MODE_FULL).build(); GmsDocumentScanning.getClient(options).getStartScanIntent(this).addOnSuccessListener { scannerLauncher.launch(IntentSenderRequest.Builder(it).build()) }.addOnFailureListener { scanError = "Scanner indisponibil: " + (it.localizedMessage ?: "eroare") } }
    /**
     * Page one becomes the front image and page two the back, and every other page is ignored. An
     * OCR failure on either side becomes empty text, not an error.
     */
    private fun processScan(result: GmsDocumentScanningResult, type: DocumentType) = lifecycleScope.launch {
        val front=result.pages?.firstOrNull() ?: return@launch
        val frontPath=copyIntoPrivateStorage(front.imageUri,type.name.lowercase(),"jpg")
        var backPath=""
        var text=runCatching{OcrEngine.recognize(this@MainActivity,front.imageUri)}.getOrDefault("")
        // The back text is joined with the same "--- VERSO ---" marker that rerunOcr splits on, so
        // the two must stay identical.
        result.pages?.drop(1)?.firstOrNull()?.let{page->backPath=copyIntoPrivateStorage(page.imageUri,"${type.name.lowercase()}_back","jpg");text += "\n\n--- VERSO ---\n\n" + runCatching{OcrEngine.recognize(this@MainActivity,page.imageUri)}.getOrDefault("")}
        // The PDF is optional; without one, pdfPath is the empty string.
        val pdf=result.pdf?.uri?.let{copyIntoPrivateStorage(it,type.name.lowercase(),"pdf")}.orEmpty()
        val parsed=OcrParser.parse(text,type)
        // Links the scan to an existing person and vehicle using the parsed identifiers; a blank
        // id means no match was found.
        val person=matchPerson(parsed.holderName,parsed.cnp); val vehicle=matchVehicle(parsed.vehiclePlate,parsed.vin)
        editorState=EditorState(type=type,title=parsed.title.ifBlank{type.label},holderName=parsed.holderName,cnp=parsed.cnp,documentNumber=parsed.documentNumber,vehiclePlate=parsed.vehiclePlate,vin=parsed.vin,vehicleMakeModel=parsed.vehicleMakeModel,insurer=parsed.insurer,validFrom=parsed.validFrom,expiryDate=parsed.expiryDate,imagePath=frontPath,backImagePath=backPath,pdfPath=pdf,rawOcr=text,personId=person?.id.orEmpty(),vehicleId=vehicle?.id.orEmpty())
    }
    /**
     * A CNP match wins over a name match. With a profile named "Ana Pop" with blank CNP,
     * matchPerson("ana pop", "123") fails the CNP pass and then matches by name, ignoring case.
     * Profiles with a blank CNP or name never match on that field.
     */
    fun matchPerson(name:String,cnp:String): PersonProfile? = peopleState.firstOrNull { it.cnp.isNotBlank() && it.cnp == cnp } ?: peopleState.firstOrNull { it.name.isNotBlank() && it.name.equals(name, true) }
    /**
     * A VIN match wins, ignoring case; otherwise plates are compared without spaces and ignoring
     * case, so "B 12 ABC" matches "b12abc".
     */
    fun matchVehicle(plate:String,vin:String): VehicleProfile? = vehiclesState.firstOrNull { vin.isNotBlank() && it.vin.equals(vin, true) } ?: vehiclesState.firstOrNull { plate.isNotBlank() && it.plate.replace(" ","") .equals(plate.replace(" ",""), true) }
    /**
     * Copies into filesDir/documents as prefix_millis.ext, creating the folder when needed, and
     * returns the absolute path for storing on records.
     */
    fun copyIntoPrivateStorage(uri: Uri, prefix: String, ext: String): String { val dir=File(filesDir,"documents").apply{mkdirs()}; val out=File(dir,"${prefix}_${System.currentTimeMillis()}.$ext"); contentResolver.openInputStream(uri).use { input -> FileOutputStream(out).use { input?.copyTo(it) } }; return out.absolutePath }
    /**
     * The file is shared through the FileProvider authority "$packageName.files" with a read
     * grant; a missing PDF viewer is swallowed by runCatching.
     */
    private fun openPdf(path:String) { if(path.isBlank()) return; val f=File(path); if(!f.exists()) return; val u=FileProvider.getUriForFile(this,"$packageName.files",f); runCatching{startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(u,"application/pdf").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))} }
    /**
     * The side is recorded before launching, so cropLauncher knows which image path to replace.
     */
    private fun launchCrop(side: String, path: String) { if(path.isBlank() || !File(path).exists()) { scanError = "Nu există imagine pentru decupare."; return }; pendingCropSide = side; cropLauncher.launch(Intent(this, CropActivity::class.java).putExtra(CropActivity.EXTRA_INPUT_PATH, path)) }
    private fun launchEnhance(side: String, path: String) { if(path.isBlank() || !File(path).exists()) { scanError = "Nu există imagine pentru îmbunătățire."; return }; pendingEnhanceSide = side; enhanceLauncher.launch(Intent(this, ImageEnhanceActivity::class.java).putExtra(ImageEnhanceActivity.EXTRA_INPUT_PATH, path)) }
    // Re-runs OCR on one side and replaces only that side's text in the combined front/back OCR.
    private fun rerunOcr(side: String, path: String) { if(path.isBlank() || !File(path).exists()) { scanError = "Nu există imagine pentru OCR."; return }; editorState ?: return; scanError = "OCR în curs…"; lifecycleScope.launch { runCatching { val text = OcrEngine.recognize(this@MainActivity, Uri.fromFile(File(path))); val current = editorState ?: return@launch; val oldFront = if (side == "front") text else current.rawOcr.substringBefore("\n\n--- VERSO ---\n\n", current.rawOcr); val oldBack = if (side == "back") text else current.rawOcr.substringAfter("\n\n--- VERSO ---\n\n", ""); val raw = if (oldBack.isNotBlank()) "$oldFront\n\n--- VERSO ---\n\n$oldBack" else oldFront; val parsed = OcrParser.parse(raw, current.type); editorState = current.copy(title = parsed.title.ifBlank { current.title }, holderName = parsed.holderName.ifBlank { current.holderName }, cnp = parsed.cnp.ifBlank { current.cnp }, documentNumber = parsed.documentNumber.ifBlank { current.documentNumber }, vehiclePlate = parsed.vehiclePlate.ifBlank { current.vehiclePlate }, vin = parsed.vin.ifBlank { current.vin }, vehicleMakeModel = parsed.vehicleMakeModel.ifBlank { current.vehicleMakeModel }, insurer = parsed.insurer.ifBlank { current.insurer }, validFrom = parsed.validFrom.ifBlank { current.validFrom }, expiryDate = parsed.expiryDate.ifBlank { current.expiryDate }, rawOcr = raw) }.onSuccess { scanError = "OCR actualizat după editarea imaginii. Verifică datele detectate." }.onFailure { scanError = "OCR nereușit: " + (it.localizedMessage ?: "eroare") } } }
    /**
     * Opens the viewer only for an existing file, passing its path under the "image_path" extra.
     */
    private fun openImageViewer(path: String) { if (path.isBlank() || !File(path).exists()) return; startActivity(Intent(this, DocumentImageViewerActivity::class.java).putExtra("image_path", path)) }
    /**
     * With no linked person but a name or CNP present, an existing match is reused, or a new
     * person is created with relationship "Eu". The vehicle is resolved the same way, and a new
     * vehicle is owned by that resolved person. A blank id gets a fresh UUID. On failure the
     * editor stays open with the error; on success it closes.
     */
    private fun saveEditor(s: EditorState) { runCatching { val personId=if(s.personId.isBlank() && (s.holderName.isNotBlank()||s.cnp.isNotBlank())) matchPerson(s.holderName,s.cnp)?.id ?: addPerson(s.holderName.ifBlank{"Titular document"},s.cnp,"Eu") else s.personId; val vehicleId=if(s.vehicleId.isBlank() && (s.vehiclePlate.isNotBlank()||s.vin.isNotBlank())) matchVehicle(s.vehiclePlate,s.vin)?.id ?: addVehicle(s.vehiclePlate.ifBlank{"Fără număr"},s.vin,s.vehicleMakeModel,personId) else s.vehicleId; repository.upsert(DocumentRecord(s.id.ifBlank{UUID.randomUUID().toString()},s.type,s.title.ifBlank{s.type.label},s.holderName,s.cnp,s.documentNumber,s.vehiclePlate,s.vin,s.vehicleMakeModel,s.insurer,s.validFrom,s.expiryDate,s.notes,s.imagePath,s.backImagePath,s.pdfPath,s.rawOcr,s.customCategory,s.reminderDays,personId,vehicleId,favorite=s.favorite)) }.onFailure { scanError = "Salvare nereușită: " + (it.localizedMessage ?: "eroare"); return }; reloadAll(); editorState=null; scanError=null }
    /**
     * Removes the record first, then deletes its front, back and PDF files, ignoring any file that
     * cannot be deleted.
     */
    private fun deleteDocument(d: DocumentRecord) { repository.delete(d.id); listOf(d.imagePath,d.backImagePath,d.pdfPath).filter{it.isNotBlank()}.forEach{runCatching{File(it).delete()}} ; reloadAll() }
    /**
     * Saves a copy with the favourite flag inverted and reloads, so the list re-sorts from
     * storage.
     */
    private fun toggleFavorite(d: DocumentRecord) { repository.upsert(d.copy(favorite=!d.favorite)); reloadAll() }
    /**
     * A blank name becomes "Persoană". Both lists are saved because ProfileRepository.save takes
     * people and vehicles together. The new id is returned for linking.
     */
    private fun addPerson(name:String,cnp:String,relationship:String): String { val p=PersonProfile(UUID.randomUUID().toString(),name.ifBlank{"Persoană"},cnp,relationship,""); peopleState=peopleState+p; profileRepository.save(peopleState,vehiclesState); return p.id }
    /**
     * Plate and VIN are stored upper-cased, and the returned id links the vehicle to the document
     * being saved.
     */
    private fun addVehicle(plate:String,vin:String,model:String,owner:String): String { val v=VehicleProfile(UUID.randomUUID().toString(),plate.uppercase(),vin.uppercase(),model,owner,""); vehiclesState=vehiclesState+v; profileRepository.save(peopleState,vehiclesState); return v.id }
    /**
     * POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU), so older
     * versions skip the request.
     */
    private fun requestNotificationPermissionIfNeeded() { if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this,Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED) notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS) }
}
