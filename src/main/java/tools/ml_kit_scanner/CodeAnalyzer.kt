package tools.ml_kit_scanner

import android.annotation.SuppressLint
import android.util.Log
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage

/**
 * Analyzes the frames passed in from the camera and returns any detected codes from the image.
 *
 * @param callback Lambda function invoked with the image analysis results.
 */
class CodeAnalyzer(private val scanner: BarcodeScanner, private val callback: (imageProxy: ImageProxy, result: List<Barcode>) -> Unit) : ImageAnalysis.Analyzer {
    /**
     * Set by pause() and cleared by resume(). While it is set, every frame is closed without being
     * analyzed.
     */
    private var paused = false
    @SuppressLint("UnsafeOptInUsageError")
    override fun analyze(imageProxy: ImageProxy) {
        // Pause scanning when recognized code is in context.
        if (paused) {
            // Every frame has to be closed, otherwise CameraX stops delivering new frames to this
            // analyzer.
            imageProxy.close()
            return
        }

        val mediaImage = imageProxy.image
        if (mediaImage == null) {
            // If image is null, close `imageProxy` and return early.
            imageProxy.close()
            return
        }
        val inputImage = InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees)
        // The frame stays open until detection finishes. The complete listener closes it after
        // both success and failure, so callback must not keep imageProxy after returning.
        scanner.process(inputImage)
            .addOnSuccessListener { barcodes ->
                callback(imageProxy, barcodes)
            }
            .addOnFailureListener { exception ->
                exception.message?.let { message -> Log.e("CodeAnalyzer", message) }
            }
            .addOnCompleteListener { imageProxy.close() }
    }

    /**
     * Resume invoking the scan callback after it was paused.
     */
    fun resume() {
        paused = false
    }

    /**
     * Pause scanning until resume is called.
     */
    fun pause() {
        paused = true
    }
}
