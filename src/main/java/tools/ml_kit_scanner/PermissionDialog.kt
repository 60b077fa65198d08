package tools.ml_kit_scanner

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import it.syneno.app.R

/**
 * Shown when camera permission is denied. The positive button opens the app settings, and the
 * negative button cancels, which reports a fragment result to the caller.
 */
class PermissionDialog: DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        return AlertDialog.Builder(context, R.style.AlertDialogTheme)
            .setTitle(getString(R.string.camera_permission_denied_dialog_title))
            .setMessage(getString(R.string.camera_permission_denied_dialog_message))
            .setCancelable(false)
            .setPositiveButton(
                getString(R.string.camera_permission_denied_dialog_btn_enable)
            ) { _, _ ->
                startAppInfo(context)
            }
            .setNegativeButton(
                getString(R.string.camera_permission_denied_dialog_btn_cancel)
            ) { dialog, _ ->
                dialog.cancel()
            }
            .create()
    }

    /**
     * Only cancelling reaches here. The positive button dismisses without cancelling, so it sends
     * no result. The empty Bundle only signals that the user cancelled.
     */
    override fun onCancel(dialog: DialogInterface) {
        val requestKey = requireArguments().getString(REQUEST_KEY, "")
        parentFragmentManager.setFragmentResult(requestKey, Bundle())
    }

    private fun startAppInfo(context: Context) {
        // Opens this package's system details page, where the user can grant the permission.
        // NEW_TASK starts settings outside the app's task.
        val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = Uri.parse("package:${context.packageName}")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        startActivity(intent)
    }

    companion object {

        private const val TAG = "PermissionDialog"
        private const val REQUEST_KEY = "REQUEST_KEY"

        /**
         * Listens to user dismissals on the [PermissionDialog]
         *
         * @param activity   Its support fragment manager is used to register a fragment result listener.
         * @param requestKey The key to be used for the fragment result listener. This key must match
         * the key used in [PermissionDialog.show].
         * @param onCancel   A lambda that is called when a user dismisses the [PermissionDialog].
         */
        fun registerListener(
            activity: FragmentActivity,
            requestKey: String,
            onCancel: () -> Unit
        ) = activity.supportFragmentManager.setFragmentResultListener(requestKey, activity) { _, _ ->
            onCancel()
        }

        /**
         * Shows the [PermissionDialog] if and only if there's no other instances of it being
         * added to the fragment manager.
         *
         * @param activity   Its support fragment manager is used to show the dialog.
         * @param requestKey A string representing a key, to be used for registering a fragment result
         * listener on dismissals. For more info, see [PermissionDialog.registerListener].
         *
         */
        fun show(
            activity: FragmentActivity,
            requestKey: String
        ): Unit = activity.supportFragmentManager.run {
            // Committing after state is saved throws IllegalStateException, so the dialog is
            // silently skipped.
            if (isStateSaved) return
            // A repeated call while a dialog is already added would otherwise stack a second copy.
            if (findFragmentByTag(TAG) != null) return

            PermissionDialog()
                .apply {
                    // Kept in arguments so the key survives recreation of the fragment.
                    arguments = bundleOf(
                        REQUEST_KEY to requestKey
                    )
                }
                .show(this, TAG)
        }
    }
}
