/*
 * Decodes the image file named by the launching intent, shows it in EnhanceScreen, and returns the
 * user's choice as the activity result. On confirm, the chosen bitmap is saved as a JPEG in the
 * app's private documents folder and its absolute path is returned. Cancel finishes without
 * setting a result, while an undecodable input or a failed save finishes with RESULT_CANCELED.
 */
package ro.alrezo.portofeldigital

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

/**
 * Ecran pe care utilizatorul alege varianta procesată a unei poze de document.
 *
 * Iese cu [EXTRA_RESULT_PATH] = calea JPEG-ului final ales.
 */
class ImageEnhanceActivity : ComponentActivity() {

    companion object {
        const val EXTRA_INPUT_PATH = "input_path"
        const val EXTRA_RESULT_PATH = "result_path"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE blocks screenshots and hides the document image from the recent-apps
        // preview.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)

        // A missing extra becomes an empty path, so decodeFile returns null and the branch below
        // cancels.
        val inputPath = intent.getStringExtra(EXTRA_INPUT_PATH).orEmpty()
        val source = BitmapFactory.decodeFile(inputPath)
        if (source == null) {
            setResult(RESULT_CANCELED)
            finish()
            return
        }

        setContent {
            MaterialTheme(colorScheme = lightColorScheme(primary = Color(0xFF3458D4))) {
                EnhanceScreen(
                    source = source,
                    onCancel = { finish() },
                    onConfirm = { bitmap ->
                        try {
                            val dir = File(filesDir, "documents").apply { mkdirs() }
                            // The millisecond timestamp gives each save its own file name.
                            val out = File(dir, "enhanced_${System.currentTimeMillis()}.jpg")
                            FileOutputStream(out).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
                            setResult(RESULT_OK, Intent().putExtra(EXTRA_RESULT_PATH, out.absolutePath))
                            finish()
                        } catch (_: Throwable) {
                            setResult(RESULT_CANCELED)
                            finish()
                        }
                    },
                )
            }
        }
    }
}
