/*
 * Wraps registerForPermissionRequest for the CAMERA permission, returning its launcher and passing
 * the caller's granted/denied callback through unchanged.
 */
package tools.ml_kit_scanner

import android.Manifest
import androidx.activity.ComponentActivity

/**
 * Register for Camera permission request
 */
fun ComponentActivity.registerForCameraPermissionRequest(callback: (granted:Boolean, denied:Boolean) -> Unit): PermissionRequestLauncher {
    return registerForPermissionRequest(
        permission = Manifest.permission.CAMERA,
        callback = callback)
}
