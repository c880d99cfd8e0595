package com.fenraria.profile_feature.activities.login

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.qrcode.QRCodeMultiReader

/**
 * Decodes the QR codes in each camera frame, read from its Y plane as luminance, and hands them
 * to onBarcodes (an empty list when the frame holds none).
 */
class QrCodeAnalyzer(private val onBarcodes: (List<FirebaseVisionBarcode>) -> Unit) : ImageAnalysis.Analyzer {

    private val reader = QRCodeMultiReader()

    override fun analyze(image: ImageProxy) {
        val results = try {
            val plane = image.planes[0]
            val luminance = ByteArray(plane.buffer.remaining()).also { plane.buffer.get(it) }
            val source = PlanarYUVLuminanceSource(
                luminance, plane.rowStride, image.height, 0, 0, image.width, image.height, false
            )
            reader.decodeMultiple(BinaryBitmap(HybridBinarizer(source)))
        } catch (e: ReaderException) {
            emptyArray()
        } finally {
            reader.reset()
            image.close()
        }
        onBarcodes(results.map { FirebaseVisionBarcode(it.text) })
    }
}
