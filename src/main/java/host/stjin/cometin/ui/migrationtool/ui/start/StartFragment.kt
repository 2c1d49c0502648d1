/*
 * Shows the migration tool's start screen and asks for write access to external storage before
 * moving on to the tool's home destination. Continue navigates at once if the permission is
 * already granted, and otherwise requests it with request code 2. onRequestPermissionsResult then
 * navigates on a grant, or on a denial opens a dialog with two choices: the app's system settings
 * page or quitting the activity. The fragment hides the activity's app bars, pads its bottom
 * layout by the system window inset, and uses a fade-through transition on exit. It casts its host
 * to MigrationToolActivity, so it can only be hosted by that activity.
 */
package host.stjin.cometin.ui.migrationtool.ui.start

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.view.updatePadding
import com.google.android.material.button.MaterialButton
import com.google.android.material.transition.MaterialFadeThrough
import host.stjin.cometin.BaseSplitFragment
import host.stjin.cometin.BuildConfig
import host.stjin.cometin.R
import host.stjin.cometin.ui.migrationtool.MigrationToolActivity

class StartFragment : BaseSplitFragment() {

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Request code 2 matches the one passed to requestPermissions below. Only one permission
        // is requested, so grantResults[0] is its result. An empty array, as when the request is
        // interrupted, matches neither branch and nothing happens.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED && requestCode == 2) {
            (activity as MigrationToolActivity).navigateTo(R.id.nav_home_migration_tool)
        } else if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_DENIED && requestCode == 2) {

            val permissionsRequiresDialog = AlertDialog.Builder(requireContext()).create()
            permissionsRequiresDialog.setCanceledOnTouchOutside(false) // Do not dismiss this dialog when the user taps outside of its bounds

            // The formatted string receives 1 as its argument, the number of permissions being
            // asked for.
            permissionsRequiresDialog.setTitle(
                requireContext().getString(
                    R.string.permissions_required,
                    1
                )
            )
            permissionsRequiresDialog.setMessage(
                requireContext().getString(
                    R.string.permissions_required_migration_tool
                )
            )

            permissionsRequiresDialog.setButton(
                DialogInterface.BUTTON_POSITIVE,
                requireContext().getString(R.string.grant_permissions)
            ) { _, _ ->
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                // Builds a package URI for this app's application ID, so the settings screen opens
                // directly on this app's details page, where the permission can be granted by
                // hand.
                val uri =
                    Uri.fromParts("package", BuildConfig.APPLICATION_ID, null)
                intent.data = uri
                startActivity(intent)
            }
            permissionsRequiresDialog.setButton(
                DialogInterface.BUTTON_NEGATIVE,
                requireContext().getString(R.string.quit)
            ) { _, _ ->
                (activity as MigrationToolActivity).finish()
            }

            // Dialog buttons only exist after the dialog is shown, so their colours are set in the
            // show listener rather than right after setButton.
            permissionsRequiresDialog.setOnShowListener {
                permissionsRequiresDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                    .setTextColor(
                        ContextCompat.getColor(requireContext(), R.color.colorAccent)
                    )
                permissionsRequiresDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                    .setTextColor(
                        ContextCompat.getColor(requireContext(), R.color.grayish)
                    )
            }
            permissionsRequiresDialog.show()

        }

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_start_migration_tool, container, false)

        // The app bars are hidden while this screen is shown, presumably so it takes the full
        // window.
        setInsets(view)
        (activity as MigrationToolActivity).showAppBars(false)

        view.findViewById<MaterialButton>(R.id.migration_tool_quit).setOnClickListener {
            (activity as MigrationToolActivity).finish()
        }

        view.findViewById<MaterialButton>(R.id.migration_tool_continue).setOnClickListener {
            // Checked on every tap, so a permission granted earlier, for example from the settings
            // page, skips the request.
            if (ContextCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                (activity as MigrationToolActivity).navigateTo(R.id.nav_home_migration_tool)
            } else {
                // Permission is not granted, request it, and the callback will do the rest
                requestPermissions(
                    arrayOf(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ), 2
                )
            }
        }

        return view
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When navigating away, this screen fades out through MaterialFadeThrough.
        exitTransition = MaterialFadeThrough()
    }

    private fun setInsets(root: View) {
        val layout = root.findViewById<RelativeLayout>(R.id.start_migration_RL)
        // Adds the bottom system window inset to the bottom padding the callback supplies, so the
        // buttons clear the navigation bar. For example, padding 16 with an inset of 48 gives 64.
        doOnApplyWindowInsets(layout) { view, insets, padding ->
            view.updatePadding(bottom = padding.bottom + insets.systemWindowInsetBottom)
        }
    }

}
