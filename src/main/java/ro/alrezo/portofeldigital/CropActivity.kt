package ro.alrezo.portofeldigital

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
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
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.io.File
import java.io.FileOutputStream
import kotlin.math.roundToInt

/**
 * Decodes the image file named by the input extra and shows it in CropScreen. On confirm, it cuts
 * the chosen margins out, saves the result as a JPEG in private storage and returns that file's
 * path. If the image can't be decoded or saving fails, it reports RESULT_CANCELED instead.
 */
class CropActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE blocks screenshots and screen recording, and hides the window's content in
        // the recent-apps view.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        val bitmap = BitmapFactory.decodeFile(intent.getStringExtra(EXTRA_INPUT_PATH).orEmpty())
        // A failed decode gives null, so the activity returns a cancelled result before any UI is
        // built.
        if (bitmap == null) {
            setResult(RESULT_CANCELED)
            finish()
            return
        }
        setContent {
            MaterialTheme(colorScheme = lightColorScheme(primary = Color(0xFF3458D4))) {
                CropScreen(
                    bitmap = bitmap,
                    onCancel = { finish() },
                ) { left, top, right, bottom ->
                    // Margins are fractions of the image size, measured inward from each edge
                    runCatching {
                        // Margins become pixel corners, e.g. width 1000, left 0.1, right 0.2: px =
                        // 100 and rx = 800, so the crop is 700 pixels wide. The coerceIn bounds
                        // always keep at least one pixel between the opposite edges.
                        val px = (left * bitmap.width).roundToInt().coerceIn(0, bitmap.width - 2)
                        val py = (top * bitmap.height).roundToInt().coerceIn(0, bitmap.height - 2)
                        // The lower bound px + 1 keeps rx past px, so the width passed to
                        // createBitmap is never zero or negative.
                        val rx = ((1f - right) * bitmap.width).roundToInt().coerceIn(px + 1, bitmap.width)
                        val ry = ((1f - bottom) * bitmap.height).roundToInt().coerceIn(py + 1, bitmap.height)
                        val cropped = Bitmap.createBitmap(bitmap, px, py, rx - px, ry - py)
                        // mkdirs makes the private folder when it is missing, and its return value
                        // is ignored when the folder already exists.
                        val dir = File(filesDir, "documents").apply { mkdirs() }
                        val file = File(dir, "crop_${System.currentTimeMillis()}.jpg")
                        // JPEG quality is 94, and use closes the stream even if compress throws.
                        FileOutputStream(file).use { cropped.compress(Bitmap.CompressFormat.JPEG, 94, it) }
                        // A crop of the whole image may be the preview's own bitmap, which must stay.
                        if (cropped !== bitmap) cropped.recycle()
                        setResult(RESULT_OK, Intent().putExtra(EXTRA_RESULT_PATH, file.absolutePath))
                        finish()
                    }.onFailure {
                        setResult(RESULT_CANCELED)
                        finish()
                    }
                }
            }
        }
    }

    /**
     * Callers put the source path under EXTRA_INPUT_PATH and read the saved crop's path back from
     * EXTRA_RESULT_PATH.
     */
    companion object {
        const val EXTRA_INPUT_PATH = "input_path"
        const val EXTRA_RESULT_PATH = "result_path"
    }
}

/**
 * Holds the four margin fractions as state and always previews the full, uncropped bitmap. The
 * sliders only change the numbers that are passed to onSave.
 */
@Composable
private fun CropScreen(bitmap: Bitmap, onCancel: () -> Unit, onSave: (Float, Float, Float, Float) -> Unit) {
    var left by remember { mutableFloatStateOf(0f) }
    var top by remember { mutableFloatStateOf(0f) }
    var right by remember { mutableFloatStateOf(0f) }
    var bottom by remember { mutableFloatStateOf(0f) }
    // The Reset button sets all four margins back to zero, which means no cropping.
    Scaffold(topBar = { Row(Modifier.fillMaxWidth().padding(10.dp), verticalAlignment = Alignment.CenterVertically) { IconButton(onClick=onCancel){ Icon(Icons.Default.Close, null)}; Column(Modifier.weight(1f)) { Text("Decupează documentul", fontWeight = FontWeight.Bold); Text("Ajustează marginile și confirmă", style = MaterialTheme.typography.bodySmall) }; FilledTonalButton({left=0f;top=0f;right=0f;bottom=0f}){Icon(Icons.Default.Restore,null);Spacer(Modifier.width(4.dp));Text("Reset")} } }) { pad ->
        Column(Modifier.fillMaxSize().padding(pad).padding(16.dp), Arrangement.spacedBy(12.dp)) {
            Card(Modifier.fillMaxWidth().weight(1f), shape = RoundedCornerShape(20.dp)) {
                Box(Modifier.fillMaxSize().background(Color(0xFF111318)), contentAlignment = Alignment.Center) {
                    Image(bitmap.asImageBitmap(), "Document", contentScale = ContentScale.Fit, modifier = Modifier.fillMaxSize())
                }
            }
            Text("Margini crop", fontWeight = FontWeight.Bold)
            // Each margin is capped at 0.45, the same as the slider range, so opposite margins add
            // up to at most 0.9. On a 1000-pixel side, at least 100 pixels are kept.
            CropSlider("Stânga", left) { left = it.coerceAtMost(0.45f) }
            CropSlider("Dreapta", right) { right = it.coerceAtMost(0.45f) }
            CropSlider("Sus", top) { top = it.coerceAtMost(0.45f) }
            CropSlider("Jos", bottom) { bottom = it.coerceAtMost(0.45f) }
            Text("Previzualizarea completă rămâne vizibilă; valorile controlează cât se elimină din fiecare margine.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            // The arguments go in the order left, top, right, bottom, which is the order of the
            // activity's lambda parameters.
            Button(onClick = { onSave(left, top, right, bottom) }, modifier = Modifier.fillMaxWidth().height(54.dp)) { Icon(Icons.Default.Check, null); Spacer(Modifier.width(8.dp)); Text("Aplică decuparea") }
        }
    }
}
/**
 * Shows a label, a slider over 0 to 0.45 and the value as a rounded percentage, e.g. 0.237 is
 * shown as 24%.
 */
@Composable private fun CropSlider(label: String, value: Float, onValue: (Float) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) { Text(label, modifier = Modifier.width(64.dp)); Slider(value = value, onValueChange = onValue, valueRange = 0f..0.45f, modifier = Modifier.weight(1f)); Text("${(value*100).roundToInt()}%", modifier = Modifier.width(44.dp)) }
}
