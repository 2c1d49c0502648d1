/*
 * Builds the module list of the restore screen. A background thread rebuilds the shared
 * RestoreBackupData lists from the backup's file list, keeping only entries whose derived module
 * name ModuleManager recognises. The UI thread then wraps a RestoreBackupModulesAdapter in a
 * sectioned adapter with one heading. Checkbox toggles update the two to-migrate lists and ask the
 * activity to refresh its restore button. backup_modules_id, backup_modules_installed and
 * backup_modules_filename are appended together, so one index names the same module in all three;
 * fileList must be set before the view is created, as it is read with !!.
 */
package host.stjin.cometin.ui.migrationtool.ui.restore.ui.modules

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

class RestoreBackupModulesFragment : BaseSplitFragment() {

    /**
     * Set false after the first load, so only the first load in this fragment instance attaches
     * the fall-down layout animation.
     */
    var shouldAnimateRecyclerview = true
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val root = inflater.inflate(R.layout.fragment_restore_modules_migration_tool, container, false)
        val context = requireContext()
        loadPrevBackups(context, root)

        return root
    }


    /**
     * Every call clears and refills the shared lists before it binds the view, using the context
     * and root captured in onCreateView.
     */
    private fun loadPrevBackups(context: Context, root: View) {

        // Clearing, scanning and building the adapter run off the main thread; all view work waits
        // for the uiThread block.
        doAsync {

            // Ensure that there are no other entries left in the arraylists
            RestoreBackupActivity.RestoreBackupData.backup_modules_id.clear()
            RestoreBackupActivity.RestoreBackupData.backup_modules_installed.clear()
            RestoreBackupActivity.RestoreBackupData.backup_modules_filename.clear()
            RestoreBackupActivity.RestoreBackupData.backup_modules_filename_to_migrate.clear()
            // Clearing the selections too means each load starts with no module chosen for
            // restore.
            RestoreBackupActivity.RestoreBackupData.backup_modules_id_to_migrate.clear()

            // An entry such as "/host.stjin.foo.xml" yields the file name "host.stjin.foo.xml" and
            // the module name "foo".
            for (entry in RestoreBackupActivity.RestoreBackupData.fileList!!) {
                Log.out(context, "RestoreBackupModulesFragment;loadPrevBackups()", "host.stjin.cometin", "Files in backup: " + RestoreBackupActivity.RestoreBackupData.fileList.toString(), false)
                val file_name = entry.replace("/", "")
                val modulename = entry.replace("host.stjin.", "").replace(".xml", "").replace("/", "")

                // Skipping unknown modules here keeps the three lists the same length and aligned
                // by index.
                if (ModuleManager(context).doesModuleExist(modulename)) {
                    RestoreBackupActivity.RestoreBackupData.backup_modules_id.add(modulename)
                    // This installed flag later decides whether the activity shows its
                    // download-required view.
                    RestoreBackupActivity.RestoreBackupData.backup_modules_installed.add(ModuleManager(context).isModuleInstalled(modulename))
                    RestoreBackupActivity.RestoreBackupData.backup_modules_filename.add(file_name)
                }
            }

            // Built over the backup_modules_id list that was just refilled.
            val restoreBackupModulesAdapter = getRestoreBackupModulesAdapter()

            uiThread {

                val recyclerView: RecyclerView = root.findViewById(R.id.frag_restore_backups_modules_migration_tool_recyclerview)

                if (shouldAnimateRecyclerview) {
                    shouldAnimateRecyclerview = false
                    val controller = AnimationUtils.loadLayoutAnimation(context, R.anim.layout_animation_fall_down)
                    recyclerView.layoutAnimation = controller
                }
                recyclerView.layoutManager = LinearLayoutManager(context)


                val sectionText = context.resources.getString(R.string.select_the_modules_you_want_to_restore)
                val sections = ArrayList<SimpleSectionedRecyclerViewAdapter.Section>()
                if (RestoreBackupActivity.RestoreBackupData.backup_modules_id.size > 0) {
                    // Only add this section to the list if modules are available
                    sections.add(SimpleSectionedRecyclerViewAdapter.Section(0, sectionText))
                }
                //Add your adapter to the sectionAdapter
                val dummy = arrayOfNulls<SimpleSectionedRecyclerViewAdapter.Section>(sections.size)
                val mSectionedAdapter = SimpleSectionedRecyclerViewAdapter(context, R.layout.migration_tool_listview_section, R.id.section_text, restoreBackupModulesAdapter)
                // toArray(dummy) turns the list into the array type setSections takes; dummy has
                // the list's size, so it is filled in place.
                mSectionedAdapter.setSections(sections.toArray(dummy))

                //Apply this adapter to the RecyclerView
                recyclerView.adapter = mSectionedAdapter

                // Set in the same UI-thread block that attaches the adapter, so the listener is in
                // place before the user can toggle any row.
                restoreBackupModulesAdapter.setOnRestoreBackupModuleCheckboxClickListener(object : RestoreBackupModulesAdapter.CheckedChangeListener {

                    override fun onCheckedChangeListener(pos: Int, aView: View, checked: Boolean) {
                        // Converts the position RecyclerView sees, which counts the heading row,
                        // into an index for the RestoreBackupData lists.
                        val correctPos = mSectionedAdapter.sectionedPositionToPosition(pos)



                        // The contains check turns a repeated check into a no-op, so each file
                        // name and its id are added once and the two to-migrate lists stay in
                        // step.
                        if (checked) {
                            if (!RestoreBackupActivity.RestoreBackupData.backup_modules_filename_to_migrate.contains(RestoreBackupActivity.RestoreBackupData.backup_modules_filename[correctPos])) {
                                RestoreBackupActivity.RestoreBackupData.backup_modules_filename_to_migrate.add(RestoreBackupActivity.RestoreBackupData.backup_modules_filename[correctPos])
                                RestoreBackupActivity.RestoreBackupData.backup_modules_id_to_migrate.add(RestoreBackupActivity.RestoreBackupData.backup_modules_id[correctPos])
                            }
                        } else {
                            // Removal is by value, dropping the file name and id of the same row
                            // together.
                            if (RestoreBackupActivity.RestoreBackupData.backup_modules_filename_to_migrate.contains(RestoreBackupActivity.RestoreBackupData.backup_modules_filename[correctPos])) {
                                RestoreBackupActivity.RestoreBackupData.backup_modules_filename_to_migrate.remove(RestoreBackupActivity.RestoreBackupData.backup_modules_filename[correctPos])
                                RestoreBackupActivity.RestoreBackupData.backup_modules_id_to_migrate.remove(RestoreBackupActivity.RestoreBackupData.backup_modules_id[correctPos])
                            }
                        }
                        (activity as? RestoreBackupActivity)?.setRestoreButton()

                    }
                })

                Log.out(context, "RestoreBackupModulesFragment;loadPrevBackups()", "host.stjin.cometin", "Done loading backup restore view", false)
                (root.findViewById<ProgressBar>(R.id.frag_restore_backups_modules_migration_tool_progressbar)).visibility = View.GONE


                // A single false flag, meaning any listed module is not installed, makes the
                // activity show its download-required view.
                if (RestoreBackupActivity.RestoreBackupData.backup_modules_installed.contains(false)) {
                    (activity as? RestoreBackupActivity)?.showDownloadRequiredView(true)

                }
                (activity as? RestoreBackupActivity)?.setRestoreButton()

            }
        }
    }

    /**
     * Wraps the shared backup_modules_id list itself, so the adapter's row count follows that
     * list.
     */
    private fun getRestoreBackupModulesAdapter(): RestoreBackupModulesAdapter {
        return RestoreBackupModulesAdapter(RestoreBackupActivity.RestoreBackupData.backup_modules_id, requireContext())
    }


}
