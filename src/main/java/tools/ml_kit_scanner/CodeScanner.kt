/*
 * Once the camera provider is ready, binds two CameraX use cases to the activity's lifecycle: a
 * preview drawn into the given view, and an analysis stream whose frames go to CodeAnalyzer with
 * an ML Kit barcode client and the callback.
 */
package tools.ml_kit_scanner

import android.util.Log
import androidx.activity.ComponentActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode

/**
 * Shows the back camera in [previewView] and hands every frame's codes to [callback], for as long
 * as [activity] is started.
 */
class CodeScanner(
    private val activity: ComponentActivity,
    private val previewView: PreviewView,
    private val callback: (imageProxy: ImageProxy, result: List<Barcode>) -> Unit
) {

    fun start() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(activity)
        // The provider is fetched asynchronously, and the listener runs on the main thread once it
        // is ready, so get does not block.
        cameraProviderFuture.addListener({
            val cameraProvider = cameraProviderFuture.get()
            val preview = Preview.Builder().build()
            preview.setSurfaceProvider(previewView.surfaceProvider)
            val imageAnalysis = ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build()
            // The main executor makes the callback run on the UI thread.
            imageAnalysis.setAnalyzer(
                ContextCompat.getMainExecutor(activity),
                CodeAnalyzer(BarcodeScanning.getClient(), callback)
            )
            try {
                // Clears earlier bindings, so calling start again does not add a second set of use
                // cases.
                cameraProvider.unbindAll()
                cameraProvider.bindToLifecycle(activity, CameraSelector.DEFAULT_BACK_CAMERA, preview, imageAnalysis)
            } catch (e: Exception) {
                // Thrown when the device has no back camera.
                Log.e(TAG, "Camera binding failed", e)
            }
        }, ContextCompat.getMainExecutor(activity))
    }

    companion object {
        private const val TAG = "CodeScanner"
    }
}
