/*
 * Lists the backup files saved under the app's external files BACKUPS folder, newest first,
 * grouped under age headers, and lets the user restore, share or delete each one. A background
 * task walks the folder, sorts the entries by last-modified time and counts how many fall into
 * each age band; the UI thread then turns those counts into header positions for a sectioned
 * adapter that wraps the row adapter. Row clicks arrive as positions that include headers, so each
 * handler maps them back to list indexes before touching the sorted list. Deleting hides the row
 * at once but removes the file only when the undo snackbar goes away without undo.
 */
package host.stjin.cometin.ui.migrationtool.ui.prev_backups

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.animation.LayoutAnimationController
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.transition.MaterialFadeThrough
import host.stjin.cometin.BaseSplitFragment
import host.stjin.cometin.R
import host.stjin.cometin.ui.migrationtool.MigrationToolActivity
import host.stjin.cometin.ui.migrationtool.SnackBarTools
import host.stjin.cometin.ui.migrationtool.ui.restore.RestoreBackupActivity
import host.stjin.cometin.utils.ui.SimpleSectionedRecyclerViewAdapter
import java.io.File
import java.util.Date
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class PrevBackupsFragmentInternal : BaseSplitFragment() {
    /**
     * Set to false after the first load, so a reload started by undo does not load the fall-down
     * layout animation again for this fragment instance.
     */
    private var shouldAnimateRecyclerview = true
    /**
     * Reused by every load, which is why the background task clears it before scanning.
     */
    private var backupList: ArrayList<BackupFile> = ArrayList()
    private var sortedBackupList = listOf<BackupFile>()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Fade-through transitions are set in onCreate so they apply when this fragment enters or
        // leaves.
        enterTransition = MaterialFadeThrough()
        exitTransition = MaterialFadeThrough()
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_prev_backups_internal_migration_tool, container, false)
        val context = requireContext()
        // The list is built asynchronously, so the inflated view is returned at once and filled in
        // later on the UI thread.
        loadPrevBackups(context, view)
        return view
    }

    /**
     * Reads the backups off the main thread, then on the UI thread installs the adapters, header
     * sections and the restore, delete and share click handlers. The undo action calls it again to
     * rebuild everything from disk.
     */
    private fun loadPrevBackups(context: Context, root: View) {
        // Get all backups from newest to oldest
        doAsync {
            backupList.clear()
            sortedBackupList = listOf()
            // These hold counts of items in each age band, not indexes: over 60 days, over 30 up
            // to 60, and over 7 up to 30 days. The header indexes are derived from them later.
            var lastWeekSectionStart = 0
            var lastMonthSectionStart = 0
            var longTimeAgoSectionStart = 0

            val backupPath = "${context.getExternalFilesDir(null)}/BACKUPS/"
            // walkTopDown also descends into subfolders; every non-directory entry becomes a
            // BackupFile holding its last-modified time and its bare name.
            File(backupPath).walkTopDown().forEach {
                if (!it.isDirectory) {
                    backupList.add(BackupFile(it.lastModified(), it.name))
                }
            }
            // Newest first, so each age band forms one contiguous run and a header index marks
            // where a run begins. This local mutable list shadows the field and is the list the
            // click handlers below read and edit.
            val sortedBackupList = backupList.sortedByDescending { it.backupTimestamp }.toMutableList()

            for (item in sortedBackupList) {
                //Determine where to place the sections for this item
                val date = Date(item.backupTimestamp)
                // The checks run from oldest threshold to newest, so each item is counted in
                // exactly one band; items 7 days old or newer fall into no counter and form the
                // recent run.
                if (date.olderThanXDays(60)) {
                    longTimeAgoSectionStart++
                    //item is older than X days, Section 3 will start at this index
                } else {
                    if (date.olderThanXDays(30)) {
                        lastMonthSectionStart++
                        //item is older than X days, Section 2 will start at this index
                    } else {
                        if (date.olderThanXDays(7)) {
                            lastWeekSectionStart++
                            //item is older than X days, Section 1 will start at this index
                        }
                    }
                }
            }
            // The row adapter is built here with the sorted list and is wrapped by the sectioned
            // adapter on the UI thread.
            val prevBackupsAdapter = getPrevBackupsAdapter(sortedBackupList)

            uiThread {
                val recyclerView = root.findViewById<RecyclerView>(R.id.frag_migration_tool_prev_backups_internal_recyclerview)
                if (shouldAnimateRecyclerview) {
                    shouldAnimateRecyclerview = false
                    val animation: LayoutAnimationController = AnimationUtils.loadLayoutAnimation(context, R.anim.layout_animation_fall_down)
                    recyclerView.layoutAnimation = animation
                }
                recyclerView.layoutManager = LinearLayoutManager(context)
                val sections: ArrayList<SimpleSectionedRecyclerViewAdapter.Section> = ArrayList()
                // Header index equals the count of items above it. Example: 10 backups with 3
                // recent, 2 in the week band, 4 in the month band and 1 older than 60 days give
                // headers at 0, 10-2-4-1=3, 10-4-1=5 and 10-1=9. A band with a zero count gets no
                // header.
                if (sortedBackupList.isNotEmpty()) {
                    //Recently
                    if (sortedBackupList.size - lastWeekSectionStart - lastMonthSectionStart - longTimeAgoSectionStart > 0) sections.add(SimpleSectionedRecyclerViewAdapter.Section(0, context.resources.getString(R.string.recently)))
                    //Last Week
                    if (lastWeekSectionStart > 0) {
                        sections.add(SimpleSectionedRecyclerViewAdapter.Section(sortedBackupList.size - lastWeekSectionStart - lastMonthSectionStart - longTimeAgoSectionStart, context.resources.getString(R.string.last_week)))
                    }
                    //Last Month
                    if (lastMonthSectionStart > 0) {
                        sections.add(SimpleSectionedRecyclerViewAdapter.Section(sortedBackupList.size - lastMonthSectionStart - longTimeAgoSectionStart, context.resources.getString(R.string.last_month)))
                    }
                    //Long ago
                    if (longTimeAgoSectionStart > 0) {
                        sections.add(SimpleSectionedRecyclerViewAdapter.Section(sortedBackupList.size - longTimeAgoSectionStart, context.resources.getString(R.string.a_long_time_ago)))
                    }
                }
                // Wraps the row adapter so header rows are inserted at the section indexes; its
                // position mapping is what the click handlers rely on.
                val mSectionedAdapter = SimpleSectionedRecyclerViewAdapter(context, R.layout.migration_tool_listview_section, R.id.section_text, prevBackupsAdapter)
                mSectionedAdapter.setSections(sections.toTypedArray())
                recyclerView.adapter = mSectionedAdapter
                prevBackupsAdapter.setPrevBackupRestoreClickListener(object : PrevBackupsAdapter.ClickListener {
                    override fun onClick(pos: Int, aView: View) {
                        // pos counts header rows too; converting it gives the index into
                        // sortedBackupList.
                        val trueViewPos: Int = mSectionedAdapter.sectionedPositionToPosition(pos)
                        val originalFile = File("${context.getExternalFilesDir(null)}/BACKUPS/", sortedBackupList[trueViewPos].backupFileName)
                        // The chosen backup is copied over a single fixed temp file, replacing any
                        // earlier copy, and its last-modified time is carried over so the copy
                        // keeps the original backup time.
                        val cpy = File("${context.getExternalFilesDir(null)}/TMP/BACKUP.cmf")
                        originalFile.copyTo(cpy, true)
                        cpy.setLastModified(originalFile.lastModified())

                        val intent = Intent(context, RestoreBackupActivity::class.java)
                        // The restore screen receives the temp copy's plain file path in the
                        // backupUri extra, not the original file.
                        intent.putExtra("backupUri", cpy.path)
                        startActivity(intent)
                    }
                })
                prevBackupsAdapter.setPrevBackupRemoveClickListener(object : PrevBackupsAdapter.ClickListener {
                    override fun onClick(pos: Int, aView: View) {
                        // Resolved once when the dialog opens; the confirm handler reuses this
                        // index later.
                        val trueViewPos: Int = mSectionedAdapter.sectionedPositionToPosition(pos)

                        val alertDialog: AlertDialog = AlertDialog.Builder(requireContext()).create()
                        alertDialog.setCanceledOnTouchOutside(false)
                        alertDialog.setTitle(context.getString(R.string.delete_backup))
                        alertDialog.setMessage(context.getString(R.string.delete_backup_desc))
                        //remove button
                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.remove),
                                DialogInterface.OnClickListener { di, i ->
                                    var fileToDelete: String? = sortedBackupList[trueViewPos].backupFileName

                                    // The row leaves the list and the inner adapter at once, but
                                    // the file stays on disk until the snackbar is dismissed, so
                                    // undo only has to reload from disk.
                                    sortedBackupList.removeAt(trueViewPos)
                                    prevBackupsAdapter.notifyItemRemoved(trueViewPos)

                                    val bar = Snackbar.make((activity as MigrationToolActivity).findViewById(android.R.id.content), requireContext().resources.getString(R.string.backup_deleted), Snackbar.LENGTH_LONG)
                                    // Reloading from disk brings the row back because the file was
                                    // never deleted; clearing fileToDelete stops the dismissal
                                    // callback from deleting it.
                                    bar.setAction(context.getString(R.string.undo)) {
                                        // User Undo's, reload list
                                        loadPrevBackups(context, root)

                                        // We don't have to delete the file
                                        fileToDelete = null
                                    }
                                    bar.addCallback(object : Snackbar.Callback() {
                                        override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                                            super.onDismissed(transientBottomBar, event)
                                            // Any dismissal, such as a timeout or a swipe, deletes
                                            // the file unless undo has cleared the name first.
                                            if (fileToDelete != null) {
                                                File("${context.getExternalFilesDir(null)}/BACKUPS/", fileToDelete!!).delete()
                                            }
                                        }
                                    })
                                    bar.show()
                                })
                        //Cancel button
                        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.cancel),
                                DialogInterface.OnClickListener { di, i ->
                                    di.dismiss()
                                })
                        // Cancel or remove button color
                        alertDialog.setOnShowListener {
                            // Colours can only be set in the show listener, because getButton
                            // returns the dialog's buttons only after the dialog has been created.
                            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, R.color.colorAccent))
                            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, R.color.grayish))
                        }

                        alertDialog.show()
                    }
                })
                prevBackupsAdapter.setPrevBackupShareClickListener(object : PrevBackupsAdapter.ClickListener {
                    override fun onClick(pos: Int, aView: View) {
                        val trueViewPos: Int = mSectionedAdapter.sectionedPositionToPosition(pos)
                        val backupKey = sortedBackupList[trueViewPos].backupFileName
                        val originalFile = File("${context.getExternalFilesDir(null)}/BACKUPS/", backupKey)
                        // Sharing uses the original file in BACKUPS, unlike restore, which works
                        // on a temp copy.
                        SnackBarTools.shareBackup(context, originalFile)
                    }
                })
                val progressBar = root.findViewById<ProgressBar>(R.id.fragment_migrationtool_prev_backups_internal_progressbar)
                // The progress bar is hidden only after the adapter and handlers are in place, so
                // it covers the whole background scan.
                progressBar.visibility = View.GONE
            }
        }
    }

    /**
     * True when this date is strictly earlier than now minus the given number of whole days.
     * Example: 60 gives 60*24*60*60 = 5,184,000 seconds, widened to Long before the times-1000
     * step, so 5,184,000,000 ms. Now is read again on every call.
     */
    private fun Date.olderThanXDays(numberOfDaysAgo: Int): Boolean {
        val currentDate = Date()
        return this.time < currentDate.time - (numberOfDaysAgo * 24 * 60 * 60).toLong() * 1000
    }

    private fun getPrevBackupsAdapter(sortedBackupList: List<BackupFile>): PrevBackupsAdapter {
        val context = requireContext()
        // Needs the fragment to be attached, since requireContext throws otherwise; it is called
        // from the background task during a load.
        return PrevBackupsAdapter(sortedBackupList, context)
    }



}
