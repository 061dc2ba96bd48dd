package ro.alrezo.portofeldigital.v30

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import ro.alrezo.portofeldigital.WalletTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import java.io.File

class SignatureCaptureActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        setContent { WalletTheme {
            val strokes = remember { mutableStateListOf<List<Offset>>() }
            var current by remember { mutableStateOf(listOf<Offset>()) }
            var size by remember { mutableStateOf(IntSize.Zero) }
            var hint by remember { mutableStateOf(false) }
            val endStroke = { if (current.isNotEmpty()) strokes += current; current = emptyList() }
            Scaffold { pad ->
                Column(Modifier.fillMaxSize().padding(pad).padding(16.dp), Arrangement.spacedBy(12.dp)) {
                    Text("Semnătură", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                    androidx.compose.foundation.Canvas(Modifier.fillMaxWidth().weight(1f).border(1.dp, MaterialTheme.colorScheme.outline).background(Color.White).onSizeChanged { size = it }
                        .pointerInput(Unit) { detectDragGestures(onDragStart = { hint = false; current = listOf(it) }, onDragEnd = endStroke, onDragCancel = endStroke) { c, _ -> current = current + c.position } }) {
                        drawIntoCanvas { drawStrokes(it.nativeCanvas, strokes + listOf(current)) }
                    }
                    if (hint) Text("Desenează semnătura mai întâi.", color = MaterialTheme.colorScheme.error)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton({ strokes.clear(); current = emptyList() }) { Text("Șterge") }
                        OutlinedButton({ setResult(RESULT_CANCELED); finish() }) { Text("Anulează") }
                        Button({ if (strokes.isEmpty()) hint = true else save(strokes, size) }) { Text("Salvează") }
                    }
                }
            }
        } }
    }

    // Transparent PNG of the drawing area's pixel size, so the signature can be laid over a document.
    private fun save(strokes: List<List<Offset>>, size: IntSize) {
        val bitmap = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888)
        drawStrokes(Canvas(bitmap), strokes)
        val file = File(File(filesDir, "signatures").apply { mkdirs() }, "signature_${System.currentTimeMillis()}.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        setResult(RESULT_OK, Intent().putExtra("signature_path", file.absolutePath)); finish()
    }

    private val ink = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = android.graphics.Color.BLACK; style = Paint.Style.STROKE; strokeWidth = 6f; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND }

    private fun drawStrokes(canvas: Canvas, strokes: List<List<Offset>>) = strokes.filter { it.isNotEmpty() }.forEach { s ->
        canvas.drawPath(Path().apply { moveTo(s[0].x, s[0].y); s.forEach { lineTo(it.x, it.y) } }, ink)
    }
}
