/*
 * Runs the app's main screen: a bottom navigation bar bound to a NavHostFragment, plus start-up
 * work driven by the launching intent. onCreate sets flags and layout, caches the module
 * preferences, wires navigation, and then reads the intent. An extra can jump to a destination,
 * and a VIEW link can start logging mode or offer a module install. When this package is profile
 * owner, it hands off to ModuleActivity. Component state and billing setup then run off the main
 * thread. Each resume repeats the device and installer checks, and public helpers let other
 * screens show snackbars, navigate and show a one-time dialog.
 */
package host.stjin.cometin

import android.annotation.SuppressLint
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.PixelFormat
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.navigation.findNavController
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.NavigationUI
import androidx.navigation.ui.navigateUp
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.snackbar.Snackbar
import host.stjin.cometin.modules.ModuleManager
import host.stjin.cometin.settings.IntroductionManager
import host.stjin.cometin.settings.SettingsManager
import host.stjin.cometin.store.BillingHelper
import host.stjin.cometin.ui.ModuleActivity
import host.stjin.cometin.utils.CompatibilityHelper
import host.stjin.cometin.utils.ComponentManager
import host.stjin.cometin.utils.log.Log
import host.stjin.cometin.utils.log.LogClass
import org.jetbrains.anko.doAsync

/**
 * Most checks depend on call order in onCreate: the layout must be inflated before any navigation
 * lookup, and the intent is examined before possibly finishing.
 */
class MainActivity : BaseSplitActivity() {
    /**
     * Read only by onSupportNavigateUp when the up button is handled.
     */
    private lateinit var appBarConfiguration: AppBarConfiguration
    /**
     * Assigned by setupBillingClient, which runs inside the background block started in onCreate.
     */
    private lateinit var billingClient: BillingClient
    /**
     * Assigned by setPrefs early in onCreate from the preferences file named by
     * R.string.PREF_modules, opened in private mode.
     */
    private lateinit var modulePrefs: SharedPreferences

    /**
     * Switches the window to a 32-bit RGBA surface format as soon as it is attached.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        window.setFormat(PixelFormat.RGBA_8888)
    }

    /**
     * Matches only the request code stored in R.integer.ID_notification_logging_foreground;
     * grantResults are not read, so any result for that code creates the log service.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == applicationContext.resources.getInteger(R.integer.ID_notification_logging_foreground)) {
            startLoggingMode()
        }
    }

    /**
     * Reached from two places: the permission result above and a VIEW link whose logging query
     * value is "true".
     */
    private fun startLoggingMode() {
        LogClass(this).createLogService(this)
    }

    @SuppressLint("QueryPermissionsNeeded")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContentView so the flags are in place when the layout is inflated.
        checkForDarkModeAndSetFlags()
        setContentView(R.layout.activity_main)

        setPrefs()

        val navView: BottomNavigationView = findViewById(R.id.nav_host_bottom_nav)
        // The non-null assertion throws if the layout has no fragment with this id; the bottom bar
        // then follows this controller's destinations.
        val navController = (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment?)!!.navController
        NavigationUI.setupWithNavController(navView, navController)

        // Must follow setContentView, because checkForExtras looks up the nav controller from the
        // inflated host fragment.
        checkForExtras()
        checkForQueriedModules()
        // May start ModuleActivity and call finish(); finish() does not end onCreate, so the
        // background block and service start below still run.
        initModules()

        // doAsync runs the block on a background executor, keeping component state changes and
        // billing connection setup off the main thread.
        doAsync {
            this@MainActivity.setComponents()
            this@MainActivity.setupBillingClient(this@MainActivity.applicationContext)
        }

        // Start the component listener service
        startComponentListenerService(this@MainActivity)
    }

    /**
     * Acts only in the "production" and "beta" build types. The MIUI flag is checked first; the
     * installer check runs only when that flag is false, so at most one dialog appears per call.
     * Because onResume calls this, the dialog returns on every resume while the condition holds.
     */
    private fun getIncompatibleDevices() {
        if (BuildConfig.BUILD_TYPE == "production" || BuildConfig.BUILD_TYPE == "beta") {
            // Alert the user in case the device doesn't support it's functionality
            if (CompatibilityHelper.miui) {
                // A device running MIUI is detected, alert the user because these devices don't support Cometin's functionality at all
                val alertDialog: AlertDialog = AlertDialog.Builder(this).create()
                alertDialog.setTitle(getString(R.string.miui_detected))
                alertDialog.setMessage(getString(R.string.miui_detected_desc))
                // Outside touches are ignored, so a cancel can only come from paths such as the
                // back key, which the cancel listener below handles.
                alertDialog.setCanceledOnTouchOutside(false)
                // The positive button opens the help article with an ACTION_VIEW intent, and the
                // dialog closes afterwards.
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.more_info),
                    DialogInterface.OnClickListener { _, _ ->
                        val i = Intent(Intent.ACTION_VIEW)
                        i.data = Uri.parse("https://helpdesk.example/kb/faq.php?id=7")
                        startActivity(i)
                    })
                // Button colors are set in the show listener because the dialog's buttons exist
                // only once it is shown.
                alertDialog.setOnShowListener {
                    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                        .setTextColor(ContextCompat.getColor(this@MainActivity, R.color.colorAccent))
                }

                // Each cancel calls this method again, which builds and shows a fresh dialog, so
                // cancelling never leaves the screen unwarned.
                alertDialog.setOnCancelListener {
                    // Users can cancel it by clicking outside, keep looping until they accept this warning
                    getIncompatibleDevices()
                }

                alertDialog.show()
            } else if (!CompatibilityHelper.verifyInstallerId(applicationContext)) {
                // User has not installed Cometin from the apparently verified source (Google Play Store). Alert them about it
                val alertDialog: AlertDialog = AlertDialog.Builder(this).create()
                alertDialog.setTitle(getString(R.string.stop_right_here))
                alertDialog.setMessage(getString(R.string.app_not_distributed_play_store_desc))
                alertDialog.setCanceledOnTouchOutside(false)
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.more_info),
                    DialogInterface.OnClickListener { _, _ ->
                        // More info clicked, open knowledge base with information
                        val i = Intent(Intent.ACTION_VIEW)
                        i.data = Uri.parse("https://helpdesk.example/kb/faq.php?id=7")
                        startActivity(i)
                    })
                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.play_store),
                    DialogInterface.OnClickListener { _, _ ->
                        // Open play store listing
                        val i = Intent(Intent.ACTION_VIEW)
                        i.data = Uri.parse("https://app.example")
                        startActivity(i)
                    })
                alertDialog.setOnShowListener {
                    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                        .setTextColor(ContextCompat.getColor(this@MainActivity, R.color.colorAccent))
                }

                alertDialog.setOnCancelListener {
                    // Users can cancel it by clicking outside, keep looping until they accept this warning
                    getIncompatibleDevices()
                }

                alertDialog.show()
            }
        }
    }

    /**
     * Opens the module preferences file in private mode and keeps it in modulePrefs.
     */
    private fun setPrefs() {
        modulePrefs = this.getSharedPreferences(this.getString(R.string.PREF_modules), Context.MODE_PRIVATE)
    }

    /**
     * Does nothing unless the "run_componentservice" setting is true. From API 26 (O) a background
     * start must use startForegroundService, and the service is then expected to call
     * startForeground soon after.
     */
    private fun startComponentListenerService(context: Context) {
        if (SettingsManager(context).getSettingsBool("run_componentservice")) {
            val serviceIntent = Intent(context, ComponentService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent)
            } else {
                context.startService(serviceIntent)
            }
        }
    }

    /**
     * Public, and called from the background block in onCreate, so its work runs off the main
     * thread there.
     */
    fun setComponents() {
        ComponentManager(this@MainActivity).setComponentState()
    }

    /**
     * When this package is profile owner, this screen is replaced by ModuleActivity, which is
     * opened with the parallel module's name as its "module" extra.
     */
    private fun initModules() {
        if (isProfileSetUp(this@MainActivity)) {
            val i = Intent(this@MainActivity, ModuleActivity::class.java)
            i.putExtra("module", resources.getString(R.string.module_cometin_parallel))
            startActivity(i)
            finish()
        }
    }

    /**
     * isProfileOwnerApp is true only when this package owns the current user's profile, for
     * example inside a managed profile this app set up.
     */
    private fun isProfileSetUp(context: Context): Boolean {
        val devicePolicyManager = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        return devicePolicyManager.isProfileOwnerApp(context.packageName)
    }

    /**
     * Replaces only the literal text "%20" with a space; other escapes stay as they are. For
     * example, "a%20b%2Fc" becomes "a b%2Fc".
     */
    private fun decodeURL(url: String): String {
        return url.replace(Regex("%20"), " ")
    }

    /**
     * Acts only on ACTION_VIEW intents. Both branches test for a substring anywhere in the full
     * URI string, not a path or host. A logging value of "true" starts logging and returns, so a
     * link carrying both keywords never reaches the install branch.
     */
    private fun checkForQueriedModules() {
        val data = intent.data
        if (Intent.ACTION_VIEW == intent.action) {
            if (data.toString().contains("logging")) {
                //activate logging mode
                val loggingmode = data!!.getQueryParameter(resources.getString(R.string.query_key_logging_mode))

                if (decodeURL(loggingmode!!) == "true") {
                    startLoggingMode()
                    return
                }
            }

            // Install flow: the module id must be non-empty, this package must not be profile
            // owner, and the module must exist with a minimum SDK not above the device's;
            // otherwise a snackbar reports the failure.
            if (data.toString().contains("installmodule")) {
                // An empty id value skips the install branch without any message.
                if (decodeURL(data?.getQueryParameter(resources.getString(R.string.query_key_module_id))!!) != "") {
                    if (!isProfileSetUp(this@MainActivity)) {
                        val context: Context = this@MainActivity

                        val installer: ModuleManager = ModuleManager(context, this@MainActivity)
                        val id = decodeURL(data!!.getQueryParameter(resources.getString(R.string.query_key_module_id))!!)

                        // Example: a module needing SDK 29 on a device at SDK 28 gives 29 <= 28,
                        // which is false, so the error snackbar is shown instead of the dialog.
                        if (installer.doesModuleExist(id) && ModuleManager.getMinimumSDK(context, id) <= Build.VERSION.SDK_INT) {
                            //create a dialog asking the user for confirmation to install the module
                            val alertDialog: AlertDialog = AlertDialog.Builder(context).create()
                            alertDialog.setTitle(ModuleManager.getModuleName(context, id))
                            alertDialog.setMessage(getString(R.string.module_install_confirmation, ModuleManager.getModuleName(context, id)))
                            // Installation starts only from this button; the negative button only
                            // dismisses.
                            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.install),
                                DialogInterface.OnClickListener { _, _ ->
                                    installer.installModule(id)
                                })
                            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
                                DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }
                            )
                            alertDialog.setOnShowListener {
                                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                                    .setTextColor(
                                        ContextCompat.getColor(this@MainActivity, R.color.colorAccent)
                                    )
                                alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(
                                    ContextCompat.getColor(this@MainActivity, R.color.grayish)
                                )
                            }
                            alertDialog.show()
                        } else {
                            // One message covers both an unknown id and an unsupported SDK,
                            // because both cases end up in this branch.
                            val errorMsg: String = getString(R.string.module_does_not_exist_or_not_supported)
                            showSnackbar(errorMsg, Snackbar.LENGTH_LONG)
                        }
                    }
                }
            }
        }
    }

    /**
     * Anchoring to the bottom bar places the snackbar above the navigation instead of covering it.
     */
    fun showSnackbar(message: String, length: Int) {
        Snackbar.make(findViewById(android.R.id.content), message, length).setAnchorView(findViewById<BottomNavigationView>(R.id.nav_host_bottom_nav)).show()
    }

    /**
     * The Details action opens a non-cancelable dialog showing the raw error text; from there,
     * Report writes a message containing that error and Log.getSystemInfo output.
     */
    fun showSnackbarWithError(context: Context, message: String, length: Int, error: String) {
        Snackbar.make(findViewById(android.R.id.content), message, length).setAction(context.getString(R.string.details)) {
            val dialog: AlertDialog = AlertDialog.Builder(this@MainActivity).create()
            dialog.setTitle(context.getString(R.string.details))
            dialog.setMessage(error)
            dialog.setCancelable(false)
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.close),
                DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }
            )
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.report),
                DialogInterface.OnClickListener { _, _ ->
                    val intent = Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "helpdesk@helpdesk.example", null))
                    intent.putExtra(Intent.EXTRA_SUBJECT, context.resources.getString(R.string.report_mail_subject))
                    intent.putExtra(Intent.EXTRA_TEXT, context.resources.getString(R.string.error_text, error, Log.getSystemInfo(this@MainActivity)))
                    startActivity(Intent.createChooser(intent, context.resources.getString(R.string.send_report_by_email)))
                })

            dialog.setOnShowListener {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, R.color.colorAccent))
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, R.color.grayish))
            }
            dialog.show()
        }.setAnchorView(findViewById<BottomNavigationView>(R.id.nav_host_bottom_nav)).show()
    }

    /**
     * Compares the "module" extra with the localized title_store and cometin_cloud strings and the
     * literal "settings". A null or unmatched extra leaves the start destination in place.
     */
    @SuppressLint("QueryPermissionsNeeded")
    private fun checkForExtras() {
        val mainActivitynavController = this.findNavController(R.id.nav_host_fragment)
        val opened = intent.getStringExtra("module")
        //open to the correct fragment
        if (opened == getString(R.string.title_store)) {
            mainActivitynavController.navigate(R.id.nav_general_store)
        } else if (opened == getString(R.string.cometin_cloud)) {
            mainActivitynavController.navigate(R.id.nav_modules_cometin_cloud)
        } else if (opened == "settings") {
            mainActivitynavController.navigate(R.id.nav_general_settings)
        }
    }

    /**
     * Up navigation goes through the nav controller first; if it cannot move up, the default
     * activity handling applies.
     */
    override fun onSupportNavigateUp(): Boolean {
        val navController = findNavController(R.id.nav_host_fragment)
        return navController.navigateUp(appBarConfiguration) || super.onSupportNavigateUp()
    }

    /**
     * Called on the main thread, so runOnUiThread runs the check immediately rather than posting
     * it.
     */
    override fun onResume() {
        super.onResume()

        // Warn the user about unsupported devices or installs
        runOnUiThread {
            this@MainActivity.getIncompatibleDevices()
        }
    }

    /**
     * Public hook that reapplies the current day/night mode to this activity's delegate.
     */
    fun delegateApp() {
        delegate.applyDayNight()
    }

    /**
     * Enables pending purchases and sets an empty purchase listener, so purchase updates are
     * ignored here. Earlier purchases are stored only when setup returns OK; a disconnect is
     * ignored, with no reconnect attempt.
     */
    private fun setupBillingClient(context: Context) {
        billingClient = BillingClient.newBuilder(context).enablePendingPurchases().setListener { _, _ ->
        }.build()

        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingResponseCode.OK) {
                    // Store the earlier purchases
                    BillingHelper.storePurchases(billingClient, context)
                }
            }

            override fun onBillingServiceDisconnected() {
            }
        })
    }

    /**
     * The flag is written before the dialog is shown, so the dialog appears at most once even if
     * the user leaves without pressing a button.
     */
    fun showFirstInstalledModuleDialog() {
        val context: Context = this
        val prefs: IntroductionManager = IntroductionManager(context)

        // Check if this is the first time the dialog gets shown
        if (!prefs.getSettingsBool("first_module_installed_dialog_shown")) {
            prefs.putSettingsBool("first_module_installed_dialog_shown", true)

            val alertDialog: AlertDialog = AlertDialog.Builder(context).create()
            alertDialog.setCanceledOnTouchOutside(false)
            alertDialog.setTitle(getString(R.string.your_first_module))
            alertDialog.setMessage(getString(R.string.your_first_module_desc))
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.open_modulemanager),
                DialogInterface.OnClickListener { _, _ ->
                    navigateTo(R.id.nav_modules_manage)
                })
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.close),
                DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }
            )
            alertDialog.setOnShowListener {
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(
                    ContextCompat.getColor(context, R.color.colorAccent)
                )
                alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(
                    ContextCompat.getColor(context, R.color.grayish)
                )
            }

            alertDialog.show()
        }
    }

    /**
     * Throws if the id is not a destination or action reachable from the current destination in
     * this nav graph.
     */
    fun navigateTo(navigationId: Int) {
        findNavController(R.id.nav_host_fragment).navigate(navigationId)
    }
}
