package ro.alrezo.portofeldigital

import android.Manifest
import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ro.alrezo.portofeldigital.data.*
import ro.alrezo.portofeldigital.v30.*
import java.io.File
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class ImageToolsTest {
    @get:Rule val rule = createEmptyComposeRule()
    @Before fun setUp() = resetFileProvider()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private fun image(w: Int, h: Int, color: (Int) -> Int) = File(app.filesDir, "doc.png").apply { outputStream().use { Bitmap.createBitmap(IntArray(w * h) { color(it % w) }, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }.path
    private fun bitmap(bytes: ByteArray) = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    // Pixels in the box visibly darker than the white source.
    private fun marked(b: Bitmap, xs: IntRange, ys: IntRange) = xs.sumOf { x -> ys.count { y -> Color.green(b.getPixel(x, y)) < 200 } }

    // Runs the screen the editor button starts on a red|blue image; gives (editor front path, result path).
    private fun unlockedMain(): MainActivity {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { rule.type("PIN nou", "1234"); rule.type("Confirmă PIN-ul", "1234"); rule.click("Setează PIN") }
    }

    private fun <T : Activity> editorTool(button: String, screen: Class<T>, use: () -> Unit): Pair<String, String> {
        val main = unlockedMain()
        main.editorState = EditorState(title = "CI", imagePath = image(200, 100) { x -> if (x < 100) Color.RED else Color.BLUE })
        rule.click(button)
        val request = shadowOf(main).nextStartedActivityForResult.intent
        val tool = shadowOf(Robolectric.buildActivity(screen, request).setup().get())
        use()
        shadowOf(main).receiveResult(request, tool.resultCode, tool.resultIntent)
        return main.editorState!!.imagePath to tool.resultIntent.getStringExtra("result_path")!!
    }

    @Test fun cropFromEditorReturnsJpegOfCroppedSize() {
        val (front, result) = editorTool("Decupează", CropActivity::class.java) {
            val sliders = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            listOf(.1f, .2f, .25f).forEachIndexed { i, v -> sliders[i].performSemanticsAction(SemanticsActions.SetProgress) { it(v) } }
            rule.click("Aplică decuparea")
        }
        assertEquals(result, front)
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }.also { BitmapFactory.decodeFile(result, it) }
        assertEquals(listOf<Any>(140, 75, "image/jpeg"), listOf<Any>(o.outWidth, o.outHeight, o.outMimeType))
    }

    @Test fun greyEnhanceFromEditorReturnsGreyPixels() {
        val (front, result) = editorTool("Îmbunătățește", ImageEnhanceActivity::class.java) { rule.click("Gri"); rule.click("Confirmă") }
        assertEquals(result, front)
        val b = BitmapFactory.decodeFile(result)
        assertTrue((0 until 200 step 5).all { x -> b.getPixel(x, 50).let { abs(Color.red(it) - Color.green(it)) < 6 && abs(Color.blue(it) - Color.green(it)) < 6 } })
        assertNotEquals(b.getPixel(20, 50), b.getPixel(180, 50))
    }

    @Test fun editorShowsImageAndOpensPdfThroughFileProvider() {
        val main = unlockedMain()
        val pdf = File(app.filesDir, "documents/scan.pdf").apply { parentFile!!.mkdirs(); writeText("%PDF-1.4") }
        main.editorState = EditorState(title = "CI", imagePath = image(20, 10) { Color.RED }, pdfPath = pdf.path)
        rule.click("Vezi")
        assertFalse(Robolectric.buildActivity(DocumentImageViewerActivity::class.java, shadowOf(main).nextStartedActivity).setup().get().isFinishing)
        rule.click("Deschide PDF")
        val view = shadowOf(main).nextStartedActivity
        assertEquals(listOf("application/pdf", "ro.alrezo.portofeldigital.files"), listOf(view.type, view.data!!.authority))
        assertArrayEquals(pdf.readBytes(), app.contentResolver.openInputStream(view.data!!)!!.readBytes())
    }

    @Test fun signatureFromHubIsDrawnAtBottomRightOfCopy() {
        DocumentRepository(app).upsert(DocumentRecord("a", DocumentType.ID_CARD, "CI Ana", imagePath = image(400, 300) { Color.WHITE }))
        val hub = shadowOf(Robolectric.buildActivity(AdvancedHubActivity::class.java).setup().get())
        rule.click("Semnătură")
        val request = hub.nextStartedActivityForResult.intent
        val capture = shadowOf(Robolectric.buildActivity(SignatureCaptureActivity::class.java, request).setup().get())
        rule.click("Salvează"); rule.onNodeWithText("Desenează semnătura mai întâi.").assertExists()
        rule.onNode(isRoot() and hasAnyDescendant(hasText("Salvează"))).performTouchInput { swipe(center - Offset(80f, 20f), center + Offset(80f, 20f)) }
        rule.click("Salvează")
        assertEquals(Activity.RESULT_OK, capture.resultCode)
        hub.receiveResult(request, capture.resultCode, capture.resultIntent)
        rule.waitText("Copie semnată generată.")
        val signed = bitmap(sharedBytes())
        assertTrue(marked(signed, 240..375, 150..275) > 20)
        assertEquals(0, marked(signed, 0..220, 0..299) + marked(signed, 0..399, 0..140))
    }

    @Test fun watermarkAndRedactionMarkCopiesOnly() {
        val src = image(400, 300) { Color.WHITE }; val original = File(src).readBytes()
        DocumentRepository(app).upsert(DocumentRecord("a", DocumentType.ID_CARD, "CI Ana", imagePath = src))
        Robolectric.buildActivity(AdvancedHubActivity::class.java).setup()
        rule.click("Watermark"); val watermark = bitmap(sharedBytes())
        rule.click("Redactează"); val redacted = bitmap(sharedBytes())
        assertArrayEquals(original, File(src).readBytes())
        assertTrue(marked(watermark, 80..260, 120..240) > 50)
        assertEquals(0, marked(watermark, 0..60, 0..40))
        assertEquals(21 * 21, marked(redacted, 190..210, 140..160))
        assertEquals(0, marked(redacted, 0..399, 0..100))
    }
}
