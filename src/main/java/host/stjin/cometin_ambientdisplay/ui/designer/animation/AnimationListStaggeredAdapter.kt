/*
 * Binds AnimationModel entries into grid cells that play each Lottie animation, show its name, and
 * show an overlay when its file equals the one stored in ModulePrefs. setAnimationList replaces
 * the list and refreshes the grid. Clicks on a cell's animation view go to the ClickListener set
 * through setOnCardClickListener. That listener is lateinit, so it must be set before the first
 * click.
 */
package host.stjin.cometin_ambientdisplay.ui.designer.animation

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.airbnb.lottie.LottieAnimationView

import host.stjin.cometin_ambientdisplay.R
import host.stjin.cometin_ambientdisplay.prefs.ModulePrefs
import host.stjin.cometin_ambientdisplay.ui.designer.animation.model.AnimationModel

class AnimationListStaggeredAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Public lateinit: a click before setOnCardClickListener throws
     * UninitializedPropertyAccessException.
     */
    lateinit var cardClickListener: ClickListener
    private var listOfAnimations: List<AnimationModel> = emptyList()
    /**
     * Adapter-wide and reassigned by every new view holder's init. Since onCreateViewHolder always
     * runs before a holder is bound, bindView never reads it uninitialized, and all binds use the
     * newest holder's instance.
     */
    private lateinit var currentModulePreferences: ModulePrefs

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView: View = LayoutInflater.from(parent.context).inflate(R.layout.list_item_grid_animations, parent, false)
        return AnimationListViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return listOfAnimations.size
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        (viewHolder as AnimationListViewHolder).bindView(listOfAnimations[position])
    }

    fun setAnimationList(listOfAnimations: List<AnimationModel>) {
        // Stores the caller's list by reference. The fragment passes a MutableList, so later
        // changes to it show here without a further notify.
        this.listOfAnimations = listOfAnimations
        this.notifyDataSetChanged()
    }

    fun setOnCardClickListener(aClickListener: ClickListener) {
        cardClickListener = aClickListener
    }

    interface ClickListener {
        fun onClick(pos: Int, aView: View)
    }

    inner class AnimationListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        override fun onClick(v: View) {
            // Only taps on the Lottie view pass, the one view this holder registers in init.
            if (v.id == host.stjin.cometin.cometin_ambientdisplay.R.id.list_item_animations_lottieview) {
                // adapterPosition is read at click time, so it follows any shift in the list since
                // the bind.
                cardClickListener.onClick(adapterPosition, v)
            }
        }

        fun bindView(animationModel: AnimationModel) {
            // Loading by file name pulls the animation from assets, and playback restarts every
            // time the row is rebound.
            itemView.findViewById<LottieAnimationView>(R.id.list_item_animations_lottieview).setAnimation(animationModel.animationFile)
            itemView.findViewById<LottieAnimationView>(R.id.list_item_animations_lottieview).playAnimation()
            itemView.findViewById<TextView>(R.id.list_item_animations_name).text = animationModel.animationName

            // Plain string equality on the file name. INVISIBLE rather than GONE keeps the
            // overlay's space, so a cell's size does not change when the selection moves.
            if (animationModel.animationFile == (currentModulePreferences.animationFile)) {
                itemView.findViewById<RelativeLayout>(R.id.list_item_chosen_filter).visibility = View.VISIBLE
            } else {
                itemView.findViewById<RelativeLayout>(R.id.list_item_chosen_filter).visibility = View.INVISIBLE
            }
        }

        /**
         * Runs once per holder: it attaches the click listener and loads a new ModulePrefs into
         * the shared field.
         */
        init {
            itemView.findViewById<LottieAnimationView>(R.id.list_item_animations_lottieview).setOnClickListener(this)
            setPrefs(context)
        }

        private fun setPrefs(context: Context) {
            currentModulePreferences = ModulePrefs(context)
        }
    }
}
