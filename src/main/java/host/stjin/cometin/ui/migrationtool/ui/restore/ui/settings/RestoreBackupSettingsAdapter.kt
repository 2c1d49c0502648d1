/*
 * Shows one row per restorable settings entry in a RecyclerView, each with a title, a subtitle and
 * a checkbox. Row names come from the list passed in, and check state comes from
 * RestoreBackupActivity.RestoreBackupData. Names and filenames are matched by the same index. When
 * the user toggles a checkbox, the ViewHolder passes the change to the CheckedChangeListener set
 * through setOnRestoreBackupSettingsCheckboxClickListener, which must be set before any row can be
 * toggled.
 */
package host.stjin.cometin.ui.migrationtool.ui.restore.ui.settings

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import host.stjin.cometin.R
import host.stjin.cometin.modules.ModuleManager
import host.stjin.cometin.ui.migrationtool.ui.restore.RestoreBackupActivity

/**
 * backup_settings_name must line up index for index with
 * RestoreBackupData.backup_settings_filename, because onBindViewHolder reads both lists with the
 * same position.
 */
class RestoreBackupSettingsAdapter(private val backup_settings_name: ArrayList<String>, val context: Context) : RecyclerView.Adapter<RestoreBackupSettingsAdapter.ViewHolder>() {
    /**
     * If a checkbox fires before this is assigned, reading it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var restoreBackupSettingsCheckboxClickListener: CheckedChangeListener

    val moduleManager = ModuleManager(context)

    override fun getItemCount(): Int { return backup_settings_name.size }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.migration_tool_restore_backup_settings_list_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.migration_tool_restore_backup_settings_item_title.text = backup_settings_name[position]
        holder.migration_tool_restore_backup_settings_item_subtitle.text = context.resources.getString(R.string.this_restores_the_settings_for_s, backup_settings_name[position])
        // The listener is removed before isChecked is set. Otherwise a recycled holder would
        // report this programmatic change as a user toggle for the new row. It is attached again
        // two lines below.
        holder.migration_tool_restore_backup_settings_item_select_checkbox.setOnCheckedChangeListener(null)
        // The check state comes from whether this row's filename is in the to-migrate selection,
        // so scrolling a row away and back keeps what the user picked.
        holder.migration_tool_restore_backup_settings_item_select_checkbox.isChecked = RestoreBackupActivity.RestoreBackupData.backup_settings_filename_to_migrate.contains(RestoreBackupActivity.RestoreBackupData.backup_settings_filename[position])
        holder.migration_tool_restore_backup_settings_item_select_checkbox.setOnCheckedChangeListener(holder)

        // Cometin cloud settings backups are unsupported, don't allow to select it
        if (backup_settings_name[position] == context.resources.getString(R.string.cometin_cloud)) {
            holder.migration_tool_restore_backup_settings_item_select_checkbox.isEnabled = false
            holder.migration_tool_restore_backup_settings_item_select_checkbox.isClickable = false
        } else { // Supported backup
            // Both flags are set in each branch because holders are recycled. A holder that last
            // showed the cloud row would otherwise stay disabled.
            holder.migration_tool_restore_backup_settings_item_select_checkbox.isEnabled = true
            holder.migration_tool_restore_backup_settings_item_select_checkbox.isClickable = true
        }

    }

    fun setOnRestoreBackupSettingsCheckboxClickListener(aCheckedChangeListener: CheckedChangeListener) {
        this.restoreBackupSettingsCheckboxClickListener = aCheckedChangeListener
    }

    /**
     * pos is the holder's adapterPosition, aView is the checkbox and checked is its new state.
     */
    interface CheckedChangeListener {
        fun onCheckedChangeListener(pos: Int, aView: View, checked: Boolean)
    }

    inner class ViewHolder(view: View) :
        RecyclerView.ViewHolder(view), CompoundButton.OnCheckedChangeListener {

        val migration_tool_restore_backup_settings_item_select_checkbox: CheckBox = view.findViewById(R.id.migration_tool_restore_backup_settings_item_select_checkbox)
        val migration_tool_restore_backup_settings_item_title: TextView = view.findViewById(R.id.migration_tool_restore_backup_settings_item_title)
        val migration_tool_restore_backup_settings_item_subtitle: TextView = view.findViewById(R.id.migration_tool_restore_backup_settings_item_subtitle)

        init {
            migration_tool_restore_backup_settings_item_select_checkbox.setOnCheckedChangeListener(this)
        }

        /**
         * Only changes from this row's checkbox are forwarded. A null p0 fails the id check, so
         * nothing is sent.
         */
        override fun onCheckedChanged(p0: CompoundButton?, p1: Boolean) {
            if (p0?.id == R.id.migration_tool_restore_backup_settings_item_select_checkbox) {
                // adapterPosition is passed on unchanged. The fragment maps it through its
                // sectioned adapter before using it as an index.
                restoreBackupSettingsCheckboxClickListener.onCheckedChangeListener(adapterPosition, p0, p1)
            }
        }
    }
}
