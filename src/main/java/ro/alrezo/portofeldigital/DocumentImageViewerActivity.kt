/*
 * Full-screen viewer for one document image. The file path arrives in the "image_path" intent
 * extra and is decoded once in onCreate. The image is shown on black with a close button that
 * finishes the activity.
 */
package ro.alrezo.portofeldigital

import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

class DocumentImageViewerActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE is set before any content is shown, so the image stays out of screenshots
        // and shows blank in the recent-apps list.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // A missing path or an undecodable file closes the viewer at once.
        val bitmap = intent.getStringExtra("image_path")?.let { BitmapFactory.decodeFile(it) }?.asImageBitmap() ?: run { finish(); return }
        setContent { WalletTheme { Box(Modifier.fillMaxSize().background(Color.Black)) {
            // Fit scales the whole image into the screen and keeps its aspect ratio, leaving black
            // bars instead of cropping.
            Image(bitmap, "Document", Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
            IconButton({ finish() }, Modifier.align(Alignment.TopEnd).padding(8.dp)) { Icon(Icons.Default.Close, "Închide", tint = Color.White) }
        } } }
    }
}
