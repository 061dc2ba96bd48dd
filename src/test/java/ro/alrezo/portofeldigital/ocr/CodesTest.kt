package ro.alrezo.portofeldigital.ocr

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ro.alrezo.portofeldigital.v30.MrzParser
import ro.alrezo.portofeldigital.v30.MrzResult
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CodesTest {
    @Test fun barcodeEngineReadsQrCodeAndNothingFromBlankImage() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        fun png(name: String, bmp: Bitmap) = Uri.fromFile(File(app.cacheDir, name).also { f -> f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) } })
        val m = QRCodeWriter().encode("RCA XB123456 B12ABC", BarcodeFormat.QR_CODE, 300, 300)
        val qr = Bitmap.createBitmap(IntArray(300 * 300) { if (m[it % 300, it / 300]) Color.BLACK else Color.WHITE }, 300, 300, Bitmap.Config.ARGB_8888)
        val blank = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        runBlocking {
            assertEquals(listOf("RCA XB123456 B12ABC"), BarcodeEngine.read(app, png("qr.png", qr)))
            assertEquals(emptyList<String>(), BarcodeEngine.read(app, png("blank.png", blank)))
        }
    }

    @Test fun mrzParserReadsTwoAndThreeRowZonesOrNull() {
        // OCR noise around the rows: spaces, lower case and text lines that are not MRZ.
        val text = "ROMANIA CARTE DE IDENTITATE\nIDROUpopescu<<ION<ANDREI<< <<<<<<<<<<\nXB123456<4ROU9005157M3001019<<<<<<<2"
        assertEquals(MrzResult("XB123456", "POPESCU", "ION ANDREI", "ROU", "900515", "300101"), MrzParser.parse(text))
        // A three-row card zone: number in the first row, dates in the second, names in the third.
        val td1 = "IDROUXB123456<4<<<<<<<<<<<<<<<\n9005157M3001019ROU<<<<<<<<<<<2\nPOPESCU<<ION<ANDREI<<<<<<<<<<<"
        assertEquals(MrzResult("XB123456", "POPESCU", "ION ANDREI", "ROU", "900515", "300101"), MrzParser.parse(td1))
        assertNull(MrzParser.parse("CARTE DE IDENTITATE\nPOPESCU ION\nCNP 1900515123458"))
    }
}
