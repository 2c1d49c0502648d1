/*
 * Loads a .cmf backup (a zip archive) from the file path passed as the "backupUri" intent extra,
 * lists its entries and shows them in tabbed pages built by SectionsPagerAdapter. Parsed names and
 * the user's selections live in the RestoreBackupData object rather than in this activity.
 * Restoring runs in a fixed order: it disables all modules through ModuleManager, copies each
 * selected entry into the app's shared_prefs directory, then installs the selected modules that
 * are missing. onStart repeats the whole load each time the activity becomes visible, and first
 * requires the storage read permission.
 */
package host.stjin.cometin.ui.migrationtool.ui.restore

import android.Manifest
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.navigateUp
import androidx.viewpager.widget.ViewPager

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout

import host.stjin.cometin.BaseSplitActivity
import host.stjin.cometin.R
import host.stjin.cometin.modules.ModuleManager
import host.stjin.cometin.ui.migrationtool.DialogTools
import host.stjin.cometin.ui.migrationtool.ui.restore.ui.SectionsPagerAdapter
import host.stjin.cometin.utils.log.Log

import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.zip.ZipFile

class RestoreBackupActivity : BaseSplitActivity() {

    private lateinit var appBarConfiguration: AppBarConfiguration
    /**
     * Progress dialog for loading; onStart dismisses any earlier one before creating a new one, so
     * repeated onStart calls leave only one on screen.
     */
    private var dialog: ProgressDialog? = null

    /**
     * As a Kotlin object this holds one instance for the whole process, so its lists outlive any
     * single activity instance.
     */
    object RestoreBackupData {
        val backup_modules_id = ArrayList<String>()
        val backup_modules_installed = ArrayList<Boolean>()
        val backup_modules_filename = ArrayList<String>()

        /**
         * The _to_migrate lists hold the chosen entries: restoreFiles unpacks the filename lists,
         * restoreModules installs the IDs, and setRestoreButton enables restore only when a
         * filename list is non-empty.
         */
        val backup_modules_filename_to_migrate = ArrayList<String>()
        val backup_modules_id_to_migrate = ArrayList<String>()


        val backup_settings_name = ArrayList<String>()
        val backup_settings_filename = ArrayList<String>()

        val backup_settings_filename_to_migrate = ArrayList<String>()

        /**
         * Set in onStart from the intent extra; restoreFiles dereferences it with !!, so a restore
         * is only possible after a load has set it.
         */
        var backupCmf: File? = null

        /**
         * Entry names from getZipFileList; onStart treats a null or empty list as an invalid
         * backup.
         */
        var fileList: List<String>? = null
    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Request code 3 matches the request in onStart, and only the first result is checked
        // because only one permission is requested; on grant, onStart is called directly to rerun
        // the load.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED && requestCode == 3) {
            onStart()
        } else if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_DENIED && requestCode == 3) {
            // On denial the user can only open the app's settings page or quit; tapping outside
            // does not dismiss the dialog.
            val permissionsRequiresDialog = AlertDialog.Builder(this).create()
            permissionsRequiresDialog.setCanceledOnTouchOutside(false)
            permissionsRequiresDialog.setTitle(getString(R.string.permissions_required, 1))
            permissionsRequiresDialog.setMessage(getString(R.string.permissions_required_migration_tool))
            permissionsRequiresDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.grant_permissions)) { _, _ ->
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                val uri = Uri.fromParts("package", "host.stjin.cometin", null)
                intent.data = uri
                startActivity(intent)
            }
            permissionsRequiresDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.quit)) { _, _ ->
                finish()
            }

            // Dialog buttons only exist once the dialog is shown, so their colours are set in the
            // show listener.
            permissionsRequiresDialog.setOnShowListener {
                permissionsRequiresDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.colorAccent))
                permissionsRequiresDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.grayish))
            }
            permissionsRequiresDialog.show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_restore_backup)
        setToolbar()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Remove the temporary backup copy
        val backupTmpLocation = File("${applicationContext?.getExternalFilesDir(null)}/TMP/BACKUP.cmf")
        if (backupTmpLocation.exists()) backupTmpLocation.delete()
    }

    private fun setToolbar() {
        val appbar = findViewById<AppBarLayout>(R.id.activity_restore_backup_appbarlayout_migrationtool)
        // Adds the top system window inset to the app bar's top padding so its content sits below
        // the status bar.
        appbar.doOnApplyWindowInsets { view, insets, padding ->
            view.setPadding(view.paddingLeft, padding.top + insets.systemWindowInsetTop, view.paddingRight, view.paddingBottom)
        }

        findViewById<Toolbar>(R.id.activity_restore_backup_toolbar_migrationtool).setNavigationIcon(R.drawable.ic_arrow_back_24px)
        findViewById<Toolbar>(R.id.activity_restore_backup_toolbar_migrationtool).setNavigationOnClickListener {
            onBackPressed()
        }

    }


    override fun onSupportNavigateUp(): Boolean {
        val navController = findNavController(R.id.nav_host_fragment_migration_tool)
        return navController.navigateUp(appBarConfiguration)
                || super.onSupportNavigateUp()
    }

    /**
     * Runs on every return to the foreground, for example after coming back from the settings
     * page, so the archive is reread and the pager rebuilt each time.
     */
    override fun onStart() {
        super.onStart()
        dialog?.dismiss()
        dialog = ProgressDialog(this)
        dialog!!.setMessage(resources.getString(R.string.loading_backup))
        dialog!!.show()

        // Reading the backup requires the storage permission
        if (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

            // The extra holds a file path, not a content URI: it is passed straight to File.
            val backupFile = intent.getStringExtra("backupUri")
            if (backupFile.isNullOrEmpty()) {
                dialog?.dismiss()
                DialogTools.noValidBackupDialog(this, true)
            }
            else {
                RestoreBackupData.backupCmf = File(intent.getStringExtra("backupUri")!!)
                // Only the extension is checked, so "backup.cmf" passes while "backup.zip" shows
                // the invalid-backup dialog; the title is set before the archive is read.
                if (RestoreBackupData.backupCmf!!.extension == "cmf") {
                    setInformation(RestoreBackupData.backupCmf!!.lastModified())
                    // getZipFileList returns an empty list instead of throwing when the archive
                    // cannot be read, so a corrupt file reaches the else branch below.
                    RestoreBackupData.fileList = getZipFileList(RestoreBackupData.backupCmf!!)
                    if (!RestoreBackupData.fileList.isNullOrEmpty()) initViewPager()
                    else {
                        dialog?.dismiss()
                        DialogTools.noValidBackupDialog(this, true)
                    }
                } else {
                    dialog?.dismiss()
                    DialogTools.noValidBackupDialog(this, true)
                }
            }
        } else requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), 3)
    }

    /**
     * Attaches the tabs to the pager and ends the loading phase by dismissing the progress dialog.
     */
    private fun initViewPager() {
        val sectionsPagerAdapter = SectionsPagerAdapter(this, supportFragmentManager)
        val viewPager: ViewPager = findViewById(R.id.activity_restore_backup_view_pager)
        viewPager.adapter = sectionsPagerAdapter
        val tabs: TabLayout = findViewById(R.id.activity_restore_backup_tabs_migrationtool)
        tabs.setupWithViewPager(viewPager)

        if (dialog!!.isShowing) {
            dialog!!.dismiss()
        }
    }


    private fun setInformation(lastModified: Long) {
        // The toolbar title shows the file's last-modified time as weekday, month name, day, year
        // and 24-hour time in the device locale.
        findViewById<Toolbar>(R.id.activity_restore_backup_toolbar_migrationtool).title = SimpleDateFormat("EEEE, MMMM d, yyyy HH:mm", Locale.getDefault()).format(lastModified)
    }


    /**
     * Entries with a null name are skipped. If reading fails partway, the error is logged and the
     * names read so far are still returned.
     */
    private fun getZipFileList(selectedCmfFile: File): List<String> {
        val listFile = ArrayList<String>()
        try {
            ZipFile(selectedCmfFile).use { zipFile ->
                val e = zipFile.entries()
                while (e.hasMoreElements()) {
                    val entry = e.nextElement()
                    entry?.name?.let { listFile.add(it) }
                }
            }
        } catch (e: Exception) {
            Log.out(this, "RestoreBackupActivity;getZipFileList()", "host.stjin.cometin", "Error read cmf file '{${selectedCmfFile.absolutePath}}\n${e}", false)
        }
        return listFile
    }

    /**
     * Modules are installed only when every selected entry unpacked, because the && stops after a
     * false from restoreFiles.
     */
    private fun restoreBackup() {
        val moduleManager = ModuleManager(applicationContext)

        // Disable all modules
        moduleManager.disableAllModules()

        // Restore files first and then modules
        if (restoreFiles() && restoreModules()) {
            // The temporary copy is removed only on success; onDestroy also removes it.
            val backupTmpLocation = File("${applicationContext?.getExternalFilesDir(null)}/TMP/BACKUP.cmf")
            if (backupTmpLocation.exists()) backupTmpLocation.delete()
            DialogTools.backupRestoreSucceededDialog(this)
        } else {
            DialogTools.backupRestoreFailedDialog(this, true)
        }
    }

    /**
     * Returns true in every case. Modules already installed are skipped, even though restoreBackup
     * has just disabled them.
     */
    private fun restoreModules(): Boolean {
        val moduleManager = ModuleManager(applicationContext)
        for (moduleID in RestoreBackupData.backup_modules_id_to_migrate) {
            // Install module
            if (!moduleManager.isModuleInstalled(moduleID)) moduleManager.installModule(moduleID)

        }
        return true
    }


    /**
     * Stops at the first entry that fails; entries written before it stay in shared_prefs.
     */
    private fun restoreFiles(): Boolean {
        for (module_filename_to_migrate in RestoreBackupData.backup_modules_filename_to_migrate) {
            if (!unpackZip(RestoreBackupData.backupCmf!!, module_filename_to_migrate)) return false
        }

        for (settings_filename_to_migrate in RestoreBackupData.backup_settings_filename_to_migrate) {
            if (!unpackZip(RestoreBackupData.backupCmf!!, settings_filename_to_migrate)) return false
        }
        return true
    }


    /**
     * Scans every entry and writes those whose name equals "/" + filename: for filename "a.xml"
     * only entry "/a.xml" matches, written to shared_prefs//a.xml. It returns true even when
     * nothing matched.
     */
    private fun unpackZip(selectedCmfFile: File, filename: String): Boolean {

        try {
            ZipFile(selectedCmfFile).use { zipFile ->
                val e = zipFile.entries()
                while (e.hasMoreElements()) {
                    val entry = e.nextElement()
                    // Computed for every entry, matched or not, so the log line below can print
                    // it.
                    val entryDestination = "${filesDir.parent}/shared_prefs/${entry?.name}"

                    if (entry != null && entry.name == "/" + filename) {
                        // Rejects names containing ".." whose canonical path falls outside
                        // shared_prefs, returning false before anything is written.
                        if (!isInsideDirectory(File(entryDestination), File("${filesDir.parent}/shared_prefs"))) {
                            Log.out(this, "RestoreBackupActivity;unpackZip()", "host.stjin.cometin", "Entry '${entry.name}' resolves outside shared_prefs", false)
                            return false
                        }
                        zipFile.getInputStream(entry).use { input ->
                            FileOutputStream(entryDestination).use { output ->
                                var c = input.read()
                                while (c != -1) {
                                    output.write(c)
                                    c = input.read()
                                }
                            }
                        }
                    }
                    // Logged for every scanned entry, not only for the ones copied.
                    Log.out(this, "RestoreBackupActivity;unpackZip()", "host.stjin.cometin", "file : ${entry?.name} => $entryDestination", false)
                }
            }
            return true
        } catch (e: Exception) {
            Log.out(this, "RestoreBackupActivity;unpackZip()", "host.stjin.cometin", "Error unpacking cmf '{${selectedCmfFile.absolutePath}}\n${e}", false)
            return false
        }
    }

    private fun isInsideDirectory(file: File, directory: File): Boolean {
        // The trailing separator stops a sibling such as "shared_prefs2" from passing the prefix
        // test; the directory itself also fails, since its own path lacks the separator.
        val base = directory.canonicalPath + File.separator
        return file.canonicalPath.startsWith(base)
    }

    fun showDownloadRequiredView(bool: Boolean) {
        findViewById<TextView>(R.id.activity_restore_backup_download_required_textview_migrationtool).visibility = (if (bool) View.VISIBLE else View.GONE)
    }

    fun showCometinCloudNotSupportedView(bool: Boolean) {
        findViewById<TextView>(R.id.activity_restore_backup_cometin_cloud_not_supported_textview_migrationtool).visibility = (if (bool) View.VISIBLE else View.GONE)
    }

    fun setRestoreButton() {
        // Selected module IDs alone do not enable the button; at least one module or settings
        // filename must be selected.
        findViewById<MaterialButton>(R.id.activity_restore_backup_button_migrationtool).isEnabled = (RestoreBackupData.backup_modules_filename_to_migrate.size > 0 || RestoreBackupData.backup_settings_filename_to_migrate.size > 0)

        if (RestoreBackupData.backup_modules_filename_to_migrate.size > 0 || RestoreBackupData.backup_settings_filename_to_migrate.size > 0) {
            findViewById<MaterialButton>(R.id.activity_restore_backup_button_migrationtool).setOnClickListener {
                restoreBackup()
            }

        } else {
            // Clearing the listener as well keeps restoreBackup from running while nothing is
            // selected.
            findViewById<MaterialButton>(R.id.activity_restore_backup_button_migrationtool).setOnClickListener(null)
        }
    }


}
