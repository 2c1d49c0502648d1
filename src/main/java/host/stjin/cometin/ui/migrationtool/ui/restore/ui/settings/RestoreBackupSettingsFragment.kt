/*
 * Lists the app settings files found in a backup and lets the user pick which to restore.
 * loadPrevBackups works on a background thread. It clears the shared
 * RestoreBackupActivity.RestoreBackupData lists, then fills backup_settings_filename and
 * backup_settings_name in pairs from fileList, skipping module files and files with no known name.
 * Back on the UI thread it wraps RestoreBackupSettingsAdapter in a
 * SimpleSectionedRecyclerViewAdapter and attaches the listener that edits
 * backup_settings_filename_to_migrate. It then hides the progress bar and asks the activity to
 * refresh its restore button.
 */
package host.stjin.cometin.ui.migrationtool.ui.restore.ui.settings

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ProgressBar

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import host.stjin.cometin.BaseSplitFragment
import host.stjin.cometin.R
import host.stjin.cometin.modules.ModuleManager
import host.stjin.cometin.ui.migrationtool.ui.restore.RestoreBackupActivity
import host.stjin.cometin.utils.log.Log
import host.stjin.cometin.utils.ui.SimpleSectionedRecyclerViewAdapter

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class RestoreBackupSettingsFragment : BaseSplitFragment() {

    /**
     * Only the first load done by this fragment instance plays the fall-down layout animation;
     * later loads skip it.
     */
    private var shouldAnimateRecyclerview = true

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.fragment_restore_settings_migration_tool, container, false)

        val context = requireContext()
        // loadPrevBackups returns at once, and the list is filled into root later, so the view is
        // returned before it has content.
        loadPrevBackups(context, root)

        return root
    }

    private fun loadPrevBackups(context: Context, root: View) {
        // fileList is read with !!, so it must be set before this fragment creates its view;
        // otherwise this throws NullPointerException.
        doAsync {
            // Ensure backup data is empty:
            RestoreBackupActivity.RestoreBackupData.backup_settings_filename.clear()
            // The earlier selection is dropped too, so after a reload every row starts unchecked
            // and no stale filename stays selected.
            RestoreBackupActivity.RestoreBackupData.backup_settings_filename_to_migrate.clear()
            RestoreBackupActivity.RestoreBackupData.backup_settings_name.clear()

            // Go through all files within the backup:
            for (filename in RestoreBackupActivity.RestoreBackupData.fileList!!) {
                Log.out(
                    context,
                    "RestoreBackupSettingsFragment;loadPrevBackups()",
                    "host.stjin.cometin",
                    "Files in backup: ${RestoreBackupActivity.RestoreBackupData.fileList}",
                    false
                )
                // First, remove the "/" from the filename.
                val filenameClean = filename.replace("/", "")

                // Derive the module name from the filename
                val moduleName: String = filename.replace("host.stjin.", "").replace(".xml", "")
                    .replace("/", "")
                // For example, "/host.stjin.example.xml" gives filenameClean
                // "host.stjin.example.xml" and moduleName "example". If ModuleManager knows
                // "example", the file is skipped here. A new ModuleManager is built for every
                // file.
                if (ModuleManager(context).doesModuleExist(moduleName)) {
                    // This filename belongs to a module. As this is RestoreBackupSettingsFragment, restoring modules is not supported. Skip it
                } else {
                    // This filename is most likely not a 'modules settings' file. Look up the corresponding name for it from the list.
                    val backupName = getMatchingSettingsName(context, filenameClean)
                    // At this point, we have the settings name and the filename within the backup. Lets add it to the backup data list
                    if (backupName != null) {
                        // Filename and name are added together, so both lists keep the same index.
                        // The adapter's bind and the checkbox listener rely on this.
                        RestoreBackupActivity.RestoreBackupData.backup_settings_filename.add(filenameClean)
                        RestoreBackupActivity.RestoreBackupData.backup_settings_name.add(backupName)
                    }
                }
            }

            // Prepare the adapter
            val adapter = getRestoreBackupSettingsAdapter()


            uiThread {
                val frag_restore_backups_modules_recyclerview: RecyclerView =
                    root.findViewById(R.id.frag_restore_backups_settings_migration_tool_recyclerview)

                if (shouldAnimateRecyclerview) {

                    shouldAnimateRecyclerview = false
                    frag_restore_backups_modules_recyclerview.layoutAnimation = AnimationUtils.loadLayoutAnimation(
                        context,
                        R.anim.layout_animation_fall_down
                    )
                }
                // The layout manager is set on every load, not only the first, so the list always
                // has a vertical LinearLayoutManager.
                frag_restore_backups_modules_recyclerview.layoutManager = LinearLayoutManager(context)

                val dummySections: ArrayList<SimpleSectionedRecyclerViewAdapter.Section> = ArrayList()
                if (RestoreBackupActivity.RestoreBackupData.backup_settings_filename.size > 0) {
                    // The single "cometin_settings" header sits at sectioned position 0 and is
                    // added only when at least one entry exists. An empty backup shows no header.
                    dummySections.add(SimpleSectionedRecyclerViewAdapter.Section(0, context.resources.getString(R.string.cometin_settings)))
                }
                val mSectionedAdapter = SimpleSectionedRecyclerViewAdapter(context, R.layout.migration_tool_listview_section, R.id.section_text, adapter)
                mSectionedAdapter.setSections(dummySections.toTypedArray())
                frag_restore_backups_modules_recyclerview.adapter = mSectionedAdapter



                // The listener is set in the same UI-thread block that attaches the adapter, so no
                // row can be toggled before it exists.
                adapter.setOnRestoreBackupSettingsCheckboxClickListener(object :
                    RestoreBackupSettingsAdapter.CheckedChangeListener {
                    override fun onCheckedChangeListener(pos: Int, aView: View, checked: Boolean) {
                        // pos counts the header rows, and backup_settings_filename does not.
                        // sectionedPositionToPosition converts pos before it is used as an index.
                        val actual_position = mSectionedAdapter.sectionedPositionToPosition(pos)
                        if (checked) {
                            // The contains checks keep the selection free of duplicates and make
                            // unchecking a no-op when the filename is absent. In both cases the
                            // activity then refreshes its restore button; as? yields null, and the
                            // call is skipped, when the host is not a RestoreBackupActivity.
                            if (!RestoreBackupActivity.RestoreBackupData.backup_settings_filename_to_migrate.contains(
                                    RestoreBackupActivity.RestoreBackupData.backup_settings_filename[actual_position]
                                )
                            ) {
                                RestoreBackupActivity.RestoreBackupData.backup_settings_filename_to_migrate.add(
                                    RestoreBackupActivity.RestoreBackupData.backup_settings_filename[actual_position]
                                )
                            }
                        } else {
                            // Uncheck
                            if (RestoreBackupActivity.RestoreBackupData.backup_settings_filename_to_migrate.contains(
                                    RestoreBackupActivity.RestoreBackupData.backup_settings_filename[actual_position]
                                )
                            ) {
                                RestoreBackupActivity.RestoreBackupData.backup_settings_filename_to_migrate.remove(
                                    RestoreBackupActivity.RestoreBackupData.backup_settings_filename[actual_position]
                                )
                            }
                        }
                        (activity as? RestoreBackupActivity)?.setRestoreButton()
                    }
                })
                Log.out(
                    context,
                    "RestoreBackupSettingsFragment;loadPrevBackups()",
                    "host.stjin.cometin",
                    "Done loading backup restore view",
                    false
                )
                // Cloud entries stay in the list with disabled checkboxes. If one is present, the
                // activity is also told to show its not-supported view.
                if (RestoreBackupActivity.RestoreBackupData.backup_settings_name.contains(context.resources.getString(R.string.cometin_cloud))) {
                    (activity as? RestoreBackupActivity)?.showCometinCloudNotSupportedView(true)
                }

                val progressbar: ProgressBar =
                    root.findViewById(R.id.frag_restore_backups_settings_migration_tool_progressbar)
                // The progress bar is hidden only after the list, header and listener are in
                // place, and the restore button is then refreshed for the empty selection.
                progressbar.visibility = View.GONE
                (activity as? RestoreBackupActivity)?.setRestoreButton()
            }
        }
    }

    /**
     * Finds a cleaned filename in settingsPref and returns the entry at the same index in
     * settingsAltName, so the two arrays must list items in the same order. An unknown filename
     * gives index -1, the array access throws, the catch swallows it and null is returned.
     * loadPrevBackups then skips that file.
     */
    private fun getMatchingSettingsName(context: Context, filenameClean: String): String? {
        var ret: String? = null
        try {
            // Get backups_settings_items so we can look up its name
            val backups_alt_names = context.resources.getStringArray(R.array.settingsAltName)
            val backups_items = context.resources.getStringArray(R.array.settingsPref)

            // Lookup index where filenameCleans occurs in backups_items and get the associated value from backups_alt_names
            ret = backups_alt_names[backups_items.indexOf(filenameClean)]
        } catch (_: Exception) {
            // No matching settings could be found
        }
        return ret
    }

    /**
     * The shared list is passed by reference, not copied, so the adapter and RestoreBackupData see
     * the same entries.
     */
    private fun getRestoreBackupSettingsAdapter(): RestoreBackupSettingsAdapter {
        val backup_settings_name: ArrayList<String> =
            RestoreBackupActivity.RestoreBackupData.backup_settings_name
        return RestoreBackupSettingsAdapter(backup_settings_name, requireContext())
    }

}
