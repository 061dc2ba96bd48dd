/*
 * Draws the body of a vehicle card. It has a header row with the photo, the plate, the make and
 * model, a photo button and a chevron. Below that come one status chip per essential document
 * type, an alert summary and, when present, a masked VIN. All data comes in through parameters,
 * and the caller supplies the alert count and chooses which document types are essential.
 */
package ro.alrezo.portofeldigital

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ro.alrezo.portofeldigital.data.DocumentRecord
import ro.alrezo.portofeldigital.data.DocumentType
import ro.alrezo.portofeldigital.data.VehicleProfile

/**
 * Declared on ColumnScope, so it can only be called from inside a Column's content.
 */
@Composable
fun ColumnScope.VehicleCardContent(
    vehicle: VehicleProfile,
    alerts: Int,
    essential: List<DocumentType>,
    docs: List<DocumentRecord>,
    onPhoto: (VehicleProfile) -> Unit
) {
    Column(
        modifier = Modifier.padding(18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            ProfilePhoto(vehicle.photoPath, "🚗", 72)
            Spacer(Modifier.width(14.dp))
            // The weight makes the text column take all leftover row width, which pushes the
            // button column to the right edge.
            Column(Modifier.weight(1f)) {
                // A blank plate, including a whitespace-only one, falls back to a placeholder
                // label.
                Text(
                    vehicle.plate.ifBlank { "Fără număr" },
                    fontSize = 21.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    vehicle.makeModel.ifBlank { "Vehicul" },
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // The lambda is remembered with onPhoto and vehicle as keys, so the same instance
                // is reused until either changes; it hands the whole profile back to the caller.
                IconButton(onClick = remember(onPhoto, vehicle) { { onPhoto(vehicle) } }) {
                    Text("📷")
                }
                Icon(Icons.Default.ChevronRight, "Deschide")
            }
        }

        Spacer(Modifier.height(12.dp))

        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Each essential type gets its own chip, in list order, and every chip receives the
            // full docs list.
            essential.forEach { type ->
                MiniVehicleStatus(type, docs)
            }
        }

        Spacer(Modifier.height(10.dp))

        // Any positive count switches both the text and the colour to the error variant; zero
        // shows the all-clear message.
        Text(
            if (alerts > 0) {
                "⚠️ $alerts documente necesită atenție"
            } else {
                "✅ Documente auto fără alerte apropiate"
            },
            color = if (alerts > 0) {
                MaterialTheme.colorScheme.error
            } else {
                MaterialTheme.colorScheme.primary
            },
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold
        )

        if (vehicle.vin.isNotBlank()) {
            // Only the last six characters follow the mask; takeLast returns the whole VIN when it
            // is shorter, so a 4-character VIN shows all 4.
            Text(
                "VIN •••••${vehicle.vin.takeLast(6)}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp
            )
        }
    }
}
