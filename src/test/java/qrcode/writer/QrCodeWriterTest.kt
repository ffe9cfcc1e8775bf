/*
 * Encodes text with QrCodeWriter and decodes it back with ZXing's reader to check the size, the
 * quiet zone and the hinted level and margin, and that bad input throws.
 */
package qrcode.writer

import com.google.zxing.BarcodeFormat.EAN_13
import com.google.zxing.BarcodeFormat.QR_CODE
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.EncodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ResultMetadataType.ERROR_CORRECTION_LEVEL
import com.google.zxing.common.BitMatrix
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Assert.*
import org.junit.Test

class QrCodeWriterTest {
    /**
     * Paints on bits opaque black and the rest white, then decodes as a pure barcode so the reader
     * skips searching for the symbol.
     */
    private fun decode(m: BitMatrix) = QRCodeReader().decode(
        BinaryBitmap(HybridBinarizer(RGBLuminanceSource(m.width, m.height, IntArray(m.width * m.height) { if (m[it % m.width, it / m.width]) -0x1000000 else -1 }))),
        mapOf(DecodeHintType.PURE_BARCODE to true))

    @Test
    fun encodesTextAtTheAskedSizeWithQuietZoneAndLevelFromHints() {
        val plain = QrCodeWriter().encode("hello", QR_CODE, 100, 100)
        assertEquals(100, plain.width)
        assertEquals(100, plain.height)
        // version 1 (21 modules) + quiet zone 4 on each side: scale 3, padding (100 - 63) / 2
        assertArrayEquals(intArrayOf(18, 18), plain.topLeftOnBit)
        assertEquals("hello", decode(plain).text)
        assertEquals("L", decode(plain).resultMetadata[ERROR_CORRECTION_LEVEL])
        val hinted = QrCodeWriter().encode("hello", QR_CODE, 100, 100,
            mapOf(EncodeHintType.ERROR_CORRECTION to "H", EncodeHintType.MARGIN to 1))
        // Level H still fits version 1, and with margin 1 the 23 modules scale by 4, so the
        // symbol's 84 pixels start at (100 - 84) / 2 = 8.
        assertArrayEquals(intArrayOf(8, 8), hinted.topLeftOnBit)
        assertEquals("hello", decode(hinted).text)
        assertEquals("H", decode(hinted).resultMetadata[ERROR_CORRECTION_LEVEL])
    }

    @Test
    fun emptyContentsAnotherFormatOrNegativeSizeThrow() {
        val w = QrCodeWriter()
        // Each bad call is a lambda, so assertThrows runs it on its own and a case that does not
        // throw fails by itself.
        for (call in listOf<() -> Any>({ w.encode("", QR_CODE, 10, 10) }, { w.encode("a", EAN_13, 10, 10) },
                { w.encode("a", QR_CODE, -1, 10) }, { w.encode("a", QR_CODE, 10, -1) }))
            assertThrows(IllegalArgumentException::class.java) { call() }
    }
}
