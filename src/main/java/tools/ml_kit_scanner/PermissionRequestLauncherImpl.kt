package tools.ml_kit_scanner

import android.app.Activity
import android.content.Context
import androidx.activity.result.ActivityResultLauncher
import androidx.core.app.ActivityCompat

/**
 * Asks for [permission] through the launcher it is given, and tells afterwards whether the system
 * showed its dialog: Android shows a rationale flag before a second request or after a first
 * refusal; with neither, the permission was refused for good and no dialog appeared.
 */
class PermissionRequestLauncherImpl(
    private val contextProducer: () -> Context,
    private val permission: String
) : PermissionRequestLauncher {

    private lateinit var launcher: ActivityResultLauncher<String>
    private var rationaleBeforeLaunch = false

    fun setLauncher(launcher: ActivityResultLauncher<String>) {
        this.launcher = launcher
    }

    override fun launch() {
        rationaleBeforeLaunch = shouldShowRationale()
        launcher.launch(permission)
    }

    fun succeedToShowDialog(): Boolean = rationaleBeforeLaunch || shouldShowRationale()

    private fun shouldShowRationale(): Boolean =
        ActivityCompat.shouldShowRequestPermissionRationale(contextProducer() as Activity, permission)
}
