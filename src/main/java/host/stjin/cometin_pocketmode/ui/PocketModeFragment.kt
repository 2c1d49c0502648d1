/*
 * Drives the settings screen of the pocket mode module. It builds the view, keeps the module's
 * enabled state in line with whether PocketModeService is actually running, and shows a warning
 * card when the accessibility permission is missing. onCreateView must run setValues first so that
 * getRootView works for every later step, and setPrefs must run before onResume so the preference
 * listener has a target. onResume re-checks permissions and the module state each time the screen
 * is shown, and a flag set by the permission dialog makes it re-run the service check after the
 * user returns from system settings.
 */
package host.stjin.cometin_pocketmode.ui

import android.content.Context
import android.content.SharedPreferences
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView

import com.google.android.material.card.MaterialCardView
import com.google.android.material.snackbar.Snackbar

import host.stjin.cometin.BaseSplitFragment
import host.stjin.cometin.modules.ModuleManager
import host.stjin.cometin.utils.ServiceTools
import host.stjin.cometin_pocketmode.R
import host.stjin.cometin_pocketmode._BOOT.Services
import host.stjin.cometin_pocketmode.prefs.ModulePrefs
import host.stjin.cometin_pocketmode.service.PocketModeService
import host.stjin.cometin_pocketmode.utils.Permissions
import host.stjin.cometin.R as CometinR

class PocketModeFragment : BaseSplitFragment("cometin_pocketmode"), View.OnClickListener {


    /**
     * Created in setPrefs and null until onCreateView has run.
     */
    private var currentModulePreferences: ModulePrefs? = null
    /**
     * Handle to the shared module preference file. Listener registration in onResume and onPause
     * is skipped while it is still null.
     */
    private var modulePrefs: SharedPreferences? = null

    /**
     * Any change in that file reruns the whole onResume routine, so the content, the permission
     * card and the service check refresh without leaving the fragment.
     */
    private val prefListener = SharedPreferences.OnSharedPreferenceChangeListener { preferences, key ->
        onResume()
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.pocketmode_fragment, container, false)
        // Must come before the other calls, which read the root view back through getRootView.
        setValues(rootView)
        abstractInitViews(rootView)
        setPrefs(requireContext())
        checkIfModuleCouldBeDisabled(requireContext(), rootView)
        setAnnouncement(requireContext(), rootView)

        return rootView
    }

    private fun abstractInitViews(rootView: View) {
        setDefaultInsets()
        setChangelog(requireContext().resources.getString(R.string.module_changelog))
        initBottomSheet(
            requireContext(),
            rootView,
            rootView.findViewById<LinearLayout>(R.id.module_BottomAppBar),
            rootView.findViewById<TextView>(R.id.module_BottomAppBar_ModuleInfo),
            "1.0.0"
        )
    }

    private fun setValues(rootView: View) {
        setRootView(rootView)
        setParentView(rootView.findViewById<CoordinatorLayout>(R.id.fragment_module_CL))
    }

    override fun onClick(v: View) {
        loadPrefs(requireContext(), getRootView())
    }

    override fun onPause() {
        super.onPause()
        if (modulePrefs != null) {
            modulePrefs!!.unregisterOnSharedPreferenceChangeListener(prefListener)
        }
    }

    override fun onResume() {
        super.onResume()
        setMainUIElements(requireContext(), getRootView().findViewById<NestedScrollView>(R.id.module_content_root_NSV))
        checkForPermissions(requireContext(), getRootView())

        // A leftover module-disabled dialog is closed only when the module is enabled. The
        // initialized check avoids touching a dialog that was never created.
        if (ModuleManager.getModuleStatus(requireContext(), "cometin_pocketmode")) {
            if (isModuleDisabledDialogInitialized()) {
                getModuleDisabledDialog().dismiss()
            }

            loadPrefs(requireContext(), getRootView())
        }

        // This is true only after the user pressed the grant button in permissionsRequiredDialog.
        // The flag is cleared right away, so the service check runs once per trip to settings.
        if (getReturnsFromPermissionScreen()) {
            checkIfModuleCouldBeDisabled(requireContext(), getRootView())
            setReturnsFromPermissionScreen(false)
        }

        // Paired with the unregister in onPause, so the listener only fires while the fragment is
        // resumed.
        if (modulePrefs != null) {
            modulePrefs!!.registerOnSharedPreferenceChangeListener(prefListener)
        }
    }


    private fun loadPrefs(context: Context, rootView: View) {
    }

    private fun setAnnouncement(context: Context, rootView: View) {
    }

    private fun checkIfModuleCouldBeDisabled(context: Context, rootView: View) {
        /*
        We need to check for the running status of the background service. The service may have been killed by the system (while the module was still enabled) or might not have started.
        In any case, the main module service should not be stopped.
         */
        if (!checkIfServiceIsRunning(context)) {
            // The module is disabled only when it is marked enabled but its service is not
            // running. A disabled module or a running service leaves everything as it is.
            if (ModuleManager.getModuleStatus(
                    context,
                    "cometin_pocketmode"
                )
            ) {
                Services.stopAndDisableModule(
                    context,
                    shouldShowToast = false
                )
                val snackbar = Snackbar.make(
                    rootView,
                    context.getString(CometinR.string.module_disabled_crashed),
                    Snackbar.LENGTH_LONG
                ).setAction(
                    context.getString(CometinR.string.enable)
                ) {
                    // The snackbar action re-enables the module and, only if that succeeds, also
                    // sets it to start at boot.
                    if (Services.enableModule(activity, context)) {
                        Services.bootEnableModule(context)
                    }
                }
                setSnackbar(snackbar)
                getSnackbar()!!.show()
            }
        }
    }


    private fun permissionsRequiredDialog(context: Context) {
        val alertDialog = AlertDialog.Builder(context).create()
        // The title string is formatted with the number of missing permissions, which is 0 or 1
        // given checkMinimalPermissions.
        alertDialog.setTitle(
            context.getString(
                CometinR.string.permissions_required,
                checkMinimalPermissions(context)
            )
        )
        alertDialog.setMessage(context.getString(CometinR.string.permissions_required_desc))
        alertDialog.setButton(
            AlertDialog.BUTTON_POSITIVE, context.getString(CometinR.string.grant_permissions)
        ) { _, _ ->
            setReturnsFromPermissionScreen(true)
            // The flag is set before leaving for settings, so the next onResume knows to repeat
            // the service check.
            grantPermissions(context)
        }
        alertDialog.setButton(
            AlertDialog.BUTTON_NEGATIVE, context.getString(CometinR.string.cancel)
        ) { dialog, _ ->
            dialog.dismiss()
        }

        // Button colours are set in the show listener because the dialog's buttons are only
        // available once it has been shown.
        alertDialog.setOnShowListener {
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setTextColor(ContextCompat.getColor(context, CometinR.color.colorAccent))
            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                .setTextColor(ContextCompat.getColor(context, CometinR.color.grayish))

        }

        alertDialog.show()
    }




    private fun grantPermissions(context: Context) {
        // Grant "minimal" permissions
        if (!Permissions.isAccessibilitySettingsOn(context)) {
            startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
        }

    }

    private fun checkForPermissions(context: Context, rootView: View) {
        val permissionCheckValue = checkMinimalPermissions(context)


        // Any missing permission makes the warning card visible. Its clickable sub card is looked
        // up on the host activity, so the listener is attached only if that view exists there.
        if (permissionCheckValue > 0) {
            rootView.findViewById<View>(R.id.module_warning_card_include).visibility = View.VISIBLE
            activity?.findViewById<MaterialCardView?>(CometinR.id.module_warning_card_sub)
                ?.setOnClickListener { permissionsRequiredDialog(context); loadPrefs(context, rootView) }

        } else {
            rootView.findViewById<View>(R.id.module_warning_card_include).visibility = View.GONE
        }
    }

    // Simple function to check if the first permissions are granted or not. Returns the amount of permissions not granted
    private fun checkMinimalPermissions(context: Context): Int {
        // Only the accessibility check is counted, so the result is either 0 or 1.
        var permissionsNotGranted = 0

        if (!Permissions.isAccessibilitySettingsOn(context)) {
            permissionsNotGranted += 1
        }


        return permissionsNotGranted
    }


    private fun setPrefs(context: Context) {
        currentModulePreferences = ModulePrefs(context)
        // Opened in private mode under the name held in the PREF_modules string.
        modulePrefs = context.getSharedPreferences(
            context.getString(CometinR.string.PREF_modules),
            Context.MODE_PRIVATE
        )

    }


    private fun checkIfServiceIsRunning(context: Context): Boolean {
        return ServiceTools.isMyServiceRunning(context, PocketModeService::class.java)
    }



}
