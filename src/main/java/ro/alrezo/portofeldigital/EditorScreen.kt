/*
 * Draws the form for editing one document without holding any state of its own. Each field shows a
 * value from the EditorState passed in, and each edit calls onChange with a copy that differs in
 * one field. The caller must keep that copy and pass it back, or the edit never appears. Image
 * actions such as crop, enhance, rerun OCR and view are reported with a side tag and a file path.
 * Saving hands the current state to onSave.
 */
package ro.alrezo.portofeldigital

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ro.alrezo.portofeldigital.data.DocumentType
import ro.alrezo.portofeldigital.data.PersonProfile
import ro.alrezo.portofeldigital.data.VehicleProfile

@Composable
fun EditorScreen(state: EditorState, people: List<PersonProfile>, vehicles: List<VehicleProfile>, scanError: String?, onChange: (EditorState) -> Unit, onCancel: () -> Unit, onScan: () -> Unit, onOpenPdf: (String) -> Unit, onCrop: (String, String) -> Unit, onEnhance: (String, String) -> Unit, onRerunOcr: (String, String) -> Unit, onViewImage: (String) -> Unit, onSave: (EditorState) -> Unit) {
    val s = state
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) { TextButton(onCancel) { Text("Anulează") }; Text(s.type.label, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold) }
        scanError?.let { Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)) { Text(it, Modifier.padding(12.dp)) } }
        OutlinedButton(onScan) { Text("Scanează") }
        // Both image sides go through the same card, tagged "front" or "back". A side whose path
        // is blank is skipped, so a document with only a front image shows a single card.
        listOf(Triple("front", s.imagePath, "Față"), Triple("back", s.backImagePath, "Verso")).forEach { (side, path, label) ->
            if (path.isNotBlank()) Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(12.dp), Arrangement.spacedBy(6.dp)) {
                Text(label, fontWeight = FontWeight.Bold)
                // Keying remember on path decodes the file once per path rather than on every
                // recomposition, and a new path decodes again. A file that fails to decode gives
                // null: the preview is left out but the action buttons still show.
                val bitmap = remember(path) { BitmapFactory.decodeFile(path)?.asImageBitmap() }
                bitmap?.let { Image(it, label, Modifier.fillMaxWidth().height(160.dp), contentScale = ContentScale.Fit) }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Each action passes the side tag with the path, so one callback serves both
                    // the front and the back image.
                    OutlinedButton({ onCrop(side, path) }) { Text("Decupează") }
                    OutlinedButton({ onEnhance(side, path) }) { Text("Îmbunătățește") }
                    OutlinedButton({ onRerunOcr(side, path) }) { Text("OCR din nou") }
                    OutlinedButton({ onViewImage(path) }) { Text("Vezi") }
                }
            } }
        }
        // The PDF button appears only when pdfPath is non-blank.
        if (s.pdfPath.isNotBlank()) OutlinedButton({ onOpenPdf(s.pdfPath) }) { Text("Deschide PDF") }
        // The list holds every DocumentType value. Picking one replaces only type, and all other
        // fields keep their values.
        Picker("Tip: ${s.type.emoji} ${s.type.label}", DocumentType.values().toList(), { "${it.emoji} ${it.label}" }) { onChange(s.copy(type = it)) }
        LabeledField("Titlu", s.title) { onChange(s.copy(title = it)) }
        LabeledField("Titular", s.holderName) { onChange(s.copy(holderName = it)) }
        LabeledField("CNP", s.cnp) { onChange(s.copy(cnp = it)) }
        LabeledField("Număr document", s.documentNumber) { onChange(s.copy(documentNumber = it)) }
        LabeledField("Număr înmatriculare", s.vehiclePlate) { onChange(s.copy(vehiclePlate = it)) }
        LabeledField("VIN", s.vin) { onChange(s.copy(vin = it)) }
        LabeledField("Marcă / model", s.vehicleMakeModel) { onChange(s.copy(vehicleMakeModel = it)) }
        LabeledField("Asigurator", s.insurer) { onChange(s.copy(insurer = it)) }
        // Dates are kept as the typed text. Only ISO text such as the label asks for is read as a
        // date by daysUntil in HomeScreen; anything else counts as having no date.
        LabeledField("Valabil de la (AAAA-LL-ZZ)", s.validFrom) { onChange(s.copy(validFrom = it)) }
        LabeledField("Data expirării (AAAA-LL-ZZ)", s.expiryDate) { onChange(s.copy(expiryDate = it)) }
        LabeledField("Note", s.notes, false) { onChange(s.copy(notes = it)) }
        LabeledField("Categorie", s.customCategory) { onChange(s.copy(customCategory = it)) }
        LabeledField("Zile memento (ex. 30,14,7,1,0)", s.reminderDays) { onChange(s.copy(reminderDays = it)) }
        // The first option is null, meaning no person, and choosing it stores an empty personId
        // through orEmpty. The button falls back to "Fără persoană" whenever no profile has the
        // stored id, which includes an id whose profile no longer exists.
        Picker(people.firstOrNull { it.id == s.personId }?.let { "Persoană: ${it.name}" } ?: "Fără persoană", listOf(null) + people, { it?.name ?: "Fără persoană" }) { onChange(s.copy(personId = it?.id.orEmpty())) }
        // Works like the person picker, but options are labelled by plate and the result is stored
        // in vehicleId.
        Picker(vehicles.firstOrNull { it.id == s.vehicleId }?.let { "Vehicul: ${it.plate}" } ?: "Fără vehicul", listOf(null) + vehicles, { it?.plate ?: "Fără vehicul" }) { onChange(s.copy(vehicleId = it?.id.orEmpty())) }
        SwitchRow("Favorit", s.favorite) { onChange(s.copy(favorite = it)) }
        // Passes the state exactly as received. Nothing is checked or normalised here before
        // onSave.
        Button({ onSave(s) }, Modifier.fillMaxWidth()) { Text("Salvează") }
    }
}
