/*
 * Previews a document image under each EnhanceMode and lets the user confirm one. The chosen mode
 * is local state, and the filtered bitmap is rebuilt only when the source or the mode changes.
 * Confirm hands that same bitmap to onConfirm, and Close calls onCancel. COLOR passes the source
 * through unchanged. Every other mode removes colour, and DOCUMENT also stretches the contrast.
 */
package ro.alrezo.portofeldigital

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun EnhanceScreen(source: Bitmap, onCancel: () -> Unit, onConfirm: (Bitmap) -> Unit) {
    // Starts on COLOR, so the first preview is the untouched source. Plain remember means the
    // choice resets after a configuration change.
    var mode by remember { mutableStateOf(EnhanceMode.COLOR) }
    // remember caches only the latest source and mode pair. Going back to an earlier mode runs
    // enhance again and makes a fresh bitmap.
    val processed = remember(source, mode) { enhance(source, mode) }
    Scaffold(topBar = { Row(Modifier.fillMaxWidth().padding(10.dp), verticalAlignment = Alignment.CenterVertically) { IconButton(onClick = onCancel) { Icon(Icons.Default.Close, "Anulează") }; Column(Modifier.weight(1f)) { Text("Îmbunătățește imaginea", fontWeight = FontWeight.Bold); Text("Alege varianta și confirmă", style = MaterialTheme.typography.bodySmall) } } }) { pad ->
        Column(Modifier.fillMaxSize().padding(pad).padding(16.dp), Arrangement.spacedBy(12.dp)) {
            Card(Modifier.fillMaxWidth().weight(1f), shape = RoundedCornerShape(20.dp)) {
                Box(Modifier.fillMaxSize().background(Color(0xFF111318)), contentAlignment = Alignment.Center) {
                    Image(processed.asImageBitmap(), "Previzualizare", contentScale = ContentScale.Fit, modifier = Modifier.fillMaxSize())
                }
            }
            // One chip per EnhanceMode entry; only the chip equal to mode shows as selected.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { EnhanceMode.entries.forEach { m -> FilterChip(mode == m, { mode = m }, label = { Text(m.label) }) } }
            // In COLOR mode onConfirm receives the very same Bitmap object as source, not a copy.
            Button(onClick = { onConfirm(processed) }, modifier = Modifier.fillMaxWidth().height(54.dp)) { Icon(Icons.Default.Check, null); Spacer(Modifier.width(8.dp)); Text("Confirmă") }
        }
    }
}

// COLOR returns the source itself; the other modes draw a new ARGB_8888 copy through a colour matrix.
private fun enhance(source: Bitmap, mode: EnhanceMode): Bitmap {
    if (mode == EnhanceMode.COLOR) return source
    // Zero saturation maps each pixel to grey, so every mode that reaches this line yields a
    // greyscale result.
    val m = ColorMatrix().apply { setSaturation(0f) }
    // DOCUMENT: contrast 1.6 around mid-grey, so 128 stays 128 while lighter and darker tones spread apart.
    if (mode == EnhanceMode.DOCUMENT) m.postConcat(ColorMatrix(floatArrayOf(1.6f, 0f, 0f, 0f, -76.8f, 0f, 1.6f, 0f, 0f, -76.8f, 0f, 0f, 1.6f, 0f, -76.8f, 0f, 0f, 0f, 1f, 0f)))
    // Drawing into a new bitmap of the same size leaves the source untouched, and ARGB_8888 keeps
    // its alpha.
    val out = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
    // Drawing at the origin with the filter paint sends every pixel through the matrix in one
    // pass.
    Canvas(out).drawBitmap(source, 0f, 0f, Paint().apply { colorFilter = ColorMatrixColorFilter(m) })
    return out
}
