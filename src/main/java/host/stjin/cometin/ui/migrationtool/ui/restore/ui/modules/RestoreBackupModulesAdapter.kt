/*
 * Binds backed-up module ids to checkbox rows in a RecyclerView, showing each module's name and
 * whether it is installed. Each row's checked state is read from
 * RestoreBackupActivity.RestoreBackupData.backup_modules_id_to_migrate. Each user toggle is
 * passed, with the holder's adapter position, to the CheckedChangeListener given to
 * setOnRestoreBackupModuleCheckboxClickListener. The adapter only reads the selection list; the
 * listener is what changes it.
 */
package host.stjin.cometin.ui.migrationtool.ui.restore.ui.modules

import android.content.Context
import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.widget.CompoundButtonCompat
import androidx.recyclerview.widget.RecyclerView

import host.stjin.cometin.R
import host.stjin.cometin.modules.ModuleManager
import host.stjin.cometin.ui.migrationtool.ui.restore.RestoreBackupActivity

/**
 * backup_modules_id is indexed by bound position, and its size is the row count; the list is held
 * by reference, so changes made to it elsewhere show up here.
 */
class RestoreBackupModulesAdapter(private val backup_modules_id: ArrayList<String>, val context: Context) :
        RecyclerView.Adapter<RestoreBackupModulesAdapter.ViewHolder>() {

    /**
     * Must be assigned before any checkbox is toggled, since onCheckedChanged reads this lateinit
     * property and throws if it is still unset.
     */
    lateinit var restoreBackupModuleCheckboxClickListener: CheckedChangeListener
    /**
     * One ModuleManager per adapter, reused for the install check on every bind.
     */
    val moduleManager = ModuleManager(context)
    override fun getItemCount(): Int {
        return backup_modules_id.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.migration_tool_restore_backup_modules_list_item, parent, false)
        return ViewHolder(
            view
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        holder.migration_tool_restore_backup_modules_item_title.text = ModuleManager.getModuleName(context, backup_modules_id[position])
        // Detaching the listener first stops the programmatic isChecked below from reaching the
        // listener as if the user had toggled a recycled row.
        holder.migration_tool_restore_backup_modules_item_select_checkbox.setOnCheckedChangeListener(null)
        holder.migration_tool_restore_backup_modules_item_select_checkbox.isChecked = RestoreBackupActivity.RestoreBackupData.backup_modules_id_to_migrate.contains(backup_modules_id[position])
        holder.migration_tool_restore_backup_modules_item_select_checkbox.setOnCheckedChangeListener(holder)

        // Both branches set the subtitle and the tint, because a recycled holder would otherwise
        // keep the values from the row it last showed.
        if (moduleManager.isModuleInstalled(backup_modules_id[position])){
            holder.migration_tool_restore_backup_modules_item_subtitle.text = context.resources.getString(R.string.installed)
            CompoundButtonCompat.setButtonTintList(holder.migration_tool_restore_backup_modules_item_select_checkbox, ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorAccent)))
        } else {
            holder.migration_tool_restore_backup_modules_item_subtitle.text = context.resources.getString(R.string.install_required)
            CompoundButtonCompat.setButtonTintList(holder.migration_tool_restore_backup_modules_item_select_checkbox, ColorStateList.valueOf(ContextCompat.getColor(context, R.color.electric_blue)))

        }

    }

    /**
     * The holder is its own checkbox listener, registered when the view is created and registered
     * again on every rebind after the checked state is restored.
     */
    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view), CompoundButton.OnCheckedChangeListener {

        val migration_tool_restore_backup_modules_item_select_checkbox: CheckBox = view.findViewById(R.id.migration_tool_restore_backup_modules_item_select_checkbox)
        val migration_tool_restore_backup_modules_item_title: TextView = view.findViewById(R.id.migration_tool_restore_backup_modules_item_title)
        val migration_tool_restore_backup_modules_item_subtitle: TextView = view.findViewById(R.id.migration_tool_restore_backup_modules_item_subtitle)
        init {

            migration_tool_restore_backup_modules_item_select_checkbox.setOnCheckedChangeListener(this)

        }

        override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
            // Only events from the row checkbox are passed on; a null button or any other id is
            // ignored.
            when (buttonView?.id) {
                R.id.migration_tool_restore_backup_modules_item_select_checkbox -> {
                    // The position passed on is the holder's adapter position as RecyclerView
                    // reports it; the fragment converts it with sectionedPositionToPosition before
                    // indexing its lists.
                    restoreBackupModuleCheckboxClickListener.onCheckedChangeListener(adapterPosition, buttonView, isChecked)
                }
            }
        }

    }

    /**
     * Receives the row position, the toggled view and its new checked state.
     */
    interface CheckedChangeListener {
        fun onCheckedChangeListener(pos: Int, aView: View, checked: Boolean )

    }

    fun setOnRestoreBackupModuleCheckboxClickListener(aCheckedChangeListener: CheckedChangeListener) {
        restoreBackupModuleCheckboxClickListener = aCheckedChangeListener
    }

}
