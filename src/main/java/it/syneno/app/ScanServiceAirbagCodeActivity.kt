/*
 * Opens a camera preview, scans codes through CodeScanner and returns a decoded raw value to the
 * caller as an OK result, then finishes. Camera permission is checked in onCreate. If it is
 * missing, the launcher set up at construction asks for it, and its callback then starts the
 * camera, shows PermissionDialog, or finishes with a toast. The started flag keeps
 * codeScanner.start from running twice across onCreate, the permission callback and onRestart.
 */
package it.syneno.app

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.ImageProxy
import androidx.camera.view.PreviewView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.mlkit.vision.barcode.common.Barcode
import tools.intents.IntentsParameters
import tools.ml_kit_scanner.CameraPermission
import tools.ml_kit_scanner.CodeScanner
import tools.ml_kit_scanner.PermissionDialog
import tools.ml_kit_scanner.PermissionRequestLauncher
import tools.ml_kit_scanner.registerForCameraPermissionRequest

class ScanServiceAirbagCodeActivity : AppCompatActivity() {


    private var TAG = "ScanServiceAirbagCodeActivity"
    private lateinit var codeScanner: CodeScanner

    /**
     * Flag to remember that the camera life-cycle was started
     */
    private var started: Boolean = false

    // Camera permission management
    private val launcher: PermissionRequestLauncher

    init {
        // Set up during construction, so the launcher already exists when onCreate calls launch().
        launcher = registerForCameraPermissionRequest { granted, denied ->
            if (granted) {
                startCamera()
            } else {
                // If denied is true, the activity finishes with a toast; otherwise the dialog is
                // shown under CAMERA_PERMISSION_REQUEST_KEY.
                if (denied) {
                    finishByError()
                } else {
                    PermissionDialog.show(this, CAMERA_PERMISSION_REQUEST_KEY)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        enableEdgeToEdge()
        setContentView(R.layout.activity_scan_service_airbag_code)

        // Applies the left, right and bottom system-bar insets as padding but leaves the top at
        // zero, so in edge-to-edge mode the content reaches up under the status bar.
        ViewCompat.setOnApplyWindowInsetsListener(window.decorView) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, 0, systemBars.right, systemBars.bottom)
            insets
        }

        val previewView = findViewById<PreviewView>(R.id.preview_view)
        // codeScanner must be assigned before the branch below, because either path can reach
        // startCamera, which uses it.
        codeScanner = CodeScanner(this, previewView, ::onDetectCode)

        if (CameraPermission.hasPermission(this)) {
            startCamera()
        } else {
            launcher.launch()
        }

    }

    override fun onRestart() {
        super.onRestart()
        // Runs only when the camera never started. It starts the camera if permission has since
        // been granted, and otherwise ends the activity.
        if (!started) {
            if (CameraPermission.hasPermission(this)) {
                startCamera()
            } else {
                finishByError()
            }
        }
    }

    private fun finishByError() {
        toastPermissionError()
        super.finish()
    }

    private fun toastPermissionError() {
        Toast.makeText(this, "Camera Permission Denied", Toast.LENGTH_LONG).show()
    }

    /**
     * Starts the camera
     */
    private fun startCamera() {
        if (started) return
        started = true
        codeScanner.start()
    }

    private fun onDetectCode(imageProxy: ImageProxy, codes: List<Barcode>) {
        // Each code with a non-null rawValue sets the result and calls finish; codes with a null
        // rawValue are skipped.
        codes.forEach { qrCode ->
            qrCode.rawValue?.let {
                Log.e(TAG, "onDetectCode: value $it" )
                Log.e(TAG, "onDetectCode: type ${qrCode.valueType}" )
                Log.e(TAG, "onDetectCode: format ${qrCode.format}" )
                Log.e(TAG, "onDetectCode: isUrl ${qrCode.valueType == Barcode.TYPE_URL}" )

                val resIntent = Intent()
                // Only the raw string goes back to the caller; type and format are just logged.
                resIntent.putExtra(IntentsParameters.Extra.EXTRA_KEY_SERVICE_SCANNED_CODE,it)
                setResult(RESULT_OK, resIntent)
                finish()

            }
        }
    }

    companion object {
        /**
         * Define the Camera permission request dialog key
         */
        private const val CAMERA_PERMISSION_REQUEST_KEY = "CAMERA_PERMISSION_REQUEST_KEY"
    }
}
