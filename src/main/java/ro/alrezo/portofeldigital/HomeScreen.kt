/*
 * Builds the main screen: a drawer menu, tabs for documents, people and vehicles, inline add forms
 * and a type-choice dialog. The lists arrive as parameters, and every change goes out through
 * callbacks. Two integers drive the screen: the selected tab, and which form is open. The floating
 * button opens form section + 1, and switching tabs closes any open form. daysUntil supplies
 * expiry status, and a count of 30 days or fewer marks an item as due. The file also holds small
 * inputs that other screens reuse: LabeledField, SwitchRow, Picker and ProfilePhoto.
 */
package ro.alrezo.portofeldigital

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import ro.alrezo.portofeldigital.data.DocumentRecord
import ro.alrezo.portofeldigital.data.DocumentType
import ro.alrezo.portofeldigital.data.PersonProfile
import ro.alrezo.portofeldigital.data.VehicleProfile
import java.time.LocalDate
import java.time.temporal.ChronoUnit

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(docs: List<DocumentRecord>, people: List<PersonProfile>, vehicles: List<VehicleProfile>, onAdd: (DocumentType) -> Unit, onScan: (DocumentType) -> Unit, onOpen: (DocumentRecord) -> Unit, onDelete: (DocumentRecord) -> Unit, onFavorite: (DocumentRecord) -> Unit, onSettings: () -> Unit, onAdvanced: () -> Unit, onAddPerson: (String, String, String) -> Unit, onAddVehicle: (String, String, String, String) -> Unit, onScanForVehicle: (DocumentType, VehicleProfile) -> Unit, onPersonPhoto: (PersonProfile) -> Unit, onVehiclePhoto: (VehicleProfile) -> Unit, onOpenHubTab: (Int) -> Unit) {
    // Opening and closing the drawer are suspend calls, so the click handlers launch them in the
    // coroutine scope below.
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    // rememberSaveable keeps the chosen tab across rotation, while dialog uses plain remember and
    // is lost.
    var section by rememberSaveable { mutableIntStateOf(0) }
    // 0 = none, 1 = new document, 2 = new person, 3 = new vehicle.
    var dialog by remember { mutableIntStateOf(0) }
    // Shared by the cancel buttons and dialog dismissals to return to no form.
    val close = { dialog = 0 }
    ModalNavigationDrawer(drawerContent = { ModalDrawerSheet {
        Text("Meniu", Modifier.padding(20.dp), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        // The drawer-close block is launched, and then the callback runs at once without waiting
        // for the drawer to finish closing.
        NavigationDrawerItem(label = { Text("Setări") }, selected = false, icon = { Icon(Icons.Default.Settings, null) }, onClick = { scope.launch(block = HomeCloseDrawerA(drawerState)); onSettings() })
        NavigationDrawerItem(label = { Text("Centru avansat") }, selected = false, icon = { Icon(Icons.Default.Dashboard, null) }, onClick = { scope.launch(block = HomeCloseDrawerA(drawerState)); onAdvanced() })
        HorizontalDivider(Modifier.padding(vertical = 8.dp))
        // The label's position in this list is the index passed to onOpenHubTab, so reordering the
        // labels changes what each item sends.
        listOf("Instrumente", "Seif", "Cloud", "Conformitate", "Familie", "Istoric").forEachIndexed { i, label -> NavigationDrawerItem(label = { Text(label) }, selected = false, onClick = { scope.launch(block = HomeCloseDrawerB(drawerState)); onOpenHubTab(i) }) }
    } }, drawerState = drawerState) {
        // section + 1 maps tabs 0, 1 and 2 to forms 1, 2 and 3. The label list is indexed by
        // section, so it needs exactly one entry per tab.
        Scaffold(topBar = { TopAppBar(title = { Text("Portofel Digital") }, navigationIcon = { IconButton({ scope.launch(block = HomeOpenDrawer(drawerState)) }) { Icon(Icons.Default.Menu, "Meniu") } }) },
            floatingActionButton = { ExtendedFloatingActionButton({ dialog = section + 1 }) { Icon(Icons.Default.Add, null); Spacer(Modifier.width(8.dp)); Text(listOf("Adaugă document", "Adaugă persoană", "Adaugă vehicul")[section]) } }) { pad ->
            Column(Modifier.fillMaxSize().padding(pad)) {
                // Clearing dialog on a tab change drops any form that is half filled.
                PrimaryTabRow(section) { listOf("Documente", "Persoane", "Vehicule").forEachIndexed { i, t -> Tab(section == i, { section = i; dialog = 0 }, text = { Text(t) }) } }
                // The add forms stay in this window, above the list, rather than in a dialog.
                if (dialog == 2) { var name by remember { mutableStateOf("") }; var cnp by remember { mutableStateOf("") }; var rel by remember { mutableStateOf("Eu") }
                    // Save closes the form first and then passes the raw text unchecked to
                    // onAddPerson.
                    FormCard("Persoană nouă", close, { dialog = 0; onAddPerson(name, cnp, rel) }) { LabeledField("Nume", name) { name = it }; LabeledField("CNP", cnp) { cnp = it }; LabeledField("Relație", rel) { rel = it } } }
                if (dialog == 3) { var plate by remember { mutableStateOf("") }; var vin by remember { mutableStateOf("") }; var model by remember { mutableStateOf("") }; var owner by remember { mutableStateOf<PersonProfile?>(null) }
                    // No chosen owner is sent as an empty id through orEmpty.
                    FormCard("Vehicul nou", close, { dialog = 0; onAddVehicle(plate, vin, model, owner?.id.orEmpty()) }) { LabeledField("Număr înmatriculare", plate) { plate = it }; LabeledField("VIN", vin) { vin = it }; LabeledField("Marcă / model", model) { model = it }
                        Picker(owner?.let { "Proprietar: ${it.name}" } ?: "Fără proprietar", listOf(null) + people, { it?.name ?: "Fără proprietar" }) { owner = it } } }
                // Bottom padding keeps the last card clear of the FAB.
                val listPad = PaddingValues(12.dp, 12.dp, 12.dp, 88.dp)
                // Any section other than 0 or 1 falls to the vehicle list.
                when (section) {
                    0 -> DocumentList(docs, listPad, onOpen, onDelete, onFavorite)
                    1 -> LazyColumn(contentPadding = listPad, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Items are keyed through PeopleItemKey with each profile's id. The badge
                        // counts the documents whose personId equals that id, scanning all docs
                        // for each person.
                        items(people.size, key = PeopleItemKey({ it.id }, people), contentType = PeopleItemContentType(PeopleItemsDefaultContentType, people)) { i -> val p = people[i]; Card(Modifier.fillMaxWidth()) { with(PersonCardContent(p, onPersonPhoto, docs.count { it.personId == p.id })) { invoke() } } }
                    }
                    else -> LazyColumn(contentPadding = listPad, verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        // The documents for each vehicle are filtered by vehicleId on every
                        // composition of its item.
                        items(vehicles) { v ->
                            val vd = docs.filter { it.vehicleId == v.id }
                            Column {
                                // The count includes documents already expired, since any negative
                                // day count also passes the 30-day test. Documents with no
                                // parsable date are not counted.
                                Card(Modifier.fillMaxWidth()) { VehicleCardContent(v, vd.count { d -> daysUntil(d.expiryDate)?.let { it <= 30 } == true }, ESSENTIAL, vd, onVehiclePhoto) }
                                // One scan button per ESSENTIAL type, each passing that type and
                                // this vehicle to onScanForVehicle. The row scrolls sideways so
                                // all of them fit.
                                Row(Modifier.horizontalScroll(rememberScrollState()).padding(top = 6.dp), Arrangement.spacedBy(6.dp)) { ESSENTIAL.forEach { t -> FilledTonalButton({ onScanForVehicle(t, v) }, contentPadding = PaddingValues(horizontal = 10.dp)) { Text("Scanează ${t.emoji}", fontSize = 12.sp) } } }
                            }
                        }
                    }
                }
            }
        }
    }
    // The type chooser has an empty confirm slot because each row has its own "Manual" and
    // "Scanează" buttons. Both buttons clear dialog before calling out.
    if (dialog == 1) AlertDialog(onDismissRequest = close, confirmButton = {}, dismissButton = { TextButton(close) { Text("Anulează") } }, title = { Text("Alege tipul documentului") }, text = {
        Column(Modifier.verticalScroll(rememberScrollState())) { DocumentType.values().forEach { t -> Row(verticalAlignment = Alignment.CenterVertically) { Text("${t.emoji} ${t.label}", Modifier.weight(1f)); TextButton({ dialog = 0; onAdd(t) }) { Text("Manual") }; TextButton({ dialog = 0; onScan(t) }) { Text("Scanează") } } } }
    })
}

/**
 * Vehicle document types in the order used for the scan buttons. The same list is passed to
 * VehicleCardContent.
 */
private val ESSENTIAL = listOf(DocumentType.VEHICLE_REGISTRATION, DocumentType.RCA, DocumentType.ITP, DocumentType.ROAD_TAX)

// Days from today to an ISO date; null when blank or unparsable.
private fun daysUntil(date: String) = runCatching { ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(date)) }.getOrNull()

/**
 * Lists documents with an expiry line and favourite and delete buttons. Deletion goes through a
 * confirm dialog, driven by the record held in toDelete.
 */
@Composable
private fun DocumentList(docs: List<DocumentRecord>, pad: PaddingValues, onOpen: (DocumentRecord) -> Unit, onDelete: (DocumentRecord) -> Unit, onFavorite: (DocumentRecord) -> Unit) {
    var toDelete by remember { mutableStateOf<DocumentRecord?>(null) }
    val cs = MaterialTheme.colorScheme
    // The empty message is drawn above the LazyColumn, not in place of it.
    if (docs.isEmpty()) Text("Niciun document salvat.", Modifier.padding(24.dp), color = cs.onSurfaceVariant)
    LazyColumn(contentPadding = pad, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        items(docs) { d ->
            val days = daysUntil(d.expiryDate)
            // soon is also true for documents that have already expired.
            val soon = days != null && days <= 30
            Card({ onOpen(d) }, Modifier.fillMaxWidth()) { Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(d.type.emoji, fontSize = 28.sp)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(d.title, fontWeight = FontWeight.Bold)
                    // Branch order matters: a negative count is caught by "Expirat" before the
                    // soon test, so "Expiră în" only ever shows 0 to 30. For example, 12 days
                    // shows "Expiră în 12 zile" in the error colour, and 45 days shows the
                    // valid-until date.
                    Text(when { days == null -> "Fără dată de expirare"; days < 0 -> "Expirat"; soon -> "Expiră în $days zile"; else -> "Valabil până la ${d.expiryDate}" }, color = if (soon) cs.error else cs.onSurfaceVariant, fontSize = 13.sp)
                    // Because soon covers expired documents too, those also get the raw date line.
                    if (soon) Text(d.expiryDate, color = cs.onSurfaceVariant, fontSize = 12.sp)
                }
                IconButton({ onFavorite(d) }) { Icon(if (d.favorite) Icons.Default.Star else Icons.Default.StarBorder, "Favorit") }
                // Tapping delete only stores the record; onDelete runs later, from the dialog.
                IconButton({ toDelete = d }) { Icon(Icons.Default.Delete, "Șterge") }
            } }
        }
    }
    // Both buttons clear toDelete first. Confirm then deletes the record captured when the dialog
    // opened.
    toDelete?.let { d -> AlertDialog(onDismissRequest = { toDelete = null }, confirmButton = { TextButton({ toDelete = null; onDelete(d) }) { Text("Șterge") } }, dismissButton = { TextButton({ toDelete = null }) { Text("Anulează") } }, title = { Text("Ștergi documentul?") }, text = { Text(d.title) }) }
}

/**
 * Zero bottom padding lets the form sit directly above the list's own top padding.
 */
@Composable
private fun FormCard(title: String, onCancel: () -> Unit, onSave: () -> Unit, content: @Composable ColumnScope.() -> Unit) = Card(Modifier.fillMaxWidth().padding(12.dp, 12.dp, 12.dp, 0.dp)) {
    Column(Modifier.padding(16.dp), Arrangement.spacedBy(8.dp)) { Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold); content()
        Row(Modifier.fillMaxWidth(), Arrangement.End) { TextButton(onCancel) { Text("Anulează") }; Button(onSave) { Text("Salvează") } } }
}

/**
 * Full-width outlined field. Only callers passing singleLine = false get multi-line input, as the
 * editor's notes field does.
 */
@Composable
internal fun LabeledField(label: String, value: String, singleLine: Boolean = true, type: KeyboardType = KeyboardType.Text, onValue: (String) -> Unit) =
    OutlinedTextField(value, onValue, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = singleLine, keyboardOptions = KeyboardOptions(keyboardType = type))

/**
 * The label takes all the leftover width, which pushes the switch to the end of the row.
 */
@Composable
internal fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) = Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) { Text(label, Modifier.weight(1f)); Switch(checked, onChange) }

// A button showing the current choice; tapping it lists the options.
@Composable
internal fun <T> Picker(text: String, options: List<T>, label: (T) -> String, onPick: (T) -> Unit) {
    // Whether the menu is open is local state, so each Picker instance tracks its own menu.
    var open by remember { mutableStateOf(false) }
    Box { OutlinedButton({ open = true }) { Text(text) }
        // A pick closes the menu before calling onPick, while a dismiss closes it with no pick.
        // Options may include null, as the person, vehicle and owner pickers pass.
        DropdownMenu(open, { open = false }) { options.forEach { o -> DropdownMenuItem({ Text(label(o)) }, { open = false; onPick(o) }) } } }
}

/**
 * Round avatar showing the image at path cropped to fill the circle. The emoji is shown instead
 * when the path is blank or the file fails to decode. For example, size 56 gives a 56 dp circle
 * with 28 sp emoji text.
 */
@Composable
fun ProfilePhoto(path: String, emoji: String, size: Int = 56) {
    // A blank path skips decoding entirely, and remember keyed on path decodes each file once.
    val bitmap = remember(path) { if (path.isBlank()) null else BitmapFactory.decodeFile(path)?.asImageBitmap() }
    Box(Modifier.size(size.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primaryContainer), contentAlignment = Alignment.Center) {
        if (bitmap != null) Image(bitmap, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) else Text(emoji, fontSize = (size / 2).sp)
    }
}

@Composable
fun MiniVehicleStatus(type: DocumentType, docs: List<DocumentRecord>) {
    // Latest record of the type wins; a blank expiry counts as the latest, as in ComplianceEngine.
    val record = docs.filter { it.type == type }.maxByOrNull { it.expiryDate.ifBlank { "9999-12-31" } }
    val days = record?.let { daysUntil(it.expiryDate) }
    val cs = MaterialTheme.colorScheme
    // Checks run in order: missing, expired, within 30 days, then OK. A record whose date is blank
    // or won't parse has null days and shows "OK".
    val (label, bg, fg) = when {
        record == null -> Triple("Lipsă", cs.surfaceVariant, cs.onSurfaceVariant)
        days != null && days < 0 -> Triple("Expirat", cs.errorContainer, cs.onErrorContainer)
        days != null && days <= 30 -> Triple("Curând", cs.tertiaryContainer, cs.onTertiaryContainer)
        else -> Triple("OK", cs.primaryContainer, cs.onPrimaryContainer)
    }
    Surface(shape = RoundedCornerShape(8.dp), color = bg, contentColor = fg) { Text("${type.emoji} $label", Modifier.padding(horizontal = 6.dp, vertical = 4.dp), fontSize = 11.sp) }
}
