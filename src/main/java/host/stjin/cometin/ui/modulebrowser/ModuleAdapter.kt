/*
 * Shows a browsable list of modules from parallel lists read at the same position, and passes card
 * taps back to the host through two listeners. onCreateViewHolder inflates the given layout.
 * onBindViewHolder fills the name and description, then styles the install control from
 * ModuleManager's installed check, its shared install queue and the device SDK level. Each
 * ViewHolder sends taps on the main card to the more-info listener and taps on the sub card to the
 * install listener. Both listeners are lateinit, so they must be set before the first tap.
 */
package host.stjin.cometin.ui.modulebrowser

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

/**
 * Each list must hold at least modules_name.size entries, because every list is read by the same
 * position during binding.
 */
class ModuleAdapter(
    private val layout: Int,
    private val modules_ids: ArrayList<String>,
    private val modules_name: ArrayList<String>,
    private val modules_desc: ArrayList<String>,
    private val modules_visible: ArrayList<Int>,
    private val modules_minium_sdk: ArrayList<Int>,
    val context: Context,
    val activity: Activity
) : RecyclerView.Adapter<ModuleAdapter.ViewHolder>() {

    /**
     * A tap before setOnInstallButtonClickListener has run throws
     * UninitializedPropertyAccessException; the same holds for the more-info listener and its
     * setter.
     */
    lateinit var installButtonClickListener: ClickListener
    lateinit var moreInfoButtonClickListener: ClickListener
    /**
     * Used here only to ask whether a module id is installed.
     */
    private val moduleManager = ModuleManager(context, null)
    override fun getItemCount(): Int {
        // The item count comes only from the name list, even though the other lists are indexed by
        // the same position.
        return modules_name.size
    }

    fun interface ClickListener {
        fun onClick(pos: Int, aView: View)
    }

    /**
     * The holder is the click listener for both cards, so onClick tells them apart by view id.
     */
    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) , View.OnClickListener {
        val tvModuleBrowserName: TextView = view.findViewById(R.id.tv_modulebrowser_name)
        val tvModuleBrowserSubText: TextView = view.findViewById(R.id.tv_modulebrowser_subtext)
        private val SubMaterialCard: MaterialCardView = view.findViewById(R.id.list_modulebrowser_card_sub)
        val list_modulebrowser_card_sub_color = view.findViewById<View>(R.id.list_modulebrowser_card_sub_color)
        val tv_modulebrowser_install_button: TextView = view.findViewById(R.id.tv_modulebrowser_install_button)
        val list_modulebrowser_card = view.findViewById<MaterialCardView>(R.id.list_modulebrowser_card)


        init {
            this.SubMaterialCard.setOnClickListener (this)
            this.list_modulebrowser_card.setOnClickListener (this)
        }

        override fun onClick(v: View) {
            if (v.id == R.id.list_modulebrowser_card) {
                // adapterPosition is read at tap time, so it gives the item's current place in the
                // adapter rather than the place it had when it was bound.
                moreInfoButtonClickListener.onClick(this.adapterPosition, v)
            } else if(v.id == R.id.list_modulebrowser_card_sub) {
                installButtonClickListener.onClick(this.adapterPosition, v)
            }
        }
    }

    fun setOnInstallButtonClickListener(aClickListener: ClickListener) {
        installButtonClickListener = aClickListener
    }

    fun setOnMoreInfoButtonClickListener(aClickListener: ClickListener) {
        moreInfoButtonClickListener = aClickListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(context)
        val moduleBrowserItemView = inflater.inflate(layout, parent, false)

        return ViewHolder(moduleBrowserItemView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // Only the exact value 1 shows the card. A value of 0, 2 or anything else hides it, and
        // the rest of the binding is skipped.
        if (modules_visible[position] != 1) {
            holder.list_modulebrowser_card.setVisibility(View.GONE)
        } else {
            // Set explicitly because a recycled holder may come from a row that was hidden.
            holder.list_modulebrowser_card.setVisibility(View.VISIBLE)
            holder.tvModuleBrowserName.text = modules_name[position]
            // API 24 and above use the two-argument fromHtml with legacy mode; older versions only
            // have the one-argument form. Both strip <br>, <p> and </p> before parsing, so
            // paragraphs run together while other tags still format.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                holder.tvModuleBrowserSubText.text = Html.fromHtml(
                    modules_desc[position].replace("<br>","").replace("</p>","").replace("<p>",""),
                    Html.FROM_HTML_MODE_LEGACY
                )
            } else {
                holder.tvModuleBrowserSubText.text = Html.fromHtml(
                    modules_desc[position].replace("<br>","").replace("</p>","").replace("<p>","")
                )
            }



            // The control has three states: installed, queued (the id is in the shared install
            // queue) and install.
            if (moduleManager.isModuleInstalled(modules_ids[position])) {
                //Module is installed
                holder.tv_modulebrowser_install_button.text = context.getString(R.string.installed)
                holder.tv_modulebrowser_install_button.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    null, null, context.resources.getDrawable(
                        R.drawable.ic_check_24px, null), null
                )
                //Theme
                holder.list_modulebrowser_card_sub_color.setBackgroundColor((
                        ContextCompat.getColor(context, R.color.SubCardPrimaryButtonColor)))
                holder.tv_modulebrowser_install_button.setTextColor((
                        ContextCompat.getColor(context, R.color.SubCardPrimaryTextOrDrawableColor)))
                // Index 2 is the end drawable set just above, so it is not null here. SRC_IN tints
                // the icon with the text color.
                holder.tv_modulebrowser_install_button.compoundDrawablesRelative[2]!!.setColorFilter((
                        ContextCompat.getColor(context, R.color.SubCardPrimaryTextOrDrawableColor)), PorterDuff.Mode.SRC_IN)
            } else {
                // Module not installed
                // Check if in queue
                if (ModuleManager.moduleInstallQueue.contains(modules_ids[position])){
                    // A queued module changes only the label. It keeps the download icon and the
                    // secondary colors.
                    holder.tv_modulebrowser_install_button.text = context.getString(R.string.queued)
                } else {
                    holder.tv_modulebrowser_install_button.text = context.getString(R.string.install)
                }
                holder.tv_modulebrowser_install_button.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    null, null, context.resources.getDrawable(
                        R.drawable.ic_get_app_24px, null), null
                )
                //Theme
                holder.list_modulebrowser_card_sub_color.setBackgroundColor((
                        ContextCompat.getColor(context, R.color.transparent_accent)))
                holder.tv_modulebrowser_install_button.setTextColor((
                        ContextCompat.getColor(context, R.color.SubCardSecondaryTextOrDrawableColor)))
                holder.tv_modulebrowser_install_button.compoundDrawablesRelative[2]!!.setColorFilter((
                        ContextCompat.getColor(context, R.color.SubCardSecondaryTextOrDrawableColor)), PorterDuff.Mode.SRC_IN)
            }

            // Check if device satifies minimum sdk
            if (Build.VERSION.SDK_INT < modules_minium_sdk[position]){
                // Disable button, Sdk not satisfied
                holder.tv_modulebrowser_install_button.text = context.getString(R.string.unavailable)
                // This check runs after the installed or queued styling and overrides it. For
                // example, a module with minimum SDK 29 on an API 28 device shows unavailable and
                // no icon, even if it is installed.
                holder.tv_modulebrowser_install_button.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    null, null, null , null
                )
                //Theme
                holder.list_modulebrowser_card_sub_color.setBackgroundColor((
                        ContextCompat.getColor(context, R.color.transparent_accent)))
                // No color filter is needed because the drawables were just cleared.
                holder.tv_modulebrowser_install_button.setTextColor((
                        ContextCompat.getColor(context, R.color.SubCardSecondaryTextOrDrawableColor)))
            }
        }
    }

}
