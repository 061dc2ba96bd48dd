package ro.alrezo.portofeldigital.v30

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PrimaryScrollableTabRow
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import ro.alrezo.portofeldigital.LabeledField
import ro.alrezo.portofeldigital.SecretField
import ro.alrezo.portofeldigital.SwitchRow
import ro.alrezo.portofeldigital.data.AdvancedState
import ro.alrezo.portofeldigital.data.DocumentRecord
import ro.alrezo.portofeldigital.data.FamilyPermission
import ro.alrezo.portofeldigital.data.PersonProfile
import ro.alrezo.portofeldigital.data.VehicleProfile
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

@Composable internal fun shareLabel() = Text("Partajează")
@Composable internal fun verifiedLabel() = Text("Verificat")
@Composable internal fun analyzeLabel() = Text("Analizează")
@Composable internal fun watermarkLabel() = Text("Watermark")
@Composable internal fun redactLabel() = Text("Redactează")
@Composable internal fun signatureLabel() = Text("Semnătură")

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HubScreen(initialTab: Int, docs: List<DocumentRecord>, people: List<PersonProfile>, vehicles: List<VehicleProfile>, advanced: AdvancedState, message: String?, onBack: () -> Unit, onUpdate: (AdvancedState) -> Unit, onDismissMessage: () -> Unit, onExport: () -> Unit, onUpload: (String) -> Unit, onDownload: (String) -> Unit, onShare: (DocumentRecord) -> Unit, onToggleVault: (DocumentRecord) -> Unit, onSetVaultPin: (String) -> Unit, onVerifyVault: (String) -> Boolean, onMarkVerified: (DocumentRecord) -> Unit, onWatermark: (DocumentRecord) -> Unit, onRedact: (DocumentRecord) -> Unit, onAnalyze: (DocumentRecord) -> Unit, onSignature: (DocumentRecord) -> Unit, onLog: (DocumentRecord, String, String) -> Unit) {
    var tab by rememberSaveable { mutableIntStateOf(initialTab) }
    Scaffold(topBar = { TopAppBar(title = { Text("Centru avansat") }, navigationIcon = { IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Înapoi") } }) }) { pad ->
        Column(Modifier.fillMaxSize().padding(pad)) {
            message?.let { Card(Modifier.fillMaxWidth().padding(12.dp)) { Row(Modifier.padding(start = 14.dp), verticalAlignment = Alignment.CenterVertically) { Text(it, Modifier.weight(1f)); TextButton(onDismissMessage) { Text("OK") } } } }
            PrimaryScrollableTabRow(tab, edgePadding = 0.dp) { listOf("Instrumente", "Seif", "Cloud", "Conformitate", "Familie", "Istoric").forEachIndexed { i, t -> Tab(tab == i, { tab = i }, text = { Text(t) }) } }
            when (tab) {
                0 -> if (docs.isEmpty()) Text("Niciun document.", Modifier.padding(16.dp)) else LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(docs.size, key = ToolsItemsKey({ (it as DocumentRecord).id }, docs), contentType = ToolsItemsContentType(ToolsItemsNoKey, docs)) { i -> Card(Modifier.fillMaxWidth()) { ToolsCardContent(docs[i], onShare, onMarkVerified, onAnalyze, onWatermark, onRedact, onSignature).Content(this) } }
                }
                1 -> VaultTab(docs, advanced.hiddenDocumentIds, onToggleVault, onSetVaultPin, onVerifyVault)
                2 -> CloudTab(advanced, onUpdate, onUpload, onDownload)
                3 -> TabColumn {
                    vehicles.forEach { v -> val r = ComplianceEngine.vehicle(v, docs)
                        Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(14.dp)) { Text(v.plate, fontWeight = FontWeight.Bold); Text("Scor: ${r.score}% • ${r.label}"); Text("OK ${r.ok} • Atenție ${r.warning} • Expirate ${r.expired} • Lipsă ${r.missing}") } } }
                    val groups = DuplicateDetector.groups(docs)
                    if (groups.isEmpty()) Text("Nu există duplicate.") else { Text("Duplicate posibile", fontWeight = FontWeight.Bold); groups.forEach { g -> Text(g.joinToString(" • ") { it.title }) } }
                    Button(onExport) { Text("Exportă dosar PDF") }
                }
                4 -> TabColumn {
                    people.forEach { p -> val perm = advanced.permissions.firstOrNull { it.personId == p.id } ?: FamilyPermission(p.id)
                        val set = { u: FamilyPermission -> onUpdate(advanced.copy(permissions = listOf(u) + advanced.permissions.filterNot { it.personId == p.id })) }
                        Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(14.dp)) { Text(p.name, fontWeight = FontWeight.Bold)
                            SwitchRow("Vizualizare", perm.canView) { set(perm.copy(canView = it)) }; SwitchRow("Editare", perm.canEdit) { set(perm.copy(canEdit = it)) }; SwitchRow("Partajare", perm.canShare) { set(perm.copy(canShare = it)) } } } }
                }
                else -> HistoryTab(docs, advanced, onLog, onUpdate)
            }
        }
    }
}

@Composable private fun VaultTab(docs: List<DocumentRecord>, hidden: Set<String>, onToggleVault: (DocumentRecord) -> Unit, onSetVaultPin: (String) -> Unit, onVerifyVault: (String) -> Boolean) {
    var pin by remember { mutableStateOf("") }
    var unlockPin by remember { mutableStateOf("") }
    // null until an unlock attempt; the unlock lasts while this tab stays shown.
    var unlocked by remember { mutableStateOf<Boolean?>(null) }
    TabColumn {
        SecretField("PIN seif", pin) { pin = it }
        Button({ onSetVaultPin(pin) }) { Text("Setează PIN seif") }
        SecretField("PIN seif pentru deblocare", unlockPin) { unlockPin = it }
        Button({ unlocked = onVerifyVault(unlockPin) }) { Text("Deblochează seiful") }
        if (unlocked == false) Text("PIN seif greșit", color = MaterialTheme.colorScheme.error)
        if (unlocked == true) docs.forEach { d -> val h = d.id in hidden; Row(verticalAlignment = Alignment.CenterVertically) { Text("${d.type.emoji} ${d.title}", Modifier.weight(1f)); Text(if (h) "Ascuns" else "Vizibil", Modifier.padding(horizontal = 8.dp)); Switch(h, { onToggleVault(d) }) } }
    }
}

@Composable private fun CloudTab(advanced: AdvancedState, onUpdate: (AdvancedState) -> Unit, onUpload: (String) -> Unit, onDownload: (String) -> Unit) {
    val s = advanced.sync
    var enabled by remember { mutableStateOf(s.enabled) }
    var endpoint by remember { mutableStateOf(s.endpoint) }
    var token by remember { mutableStateOf(s.token) }
    var auto by remember { mutableStateOf(s.autoSync) }
    var wifi by remember { mutableStateOf(s.wifiOnly) }
    var pass by remember { mutableStateOf("") }
    TabColumn {
        SwitchRow("Sincronizare activă", enabled) { enabled = it }
        LabeledField("Endpoint HTTPS", endpoint, type = KeyboardType.Uri) { endpoint = it }
        LabeledField("Token", token) { token = it }
        SwitchRow("Sincronizare automată", auto) { auto = it }
        SwitchRow("Doar Wi-Fi", wifi) { wifi = it }
        Button({ onUpdate(advanced.copy(sync = s.copy(enabled = enabled, endpoint = endpoint, token = token, autoSync = auto, wifiOnly = wifi))) }) { Text("Salvează setările") }
        SecretField("Parolă backup cloud", pass, KeyboardType.Password) { pass = it }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { Button({ onUpload(pass) }) { Text("Încarcă backup") }; Button({ onDownload(pass) }) { Text("Restaurează backup") } }
        Text("Ultima sincronizare: ${if (s.lastSyncAt == 0L) "niciodată" else date(s.lastSyncAt)}")
        Text("În coadă offline: ${advanced.offlineQueue.size}")
    }
}

@Composable private fun HistoryTab(docs: List<DocumentRecord>, advanced: AdvancedState, log: (DocumentRecord, String, String) -> Unit, onUpdate: (AdvancedState) -> Unit) {
    val title = { id: String -> docs.firstOrNull { it.id == id }?.title ?: id }
    var minutes by remember { mutableStateOf(advanced.shareDefaultMinutes.toString()) }
    var panic by remember { mutableStateOf(advanced.panicLockEnabled) }
    TabColumn {
        docs.forEach { d -> Row(verticalAlignment = Alignment.CenterVertically) { Text(d.title, Modifier.weight(1f)); TextButton({ log(d, "SNOOZE", "7 zile") }) { Text("Amână 7 zile") }; TextButton({ log(d, "REZOLVAT", "Rezolvat manual") }) { Text("Rezolvat") } } }
        Text("Istoric", fontWeight = FontWeight.Bold)
        advanced.reminderHistory.forEach { Text("${date(it.at)} • ${title(it.documentId)} • ${it.action} • ${it.note}") }
        Text("Verificări", fontWeight = FontWeight.Bold)
        advanced.verifications.forEach { Text("${date(it.checkedAt)} • ${title(it.documentId)} • ${it.status} • ${it.provider}") }
        LabeledField("Minute pachet partajare", minutes, type = KeyboardType.Number) { minutes = it.filter(Char::isDigit) }
        SwitchRow("Blocare panică", panic) { panic = it }
        Button({ onUpdate(advanced.copy(shareDefaultMinutes = minutes.toIntOrNull() ?: advanced.shareDefaultMinutes, panicLockEnabled = panic)) }) { Text("Salvează") }
    }
}

@Composable private fun TabColumn(content: @Composable ColumnScope.() -> Unit) = Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), Arrangement.spacedBy(8.dp), content = content)



private fun date(millis: Long) = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()))
