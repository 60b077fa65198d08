package tools.ml_kit_scanner

/**
 * Instances come from registerForPermissionRequest.
 */
interface PermissionRequestLauncher {
    /**
     * Launch the permission request flow to ask a specific permission to the user.
     */
    fun launch()
}
