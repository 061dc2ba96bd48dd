/*
 * Shows one document's card in Compose and sends each button press back to the caller. The six
 * callbacks come in through the constructor, and each one receives the record this card was built
 * with. The card keeps no state of its own, so every press goes straight to the caller's lambda.
 */
package ro.alrezo.portofeldigital.v30

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import ro.alrezo.portofeldigital.data.DocumentRecord

// Card body for one document: its title and two rows of tool buttons.
internal class ToolsCardContent(
    private val record: DocumentRecord,
    private val onShare: (DocumentRecord) -> Unit,
    private val onVerified: (DocumentRecord) -> Unit,
    private val onAnalyze: (DocumentRecord) -> Unit,
    private val onWatermark: (DocumentRecord) -> Unit,
    private val onRedact: (DocumentRecord) -> Unit,
    private val onSignature: (DocumentRecord) -> Unit,
) {
    @Composable
    @Suppress("CognitiveComplexMethod")
    fun Content(
        _columnScope: ColumnScope,
    ) {
        Column(Modifier.padding(14.dp)) {
            // The heading is the record type's emoji, a space, then the record's title, drawn in
            // bold.
            Text("${record.type.emoji} ${record.title}", fontWeight = FontWeight.Bold)
            // The first row holds the share, verified and analyze buttons, from left to right.
            Row {
                // Each click lambda captures record, so the callback gets this card's document
                // with no lookup.
                TextButton(onClick = { onShare(record) }) {
                    shareLabel()
                }
                TextButton(onClick = { onVerified(record) }) {
                    verifiedLabel()
                }
                TextButton(onClick = { onAnalyze(record) }) {
                    analyzeLabel()
                }
            }
            // The second row holds the watermark, redact and signature buttons, in that order.
            Row {
                TextButton(onClick = { onWatermark(record) }) {
                    watermarkLabel()
                }
                TextButton(onClick = { onRedact(record) }) {
                    redactLabel()
                }
                TextButton(onClick = { onSignature(record) }) {
                    signatureLabel()
                }
            }
        }
    }
}
