/*
 * Screen for the cometin_parallel module that sets up or removes a managed work profile. Each time
 * its view is created it asks whether this app is profile owner of the current user, which holds
 * inside a work profile this app provisioned; if so it marks the module enabled, lifts the
 * unknown-sources install restriction and shows the removal card instead of the setup card. Setup
 * starts the platform's managed-profile provisioning with BasicDeviceAdminReceiver as admin and
 * reads the outcome in onActivityResult under request code 1. Removal calls wipeData from inside
 * the profile. A listener on the modules preferences, active only between onResume and onPause,
 * reruns the onResume refresh on every change.
 */
package host.stjin.cometin_parallel.ui

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.UserManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.google.android.material.card.MaterialCardView

import host.stjin.cometin.BaseSplitFragment
import host.stjin.cometin.R as CometinR
import host.stjin.cometin._parallel.receiver.BasicDeviceAdminReceiver
import host.stjin.cometin.modules.ModuleManager
import host.stjin.cometin.utils.log.Log
import host.stjin.cometin_parallel.R
import host.stjin.expandablecardview.ExpandableCardView

class ParallelFragment : BaseSplitFragment("cometin_parallel") {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.parallel_fragment, container, false)
        // Runs on every view creation, so reopening the screen inside the profile re-enables the
        // module and clears the restriction again.
        if (workProfileVersionActive(requireContext())) {
            ModuleManager.setModuleStatus(requireContext(), "cometin_parallel", true)
            allowNonMarketApps(requireContext())
        }
        // setValues stores the root on the base class before the other setup calls run, and
        // setPrefs must run before onResume, which registers the listener on modulePrefs.
        setValues(view)
        abstractInitViews(view)
        setPrefs(requireContext())
        setAnnouncement(requireContext(), view)
        setCards(view, requireContext())
        setButtonListeners(requireContext(), view)
        return view
    }

    /** Whitelist the user to be able to install non market apps even if the disallow restriction is there */
    private fun allowNonMarketApps(context: Context) {
        val deviceManager =
            context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val adminName = ComponentName(context, BasicDeviceAdminReceiver::class.java)
        try {
            // Only an active admin such as the profile owner may clear a user restriction; in any
            // other user this throws SecurityException, which is logged and otherwise ignored.
            deviceManager.clearUserRestriction(
                adminName,
                UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES
            )
        } catch (e: SecurityException) {
            Log.out(context, "allowNonMarketApps()", "cometin_parallel", e.toString(), false)
        }
    }

    private fun abstractInitViews(root: View) {
        super.setDefaultInsets()
        setChangelog(requireContext().resources.getString(R.string.module_changelog))

        val appBarChanges =
            root.findViewById<LinearLayout>(R.id.module_BottomAppBar)
        val moduleName = root.findViewById<TextView>(R.id.module_BottomAppBar_ModuleInfo)
        // The version string shown in the bottom sheet is fixed here.
        super.initBottomSheet(requireContext(), root, appBarChanges, moduleName, "1.1.0")
    }

    private fun setValues(root: View) {
        super.rootView = root
        super.parentView = root.findViewById(R.id.fragment_module_CL)
    }

    override fun onResume() {
        super.onResume()
        super.setMainUIElements(requireContext(), rootView.findViewById(R.id.module_content_root_NSV))
        // Once the module reports enabled, a module-disabled dialog left open by the base class is
        // closed; the initialization check avoids touching a lateinit dialog that was never
        // created.
        if (ModuleManager.getModuleStatus(requireContext(), "cometin_parallel")) {
            if (isModuleDisabledDialogInitialized()) {
                moduleDisabledDialog.dismiss()
            }
        }

        // modulePrefs stays null if setPrefs has not run, and the safe call then skips
        // registration.
        modulePrefs?.registerOnSharedPreferenceChangeListener(prefListener)
    }

    override fun onPause() {
        super.onPause()
        // Unregistering here keeps preference changes from refreshing the UI while the fragment is
        // not in the foreground.
        modulePrefs?.unregisterOnSharedPreferenceChangeListener(prefListener)
    }

    /**
     * Set by setPrefs during onCreateView and read by onResume and onPause.
     */
    private var modulePrefs: SharedPreferences? = null
    /**
     * Kept in a field so a strong reference exists for as long as the fragment, since
     * SharedPreferences holds its listeners weakly.
     */
    private val prefListener = object : SharedPreferences.OnSharedPreferenceChangeListener {
        override fun onSharedPreferenceChanged(
                sharedPreferences: SharedPreferences?,
                key: String?
        ) {
            // Any key in the modules file triggers the same full refresh, for example this
            // module's status being switched off elsewhere.
            onResume()
        }
    }

    private fun setCards(root: View, context: Context) {
        // Inside the profile only the removal card is visible; elsewhere only the setup card is
        // visible and it is expanded.
        if (workProfileVersionActive(context)) {
            root.findViewById<ExpandableCardView>(R.id.module_card_set_up_work_profile).visibility =
                View.GONE
            root.findViewById<ExpandableCardView>(R.id.module_card_remove_work_profile).visibility =
                View.VISIBLE
        } else {
            // Make the next card expand, and set the visibility
            Handler()
                .postDelayed({
                    val card =
                        root.findViewById<ExpandableCardView>(R.id.module_card_set_up_work_profile)
                    card.expand()

                }, 200)
            // These visibility changes happen right away, so the delayed expand 200 ms later runs
            // on a card that is already VISIBLE.
            root.findViewById<ExpandableCardView>(R.id.module_card_set_up_work_profile).visibility =
                View.VISIBLE
            root.findViewById<ExpandableCardView>(R.id.module_card_remove_work_profile).visibility =
                View.GONE
        }
    }

    private fun setPrefs(context: Context) {
        // Mode 0 is Context.MODE_PRIVATE; the file name comes from the shared PREF_modules string,
        // the same file ModuleManager status changes are expected to land in.
        modulePrefs = context.getSharedPreferences(
                context.getString(CometinR.string.PREF_modules),
                0
        )
    }

    private fun setAnnouncement(context: Context, root: View) {
        super.addAnnouncement(context, root, context.resources.getString(R.string.work_profile_installed_before), context.resources.getString(R.string.work_profile_installed_before_desc))
    }

    private fun workProfileVersionActive(context: Context): Boolean {
        val devicePolicyManager =
            context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        // True only when this package is profile owner of the user the app runs as, which is how
        // the screen tells the work profile apart from the parent user.
        return devicePolicyManager.isProfileOwnerApp(context.packageName)
    }

    private fun setButtonListeners(context: Context, root: View) {
        // Devices without the managed users feature cannot host a work profile, so the setup
        // button is disabled and its texts replaced; the remove button below is wired either way.
        val hasSigned = context.packageManager
                .hasSystemFeature(PackageManager.FEATURE_MANAGED_USERS)
        if (!hasSigned) {
            root.findViewById<MaterialCardView>(R.id.module_set_up_work_profile_button).isClickable =
                    false
            root.findViewById<MaterialCardView>(R.id.module_set_up_work_profile_button).isEnabled =
                    false
            root.findViewById<TextView>(R.id.module_set_up_work_profile_button_text).text = context.getString(R.string.not_supported)
            root.findViewById<TextView>(R.id.module_SetupWorkProfileText).text = context.getString(R.string.not_supported_desc)
        } else {
            root.findViewById<MaterialCardView>(R.id.module_set_up_work_profile_button).setOnClickListener {
                val setupDialog = AlertDialog.Builder(context).create()
                setupDialog.setTitle(context.getString(R.string.create_environment_confirmation))
                setupDialog.setMessage(context.getString(R.string.create_environment_confirmation_desc))
                setupDialog.setButton(
                        DialogInterface.BUTTON_POSITIVE,
                        context.getString(CometinR.string.understood)
                ) { _, _ -> provisionManagedProfile() }
                setupDialog.setButton(
                        DialogInterface.BUTTON_NEGATIVE,
                        context.getString(CometinR.string.cancel)
                ) { dialogInterface, _ -> dialogInterface.dismiss() }
                // Dialog buttons only exist once the dialog is shown, so their colours are set
                // from the show listener instead of right after setButton.
                setupDialog.setOnShowListener {
                    setupDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                        .setTextColor(ContextCompat.getColor(context, CometinR.color.colorAccent))
                    setupDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                        .setTextColor(ContextCompat.getColor(context, CometinR.color.grayish))
                }
                setupDialog.show()
            }
        }
        root.findViewById<MaterialCardView>(R.id.module_remove_work_profile_button).setOnClickListener {
            val removeDialog = AlertDialog.Builder(context).create()
            removeDialog.setTitle(context.getString(R.string.remove_environment_confirmation))
            removeDialog.setMessage(context.getString(R.string.remove_environment_confirmation_desc))
            removeDialog.setButton(
                    DialogInterface.BUTTON_POSITIVE,
                    context.getString(R.string.remove)
            ) { _, _ -> removeProfile() }
            removeDialog.setButton(
                    DialogInterface.BUTTON_NEGATIVE,
                    context.getString(CometinR.string.cancel)
            ) { dialogInterface, _ -> dialogInterface.dismiss() }
            removeDialog.setOnShowListener {
                removeDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                    .setTextColor(ContextCompat.getColor(context, CometinR.color.colorAccent))
                removeDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                    .setTextColor(ContextCompat.getColor(context, CometinR.color.grayish))
            }
            removeDialog.show()
        }
    }

    fun provisionManagedProfile() {
        // Returns silently when the fragment is no longer attached to an activity.
        val activity = activity ?: return
        // The admin component named here becomes profile owner of the new profile, which is what
        // workProfileVersionActive later detects from inside it.
        val actionIntent = Intent(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE)
        actionIntent.putExtra(
                DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME,
                ComponentName(activity, BasicDeviceAdminReceiver::class.java.name)
        )
        // Checking for a handler first avoids ActivityNotFoundException on devices where
        // provisioning is unavailable and shows a toast instead.
        if (actionIntent.resolveActivity(activity.packageManager) != null) {
            // Request code 1 is the value onActivityResult matches to recognise this provisioning
            // result.
            startActivityForResult(actionIntent, 1)
        } else {
            Toast.makeText(activity, context?.resources?.getString(R.string.provisioning_not_enabled), Toast.LENGTH_SHORT)
                .show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // Any result other than RESULT_OK, including the user backing out of provisioning, is
            // reported as failed.
            1 -> if (resultCode == Activity.RESULT_OK) {
                Toast.makeText(activity, context?.resources?.getString(R.string.provisioning_done), Toast.LENGTH_SHORT)
                    .show()
                // After success the host activity is finished, closing this screen in the parent
                // user.
                activity?.finish()
            } else {
                Toast.makeText(activity, context?.resources?.getString(R.string.provisioning_failed), Toast.LENGTH_SHORT)
                    .show()
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    fun removeProfile() {
        try {
            val activity = activity
            // A detached fragment or a finishing activity skips the wipe with no message.
            if (activity != null && !activity.isFinishing) {
                val dpm = activity.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
                // Called from the profile owner inside the work profile, this removes that
                // profile; flags 0 asks for no extra wipe options.
                dpm.wipeData(0)
            }
        } catch (ex: Exception) {
            // Any exception, for example a SecurityException when this app is not an active admin,
            // ends with a long toast rather than a crash.
            Toast.makeText(activity, context?.resources?.getString(R.string.remove_work_profile_failed), Toast.LENGTH_LONG)
                .show()
        }
    }





    private fun checkMinimalPermissions(): Int {
        return 0
    }
}
