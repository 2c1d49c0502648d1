/*
 * Hosts the previous-backups screen of the migration tool: a tabbed ViewPager whose pages come
 * from SectionsPagerAdapter, and a button that deletes all stored backups after the user confirms.
 * When the user confirms, the dialog checks which tab is showing. Only on the first tab does it
 * remove the BACKUPS folder under the app's external files directory, go back to the migration
 * tool's home destination and show a snackbar. The fragment casts its activity to
 * MigrationToolActivity for the app bars, navigation and the snackbar's root view, so it only
 * works inside that activity.
 */
package host.stjin.cometin.ui.migrationtool.ui.prev_backups

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager

import com.google.android.material.button.MaterialButton
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import com.google.android.material.transition.MaterialFadeThrough

import host.stjin.cometin.BaseSplitFragment
import host.stjin.cometin.R
import host.stjin.cometin.ui.migrationtool.MigrationToolActivity

import java.io.File

class PrevBackupsFragment : BaseSplitFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val root = inflater.inflate(R.layout.fragment_prev_backups_migration_tool, container, false)
        (activity as MigrationToolActivity).showAppBars(true)

        // childFragmentManager is used because the pages are nested inside this fragment, so their
        // lifecycles follow it.
        val sectionsPagerAdapter = SectionsPagerAdapter(
            requireContext(), childFragmentManager
        )
        val viewPager: ViewPager = root.findViewById(R.id.activity_prev_backup_view_pager)
        viewPager.adapter = sectionsPagerAdapter
        val tabLayout: TabLayout = root.findViewById(R.id.activity_prev_backup_tabs_migrationtool)
        // Links the tabs to the pages, so tab titles come from the pager adapter and swiping and
        // tapping stay in step.
        tabLayout.setupWithViewPager(viewPager)


        val prevBackupsFragmentDeleteFAB: MaterialButton = root.findViewById(R.id.activity_prev_backup_button_migrationtool)

        prevBackupsFragmentDeleteFAB.setOnClickListener {
            confirmDeleteAllBackupsDialog(requireContext(), root)
        }

        return root
    }

    private fun confirmDeleteAllBackupsDialog(context: Context, root: View) {
        val alert = AlertDialog.Builder(context).create()
        // Touching outside the dialog does not dismiss it, so the user must choose a button.
        alert.setCanceledOnTouchOutside(false)
        alert.setTitle(getString(R.string.clear_all_backups))
        alert.setMessage(getString(R.string.are_you_sure_you_want_to_delete_all_backups))
        alert.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.delete)) { di, i ->
            val viewPager: ViewPager = root.findViewById(R.id.activity_prev_backup_view_pager)
            // The pager is read when the delete button is pressed, so the check uses the tab
            // showing then, not when the dialog opened.
            val mCurrentPage = viewPager.currentItem
            if (mCurrentPage == 0) {
                // deleteRecursively removes the folder and all its contents; its Boolean result is
                // not checked, so navigation and the snackbar follow either way.
                File("${context.getExternalFilesDir(null)}/BACKUPS").deleteRecursively()
                (activity as MigrationToolActivity).navigateTo(R.id.nav_home_migration_tool)
                showDeleteSnackbar()
            } else {
                // Only the first tab clears backups
                viewPager.currentItem
            }
        }
        alert.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.cancel)) { di, i -> di.dismiss() }
        alert.setOnShowListener {
            // The dialog's buttons exist only once it is shown, so their colours are set in the
            // show listener.
            alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, R.color.colorAccent))
            alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, R.color.grayish))
        }
        alert.show()
    }

    private fun showDeleteSnackbar() {
        // The snackbar is anchored to the activity's content view, so it stays on screen after
        // navigation replaces this fragment.
        val view = (activity as MigrationToolActivity).findViewById<View>(android.R.id.content)
        val snackbar = Snackbar.make(view, requireContext().resources.getString(R.string.backups_deleted), Snackbar.LENGTH_LONG)
        snackbar.show()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Uses fade-through transitions when this destination enters and leaves.
        enterTransition = MaterialFadeThrough()
        exitTransition = MaterialFadeThrough()
    }
}
