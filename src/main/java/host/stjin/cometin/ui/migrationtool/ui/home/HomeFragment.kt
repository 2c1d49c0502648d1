/*
 * Home screen of the migration tool. It shows how long ago the newest file in BACKUPS was modified
 * and enables the previous-backups card only when such a file exists. It also starts a new backup,
 * or lets the user pick a .cmf document, which is copied to TMP/BACKUP.cmf and handed to
 * RestoreBackupActivity by path. initViewsAndListeners runs on view creation, on every resume and
 * after each backup, so the label and card state are recomputed from the directory each time.
 */
package host.stjin.cometin.ui.migrationtool.ui.home

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.card.MaterialCardView
import com.google.android.material.transition.MaterialFadeThrough
import host.stjin.cometin.BaseSplitFragment
import host.stjin.cometin.R
import host.stjin.cometin.ui.migrationtool.DialogTools
import host.stjin.cometin.ui.migrationtool.FileTools
import host.stjin.cometin.ui.migrationtool.MigrationToolActivity
import host.stjin.cometin.ui.migrationtool.MigrationToolManager
import host.stjin.cometin.ui.migrationtool.prefs.MigrationToolPrefs
import host.stjin.cometin.ui.migrationtool.ui.restore.RestoreBackupActivity
import org.ocpsoft.prettytime.PrettyTime
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Date

class HomeFragment : BaseSplitFragment() {

    /**
     * Assigned in onCreateView, before any listener or resume callback can reach it.
     */
    private lateinit var migrationToolPrefs: MigrationToolPrefs
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_home_migration_tool, container, false)
        (activity as MigrationToolActivity).showAppBars(true)

        migrationToolPrefs =
            MigrationToolPrefs(requireContext())

        initViewsAndListeners(root)
        return root
    }

    // Returns Long.MIN_VALUE when there are no backup files
    private fun getLastModified(): Long {
        // If there is no context or external directory, the template yields "null/BACKUPS/",
        // listFiles finds nothing and the sentinel is returned.
        val backupPath = File("${context?.getExternalFilesDir(null)}/BACKUPS/")
        // Subdirectories are skipped, and listFiles returns null when the directory does not
        // exist, which the null check below covers.
        val files = backupPath.listFiles { file -> file.isFile }
        // The sentinel is smaller than any real timestamp, so the first file always replaces it.
        var lastModified = Long.MIN_VALUE
        if (files != null) {
            for (file in files) {
                if (file.lastModified() > lastModified) {
                    lastModified = file.lastModified()
                }
            }
        }
        return lastModified
    }

    private fun initViewsAndListeners(root: View) {
        // Each call to getLastModified rescans the directory, so the scan runs twice on this path.
        if (getLastModified() != Long.MIN_VALUE) {
            val date = Date(getLastModified())
            // PrettyTime renders the timestamp relative to now, for example "2 hours ago", which
            // fills the last_backup_s placeholder.
            val p = PrettyTime()
            root.findViewById<TextView>(R.id.frag_backup_now_card_migration_tool_text).text = requireContext().resources.getString(R.string.last_backup_s, p.format(date))
        } else {
            root.findViewById<TextView>(R.id.frag_backup_now_card_migration_tool_text).text = requireContext().resources.getString(R.string.last_backup_s, requireContext().resources.getString(R.string.never))
        }
        // Listeners are rebound on every refresh so the previous-backups card follows the
        // directory's current contents.
        setOnClickListener(root)
    }

    override fun onResume() {
        super.onResume()
        // Rebuilds the label and card state from disk each time the screen comes back, for
        // instance after a restore.
        initViewsAndListeners(requireView())
    }

    private fun setOnClickListener(root: View) {
        root.findViewById<MaterialCardView>(R.id.frag_backup_now_card_migration_tool).setOnClickListener {
            // After the backup call returns, the view is refreshed so the label and card reflect
            // whatever files now exist.
            MigrationToolManager(requireContext(), activity).makeCometinMigrationBackup()
            initViewsAndListeners(root)
        }

        if (getLastModified() != Long.MIN_VALUE) {
            root.findViewById<MaterialCardView>(R.id.frag_prev_backups_card_migration_tool).setOnClickListener {
                (activity as MigrationToolActivity).navigateTo(R.id.nav_prev_backups_migration_tool)
            }
            root.findViewById<MaterialCardView>(R.id.frag_prev_backups_card_migration_tool).isEnabled = true
            root.findViewById<MaterialCardView>(R.id.frag_prev_backups_card_migration_tool).isClickable = true
            // Uses the backup-now card's elevation so the enabled card looks the same as its
            // neighbour.
            root.findViewById<MaterialCardView>(R.id.frag_prev_backups_card_migration_tool).cardElevation = root.findViewById<MaterialCardView>(R.id.frag_backup_now_card_migration_tool).elevation
            root.findViewById<MaterialCardView>(R.id.frag_prev_backups_card_migration_tool).alpha = 1F
        } else {
            root.findViewById<MaterialCardView>(R.id.frag_prev_backups_card_migration_tool).setOnClickListener(null)
            root.findViewById<MaterialCardView>(R.id.frag_prev_backups_card_migration_tool).isEnabled = false
            root.findViewById<MaterialCardView>(R.id.frag_prev_backups_card_migration_tool).isClickable = false
            // Disabled look: flat and half transparent, matching the cleared listener and flags
            // above.
            root.findViewById<MaterialCardView>(R.id.frag_prev_backups_card_migration_tool).cardElevation = 0F
            root.findViewById<MaterialCardView>(R.id.frag_prev_backups_card_migration_tool).alpha = 0.5F
        }

        root.findViewById<MaterialCardView>(R.id.frag_select_restore_card_migration_tool).setOnClickListener {
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            // Any MIME type can be picked; the .cmf check happens in onActivityResult.
            intent.type = "*/*"
            // Request code 4 is the value onActivityResult matches to recognise this picker.
            @Suppress("DEPRECATION")
            startActivityForResult(intent, 4)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled picks, other request codes and null results skip straight to the final super
        // call.
        if (requestCode == 4 && resultCode == Activity.RESULT_OK && data != null) {
            data.data?.let { safUri ->
                // Resolve the picked document to a file path
                val backup = File(FileTools.getPath(requireContext(), safUri))
                // The check uses the extension of the resolved path, not the file contents;
                // anything else shows the invalid-backup dialog.
                if (backup.extension == "cmf") {
                    // The TMP directory is created on demand so the copy below has a target.
                    val tmpDir = File(context?.getExternalFilesDir(null), "TMP")
                    if (!tmpDir.exists()) {
                        tmpDir.mkdirs()
                    }
                    // Open an input stream from the document URI and an output stream to the new file
                    context?.contentResolver?.openFileDescriptor(safUri, "r", null)?.use { pfd ->
                        val inputStream = FileInputStream(pfd.fileDescriptor)
                        // The name is fixed, so each import overwrites the previous temporary
                        // copy.
                        val outputFile = File("${context?.getExternalFilesDir(null)}/TMP/BACKUP.cmf")
                        val outputStream = FileOutputStream(outputFile)
                        inputStream.use { input ->
                            outputStream.use { output ->
                                input.copyTo(output)
                            }
                        }
                        // Carries the picked file's modification time over to the copy.
                        outputFile.setLastModified(backup.lastModified())
                        val intent = Intent(context, RestoreBackupActivity::class.java).apply {
                            // The extra is named backupUri but holds a plain file path.
                            putExtra("backupUri", outputFile.path)
                        }
                        startActivity(intent)
                        // Returns early so super.onActivityResult runs only once; if
                        // openFileDescriptor yields null, control falls through to the final call
                        // instead.
                        return super.onActivityResult(requestCode, resultCode, data)
                    }
                } else {
                    DialogTools.noValidBackupDialog(activity as MigrationToolActivity)
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Fade-through transitions are set here, before the view exists, so they apply when the
        // fragment enters and leaves.
        enterTransition = MaterialFadeThrough()
        exitTransition = MaterialFadeThrough()
    }
}
