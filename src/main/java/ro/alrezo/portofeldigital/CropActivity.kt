package ro.alrezo.portofeldigital

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color
import java.io.File
import java.io.FileOutputStream
import kotlin.math.roundToInt

class CropActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE blocks screenshots and hides the document in the recents preview.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // A missing path becomes an empty string, which fails to decode and cancels below.
        val bitmap = BitmapFactory.decodeFile(intent.getStringExtra(EXTRA_INPUT_PATH).orEmpty())
        if (bitmap == null) {
            setResult(Activity.RESULT_CANCELED)
            finish()
            return
        }
        setContent {
            MaterialTheme(colorScheme = lightColorScheme(primary = Color(0xFF3458D4))) {
                CropScreen(
                    bitmap = bitmap,
                    onBack = { finish() },
                ) { left, top, right, bottom ->
                    // Margins are fractions of the image size, measured inward from each edge
                    runCatching {
                        // Each start is capped at size minus 2 and each end is at least start plus
                        // 1, so the crop is always at least one pixel. For example, width 1000
                        // with left 0.1 and right 0.2 gives px 100, rx 800 and a crop 700 wide. A
                        // 1-pixel side makes the range empty and throws, which ends in
                        // RESULT_CANCELED.
                        val px = (left * bitmap.width).roundToInt().coerceIn(0, bitmap.width - 2)
                        val py = (top * bitmap.height).roundToInt().coerceIn(0, bitmap.height - 2)
                        val rx = ((1f - right) * bitmap.width).roundToInt().coerceIn(px + 1, bitmap.width)
                        val ry = ((1f - bottom) * bitmap.height).roundToInt().coerceIn(py + 1, bitmap.height)
                        val cropped = Bitmap.createBitmap(bitmap, px, py, rx - px, ry - py)
                        val dir = File(filesDir, "documents").apply { mkdirs() }
                        // The timestamp name gives each crop its own file instead of overwriting
                        // an earlier one.
                        val file = File(dir, "crop_${System.currentTimeMillis()}.jpg")
                        FileOutputStream(file).use { cropped.compress(Bitmap.CompressFormat.JPEG, 94, it) }
                        cropped.recycle()
                        setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_RESULT_PATH, file.absolutePath))
                        finish()
                    }.onFailure {
                        setResult(Activity.RESULT_CANCELED)
                        finish()
                    }
                }
            }
        }
    }

    companion object {
        const val EXTRA_INPUT_PATH = "input_path"
        const val EXTRA_RESULT_PATH = "result_path"
    }
}
