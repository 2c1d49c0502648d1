/*
 * Shows modules as RecyclerView cards built from three parallel lists of ids, names and HTML
 * descriptions, and sends taps on each card back to listeners that the host screen supplies.
 * Binding a row fills in the name, the description with paragraph and break tags stripped before
 * HTML parsing, and a status button whose colour, icon and label come from asking ModuleManager
 * whether that id is enabled. The ViewHolder sends taps on the uninstall card, the status card and
 * the whole card to three separate ClickListener fields, passing the row's current adapter
 * position. All three listeners must be set before any of those views is tapped, because the
 * fields are lateinit.
 */
package host.stjin.cometin.ui.modulemanager

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.PorterDuff
import android.os.Build
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.card.MaterialCardView

import host.stjin.cometin.R
import host.stjin.cometin.modules.ModuleManager

import java.util.ArrayList

/**
 * The three lists are read with the same position, so they must have the same length and the same
 * order.
 */
internal class ModuleAdapter(
    private val layout: Int,
    private val modules_ids: ArrayList<String>,
    private val modules_name: ArrayList<String>,
    private val modules_desc: ArrayList<String>,
    val context: Context,
    val activity: Activity,
) :
    RecyclerView.Adapter<ModuleAdapter.ViewHolder?>() {
    // Define listener member variable
    lateinit var uninstallButtonClickListener: ClickListener
    lateinit var moreInfoButtonClickListener: ClickListener
    lateinit var toggleStatusButtonClickListener: ClickListener

    /**
     * The row count comes from the names list only, so ids and descriptions need at least as many
     * entries.
     */
    override fun getItemCount(): Int {
        return modules_name.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Passing attachToRoot as false lets RecyclerView attach the view itself, while the parent
        // still supplies the layout params.
        val view = LayoutInflater.from(context).inflate(
            layout,
            parent,
            false
        )
        return ViewHolder(view)
    }

    @SuppressLint("SetTextI18n", "UseCompatLoadingForDrawables")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.tvmodulemanagerName.text = modules_name[position]
        // The two-argument fromHtml with FROM_HTML_MODE_LEGACY exists only from API 24 (N), so
        // older devices use the one-argument form. For example, "<p>Hides <b>ads</b></p><br>"
        // becomes "Hides <b>ads</b>" and is shown as "Hides ads" with "ads" in bold.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            holder.tvmodulemanagerSubText.text =
                Html.fromHtml(
                    modules_desc[position].replace("<br>", "").replace("</p>", "").replace("<p>", ""),
                    Html.FROM_HTML_MODE_LEGACY
                )
        } else {
            holder.tvmodulemanagerSubText.text =
                Html.fromHtml(
                    modules_desc[position].replace("<br>", "").replace("</p>", "").replace("<p>", "")
                )
        }

        // The status is read again on every bind, so a row shows the stored state as of its last
        // bind.
        val moduleIsEnabled = ModuleManager.getModuleStatus(context, modules_ids[position])

        //Check if the module is enabled, if so, then add a "DISABLE" status
        if (moduleIsEnabled) {
            holder.list_modulemanager_card_sub_status_color.setBackgroundColor(
                ContextCompat.getColor(
                    context,
                    R.color.SubCardPrimaryButtonColor
                )
            )
            holder.list_modulemanager_card_sub_status_status.setCompoundDrawablesRelativeWithIntrinsicBounds(
                null,
                null,
                context.resources.getDrawable(R.drawable.ic_close_24px, null),
                null
            )
            holder.list_modulemanager_card_sub_status_status.text =
                context.resources.getString(R.string.disable)
            holder.list_modulemanager_card_sub_status_status.setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.SubCardPrimaryTextOrDrawableColor
                )
            )
            // The icon was just set in the end slot, which is index 2 of the relative drawables
            // (start, top, end, bottom). SRC_IN keeps the icon's shape and fills it with the text
            // colour.
            holder.list_modulemanager_card_sub_status_status.compoundDrawablesRelative[2]?.setColorFilter(
                ContextCompat.getColor(context, R.color.SubCardPrimaryTextOrDrawableColor),
                PorterDuff.Mode.SRC_IN
            )
        } else {
            // A disabled module gets the accent background, a check icon and an ENABLE label in
            // the secondary colours.
            holder.list_modulemanager_card_sub_status_color.setBackgroundColor(
                ContextCompat.getColor(
                    context,
                    R.color.transparent_accent
                )
            )
            holder.list_modulemanager_card_sub_status_status.setCompoundDrawablesRelativeWithIntrinsicBounds(
                null,
                null,
                context.resources.getDrawable(R.drawable.ic_check_24px, null),
                null
            )
            holder.list_modulemanager_card_sub_status_status.text =
                context.resources.getString(R.string.enable)
            holder.list_modulemanager_card_sub_status_status.setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.SubCardSecondaryTextOrDrawableColor
                )
            )
            holder.list_modulemanager_card_sub_status_status.compoundDrawablesRelative[2]?.setColorFilter(
                ContextCompat.getColor(context, R.color.SubCardSecondaryTextOrDrawableColor),
                PorterDuff.Mode.SRC_IN
            )
        }
    }

    // Define the listener interface
    interface ClickListener {
        /**
         * pos is the adapterPosition at the moment of the tap, which can be
         * RecyclerView.NO_POSITION (-1) while the row is being removed.
         */
        fun onClick(pos: Int, aView: View)
    }

    // Define the method that allows the parent activity or fragment to define the listener
    fun setOnUninstallButtonClickListener(
        aClickListener: ClickListener,
    ) {
        // Replaces any earlier listener. One listener serves this action for every row.
        uninstallButtonClickListener = aClickListener
    }

    fun setOnMoreInfoButtonClickListener(
        aClickListener: ClickListener
    ) {
        moreInfoButtonClickListener = aClickListener
    }

    fun setOnToggleStatusButtonClickListener(
        aClickListener: ClickListener
    ) {
        toggleStatusButtonClickListener = aClickListener
    }

    /**
     * Declared as an inner class so that onClick can reach the adapter's listener fields.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener {
        val tvmodulemanagerName: TextView = itemView.findViewById(R.id.tv_modulemanager_name)
        val tvmodulemanagerSubText: TextView = itemView.findViewById(R.id.tv_modulemanager_subtext)
        private val list_modulemanager_card_sub_uninstall: MaterialCardView =
            itemView.findViewById(
                R.id.list_modulemanager_card_sub_uninstall
            )
        private val list_modulemanager_card_sub_status: MaterialCardView =
            itemView.findViewById(
                R.id.list_modulemanager_card_sub_status
            )
        val list_modulemanager_card_sub_status_color: View =
            itemView.findViewById(R.id.list_modulemanager_card_sub_status_color)
        val list_modulemanager_card_sub_status_status: TextView =
            itemView.findViewById(R.id.list_modulemanager_card_sub_status_status)
        private val list_modulemanager_card: MaterialCardView =
            itemView.findViewById(R.id.list_modulemanager_card)

        /**
         * The holder is the click listener for all three cards, so a single onClick tells them
         * apart by view id.
         */
        init {
            list_modulemanager_card_sub_uninstall.setOnClickListener(this)
            list_modulemanager_card.setOnClickListener(this)
            list_modulemanager_card_sub_status.setOnClickListener(this)
        }


        override fun onClick(v: View) {
            // Each tapped view has its own id, so exactly one branch runs and exactly one listener
            // is called.
            when (v.id) {
                R.id.list_modulemanager_card_sub_uninstall -> {
                    uninstallButtonClickListener.onClick(adapterPosition, v)
                }
                R.id.list_modulemanager_card_sub_status -> {
                    toggleStatusButtonClickListener.onClick(adapterPosition, v)
                }
                R.id.list_modulemanager_card -> {
                    moreInfoButtonClickListener.onClick(adapterPosition, v)
                }
            }
        }

    }
}
