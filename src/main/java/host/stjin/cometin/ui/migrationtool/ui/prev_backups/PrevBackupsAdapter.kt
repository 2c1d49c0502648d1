/*
 * Shows each BackupFile in a RecyclerView row, with its formatted timestamp as the title and its
 * file name as the subtitle. Rows are inflated in onCreateViewHolder and filled by list position
 * in onBindViewHolder. Each row's restore, share and delete views send taps to one of three
 * ClickListener callbacks, along with the row's adapter position. The three listeners are
 * lateinit, so each one must be set through its setter before the matching view is tapped, or the
 * tap throws UninitializedPropertyAccessException.
 */
package host.stjin.cometin.ui.migrationtool.ui.prev_backups

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import host.stjin.cometin.R

import java.text.SimpleDateFormat
import java.util.Locale

class PrevBackupsAdapter(private val backupList: List<BackupFile>, val context: Context) : RecyclerView.Adapter<PrevBackupsAdapter.ViewHolder>() {

    lateinit var prevBackupsAdapterRestoreClickListener: ClickListener
    lateinit var prevBackupsAdapterShareClickListener: ClickListener
    lateinit var prevBackupsAdapterRemoveClickListener: ClickListener

    override fun getItemCount(): Int {
        return backupList.size
    }

    /**
     * Holds one row's views and is the single click handler for its three action views, telling
     * them apart by view id.
     */
    inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {
        val migration_tool_prev_backups_list_item_title: TextView
        val migration_tool_prev_backups_list_item_subtitle: TextView
        private val migration_tool_prev_backups_list_item_restore: LinearLayout
        private val migration_tool_prev_backups_list_item_share: ImageView
        private val migration_tool_prev_backups_list_item_delete: ImageView

        init {
            migration_tool_prev_backups_list_item_restore = v.findViewById(R.id.migration_tool_restore_backup_list_item)
            migration_tool_prev_backups_list_item_delete = v.findViewById(R.id.migration_tool_prev_backups_list_item_delete)
            migration_tool_prev_backups_list_item_share = v.findViewById(R.id.migration_tool_prev_backups_list_item_share)
            migration_tool_prev_backups_list_item_title = v.findViewById(R.id.migration_tool_prev_backups_list_item_title)
            migration_tool_prev_backups_list_item_subtitle = v.findViewById(R.id.migration_tool_prev_backups_list_item_subtitle)
            migration_tool_prev_backups_list_item_restore.setOnClickListener(this)
            migration_tool_prev_backups_list_item_delete.setOnClickListener(this)
            migration_tool_prev_backups_list_item_share.setOnClickListener(this)
        }


        /**
         * adapterPosition is read at tap time rather than captured at bind time, so it gives the
         * row's current place in the list; a click from any other view id does nothing.
         */
        override fun onClick(v: View) {
            when (v.id) {
                R.id.migration_tool_restore_backup_list_item -> prevBackupsAdapterRestoreClickListener.onClick(adapterPosition, v)
                R.id.migration_tool_prev_backups_list_item_share -> prevBackupsAdapterShareClickListener.onClick(adapterPosition, v)
                R.id.migration_tool_prev_backups_list_item_delete -> prevBackupsAdapterRemoveClickListener.onClick(adapterPosition, v)

            }

        }
    }

    /**
     * attachToRoot is false because the RecyclerView adds the row itself, while passing parent
     * still lets the item layout's size attributes apply.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PrevBackupsAdapter.ViewHolder {
        val v = LayoutInflater.from(context).inflate(R.layout.migration_tool_prev_backups_list_item, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: PrevBackupsAdapter.ViewHolder, position: Int) {
        // SimpleDateFormat.format reads the Long as milliseconds since the epoch, in the device's
        // time zone and language, using a 24-hour clock; for example 0 ms shows as "Thursday,
        // January 1, 1970 00:00" in English at UTC.
        holder.migration_tool_prev_backups_list_item_title.text = SimpleDateFormat("EEEE, MMMM d, yyyy HH:mm", Locale.getDefault()).format(backupList[position].backupTimestamp)
        holder.migration_tool_prev_backups_list_item_subtitle.text = backupList[position].backupFileName
    }

    fun setPrevBackupRestoreClickListener(aClickListener: ClickListener) {
        prevBackupsAdapterRestoreClickListener = aClickListener
    }

    fun setPrevBackupRemoveClickListener(aClickListener: ClickListener) {
        prevBackupsAdapterRemoveClickListener = aClickListener
    }

    fun setPrevBackupShareClickListener(aClickListener: ClickListener) {
        prevBackupsAdapterShareClickListener = aClickListener
    }

    /**
     * Callback for row actions: pos is the row's index into the backup list and aView is the view
     * that was tapped.
     */
    interface ClickListener {
        fun onClick(pos: Int, aView: View)
    }
}
