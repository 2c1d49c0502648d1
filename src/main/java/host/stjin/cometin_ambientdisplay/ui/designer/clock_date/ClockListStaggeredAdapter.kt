/*
 * Feeds a list of clock models into a RecyclerView grid, inflating one card per clock and drawing
 * it with its theme and name. setClockList replaces the whole list and triggers a full redraw.
 * Each card marks itself as chosen when its name equals the stored clock style preference. Taps on
 * a clock view pass the card's adapter position to cardClickListener, which must be set through
 * setOnCardClickListener before the first tap, or the lateinit access throws.
 */
package host.stjin.cometin_ambientdisplay.ui.designer.clock_date

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.arbelkilani.clock.Clock

import host.stjin.cometin_ambientdisplay.R
import host.stjin.cometin_ambientdisplay.prefs.ModulePrefs
import host.stjin.cometin_ambientdisplay.ui.designer.clock_date.model.ClockModel

class ClockListStaggeredAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Starts empty, so getItemCount returns zero until setClockList is called.
     */
    private var listOfClocks: List<ClockModel> = listOf()
    lateinit var cardClickListener: ClickListener
    private lateinit var currentModulePreferences: ModulePrefs


    inner class ClockListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        init {
            itemView.findViewById<Clock>(R.id.list_item_analog_clock).setOnClickListener(this)
            // Each holder creation replaces the shared currentModulePreferences with a new
            // ModulePrefs, so bindView never reads it uninitialised.
            setPrefs(context)
        }

        override fun onClick(v: View) {
            when (v.id) {
                R.id.list_item_analog_clock -> {
                    // The adapter position can be RecyclerView.NO_POSITION (-1) while the list is
                    // changing.
                    cardClickListener.onClick(adapterPosition, v)
                }
            }
        }

        fun bindView(clockModel: ClockModel) {
            itemView.findViewById<Clock>(R.id.list_item_analog_clock).setTheme(clockModel.clockType)
            itemView.findViewById<TextView>(R.id.list_item_analog_clock_name).text = clockModel.clockName
            // The match is by clockName string, so any clocks sharing the chosen name would all
            // show as chosen.
            if (clockModel.clockName == currentModulePreferences.clockStyle) {  // If this clock is the currently chosen clock style
                itemView.findViewById<RelativeLayout>(R.id.list_item_chosen_filter).visibility = View.VISIBLE // Set the card background visibility to shown
            } else { // If it doesn't match
                itemView.findViewById<RelativeLayout>(R.id.list_item_chosen_filter).visibility = View.GONE // Hide the background
            }
        }

        private fun setPrefs(context: Context) {
            currentModulePreferences = ModulePrefs(context)
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.list_item_grid_clock, parent, false)
        return ClockListViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return listOfClocks.size
    }

    /**
     * The cast holds because onCreateViewHolder only returns ClockListViewHolder instances.
     */
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        (viewHolder as ClockListViewHolder).bindView(listOfClocks[position])
    }

    fun setClockList(listOfClocks: List<ClockModel>) {
        this.listOfClocks = listOfClocks
        // No diff is computed, so every visible card is rebound and rechecks the chosen style.
        notifyDataSetChanged()
    }

    fun setOnCardClickListener(aClickListener: ClickListener) {
        this.cardClickListener = aClickListener
    }

    interface ClickListener {
        fun onClick(pos: Int, aView: View)
    }

}
