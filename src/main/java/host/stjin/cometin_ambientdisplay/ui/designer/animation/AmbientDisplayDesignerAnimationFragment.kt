/*
 * Shows the selectable ambient animations as a two-column staggered grid and passes the user's
 * pick to the host activity. onCreateView inflates the layout and calls initView, which sets the
 * RecyclerView's layout manager, spacing and adapter, then fills the adapter from getAnimations. A
 * click looks up the model at the clicked position in the same list given to the adapter, hands
 * its animationFile to AmbientDisplayDesignerActivity.setAnimation, and then refreshes every row
 * so each one re-evaluates its chosen overlay.
 */
package host.stjin.cometin_ambientdisplay.ui.designer.animation

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import host.stjin.cometin.BaseSplitFragment
import host.stjin.cometin_ambientdisplay.R
import host.stjin.cometin_ambientdisplay.ui.designer.AmbientDisplayDesignerActivity
import host.stjin.cometin_ambientdisplay.ui.designer.GridItemDecoration
import host.stjin.cometin_ambientdisplay.ui.designer.animation.model.AnimationModel

class AmbientDisplayDesignerAnimationFragment : BaseSplitFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        val rootView: View = inflater.inflate(R.layout.fragment_ambient_display_designer_animation, container, false)

        // requireContext throws IllegalStateException when the fragment is not attached; inside
        // onCreateView it is attached.
        initView(requireContext(), rootView)

        return rootView
    }

    private fun initView(context: Context, v: View) {

        // Two vertical columns; with staggered layout each cell keeps its own height, so columns
        // need not line up.
        v.findViewById<RecyclerView>(R.id.ambient_designer_animation_recyclerview).layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        v.findViewById<RecyclerView>(R.id.ambient_designer_animation_recyclerview).addItemDecoration(GridItemDecoration(8, 2))

        // The adapter is attached before it has data; setAnimationList then fills it and calls
        // notifyDataSetChanged.
        val mAdapter = AnimationListStaggeredAdapter(requireContext())

        v.findViewById<RecyclerView>(R.id.ambient_designer_animation_recyclerview).adapter = mAdapter

        // The click listener below captures this same list, so pos from the adapter indexes the
        // model the user tapped. A separate copy here would let the two drift apart.
        val listOfAnimations = getAnimations(context)

        mAdapter.setAnimationList(listOfAnimations)

        mAdapter.setOnCardClickListener(object : AnimationListStaggeredAdapter.ClickListener {
            // The cast assumes the host activity is AmbientDisplayDesignerActivity; any other host
            // throws ClassCastException.
            override fun onClick(pos: Int, aView: View) {
                (activity as AmbientDisplayDesignerActivity).setAnimation(listOfAnimations[pos].animationFile)
                // Rebinds all rows so each one compares its file with ModulePrefs again.
                mAdapter.notifyDataSetChanged()
            }
        })

    }

    /**
     * The order of adds fixes both the grid order and the index a click resolves to; each file
     * name is a Lottie asset that the adapter loads by name.
     */
    private fun getAnimations(context: Context): MutableList<AnimationModel> {
        val listOfAnimations = mutableListOf<AnimationModel>()
        listOfAnimations.add(AnimationModel(context.resources.getString(R.string.colored_dots), "color-dots.json"))
        listOfAnimations.add(AnimationModel(context.resources.getString(R.string.confetti), "confetti.json"))
        listOfAnimations.add(AnimationModel(context.resources.getString(R.string.future_ripple), "future-ripple.json"))
        listOfAnimations.add(AnimationModel(context.resources.getString(R.string.loading_line), "lineloading.json"))
        listOfAnimations.add(AnimationModel(context.resources.getString(R.string.selfie), "selfie-anim.json"))
        listOfAnimations.add(AnimationModel(context.resources.getString(R.string.honey_hud), "honey-hud.json"))
        listOfAnimations.add(AnimationModel(context.resources.getString(R.string.stream), "stream.json"))
        // This entry reuses the confetti title but points at a different file, and the chosen
        // overlay compares files, so the two rows are still told apart.
        listOfAnimations.add(AnimationModel(context.resources.getString(R.string.confetti), "confetti-2.json"))
        listOfAnimations.add(AnimationModel(context.resources.getString(R.string.circular_burst), "circular-burst.json"))
        listOfAnimations.add(AnimationModel(context.resources.getString(R.string.exploding_memphis), "exploding-memphis.json"))
        return listOfAnimations
    }
}
