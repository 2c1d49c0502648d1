/*
 * Shows one row per module id with a toggle card that reflects whether BootHelper currently lets
 * that module start at boot. onBindViewHolder looks up the id at the row's position, hides the
 * toggle for modules without startup-manager support, and otherwise picks one of two looks: accent
 * color with a check, or transparent accent with a cross. A tap on the toggle card goes through
 * ViewHolder.onClick to the ClickListener given to setStartupCardClickListener. That setter must
 * be called before any tap can happen. The adapter reads the list it was given rather than keeping
 * its own copy, so whoever passed the list controls the rows.
 */
package host.stjin.cometin.ui.startupmanager

import android.content.Context
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.card.MaterialCardView

import host.stjin.cometin.R
import host.stjin.cometin._BOOT.BootHelper
import host.stjin.cometin.modules.ModuleManager

class StartupManagerAdapter(private val modules_id: ArrayList<String>, val context: Context) : RecyclerView.Adapter<StartupManagerAdapter.ViewHolder>() {

    /**
     * Declared lateinit, so a tap before setStartupCardClickListener has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var bootStartupCardClickListener: ClickListener
    val moduleManager = ModuleManager(context)
    private var bootHelper = BootHelper(context)

    fun setStartupCardClickListener(aClickListener: ClickListener) {
        bootStartupCardClickListener = aClickListener

    }

    override fun getItemCount(): Int {
        return modules_id.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(context).inflate(R.layout.startupmanager_list_item, parent, false)
        return ViewHolder(v)
    }

    interface ClickListener {
        fun onClick(pos: Int, aView: View)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Unsupported modules still get a row with their name, which is set below, but no toggle
        // to change.
        if (!moduleManager.hasStartupManagerSupport(modules_id[position])) {
            holder.startupmanager_toggle_state.visibility = View.GONE
        } else {
            holder.startupmanager_toggle_state.visibility = View.VISIBLE
            // The same shouldBoot answer the fragment uses for grouping chooses the look here, so
            // a row's icon matches the section it sits in.
            if (bootHelper.shouldBoot(modules_id[position])) {
                // Allow module to start
                holder.startupmanager_toggle_state_color.setBackgroundColor(ContextCompat.getColor(context, R.color.SubCardPrimaryButtonColor))
                holder.startupmanager_toggle_state_image.setImageResource(R.drawable.ic_check_24px)
                holder.startupmanager_toggle_state_image.setColorFilter(
                    ContextCompat.getColor(context, R.color.SubCardPrimaryTextOrDrawableColor),
                    PorterDuff.Mode.SRC_IN
                )
            } else {
                // Don't allow module to start
                holder.startupmanager_toggle_state_color.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent_accent))
                holder.startupmanager_toggle_state_image.setImageResource(R.drawable.ic_close)
                holder.startupmanager_toggle_state_image.setColorFilter(
                    ContextCompat.getColor(context, R.color.SubCardSecondaryTextOrDrawableColor),
                    PorterDuff.Mode.SRC_IN
                )
            }
        }
        holder.startupmanager_modulename.text = ModuleManager.getModuleName(context, modules_id[position])

    }

    /**
     * Declared inner so the click handler can reach the adapter's listener field.
     */
    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
        val startupmanager_modulename: TextView = view.findViewById(R.id.startupmanager_modulename)
        val startupmanager_toggle_state: MaterialCardView = view.findViewById(R.id.startupmanager_toggle_state)
        val startupmanager_toggle_state_color: View = view.findViewById(R.id.startupmanager_toggle_state_color)
        val startupmanager_toggle_state_image: ImageView = view.findViewById(R.id.startupmanager_toggle_state_image)


        /**
         * The position passed on is the holder's adapter position in the RecyclerView. When this
         * adapter is wrapped with section headers, that position counts the header rows, and the
         * receiver has to map it back.
         */
        override fun onClick(v: View) {
            when (v.id) {
                R.id.startupmanager_toggle_state -> {
                    bootStartupCardClickListener.onClick(adapterPosition, v)
                }
            }
        }

        /**
         * Only the toggle card is registered, so taps elsewhere on the row do nothing.
         */
        init {
            startupmanager_toggle_state.setOnClickListener(this)
        }
    }
}
