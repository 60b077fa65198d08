/*
 * Registers a runtime-permission request on an activity and returns a launcher for it; the
 * callback gets the grant flag together with the value of impl.succeedToShowDialog().
 */
@file:JvmName("PermissionRequestLauncherKt")

package tools.ml_kit_scanner

import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts

fun ComponentActivity.registerForPermissionRequest(
    permission: String,
    callback: (isGranted: Boolean, succeed: Boolean) -> Unit
): PermissionRequestLauncher {
    val impl = PermissionRequestLauncherImpl(
        contextProducer = { this },
        permission = permission
    )
    // Must run before the activity reaches STARTED, as registerForActivityResult requires.
    impl.setLauncher(
        registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { isGranted -> callback(isGranted, impl.succeedToShowDialog()) }
    )
    return impl
}
