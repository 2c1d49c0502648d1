/*
 * Wraps a base RecyclerView adapter and adds title header rows in front of chosen base rows.
 * setSections sorts the sections and stores each header's own row in this adapter; every other
 * method uses that list to decide whether a row is a header or which base row it stands for. The
 * stored header rows change only in setSections, not when the base adapter changes. Base view
 * types are raised by one so that type 0 is left for headers, and any change the base adapter
 * reports redraws the whole wrapper.
 */
package host.stjin.cometin.utils.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * Wraps a list adapter and puts section headers between its rows. A section starts before the
 * base adapter's row firstPosition; the header inflates sectionResourceId and shows the title in
 * textResourceId. Positions of this adapter are "sectioned" positions; sectionedPositionToPosition
 * turns one back into the base adapter's position.
 */
class SimpleSectionedRecyclerViewAdapter(
    context: Context,
    private val sectionResourceId: Int,
    private val textResourceId: Int,
    baseAdapter: RecyclerView.Adapter<*>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * firstPosition is a base-adapter row. sectionedPosition is filled in by setSections and is
     * the header's own row in this adapter.
     */
    class Section(val firstPosition: Int, val title: CharSequence) {
        var sectionedPosition = 0
    }

    private class SectionViewHolder(view: View, textResourceId: Int) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(textResourceId)
    }

    /**
     * This adapter both creates and binds the base adapter's holders as plain ViewHolders, so the
     * star-projected adapter is cast once here.
     */
    @Suppress("UNCHECKED_CAST")
    private val baseAdapter = baseAdapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
    private val inflater = LayoutInflater.from(context)
    private val sections = ArrayList<Section>()

    init {
        // Changes to single base rows are not translated to sectioned positions; each one becomes
        // a full redraw of this adapter instead.
        this.baseAdapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() = notifyDataSetChanged()
            override fun onItemRangeChanged(positionStart: Int, itemCount: Int) = notifyDataSetChanged()
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = notifyDataSetChanged()
            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = notifyDataSetChanged()
        })
    }

    fun setSections(sections: Array<out Section?>) {
        this.sections.clear()
        // Nulls are dropped and the sections are sorted by base row, because the offset step below
        // assumes every earlier header comes first. The caller's array itself is not kept.
        this.sections.addAll(sections.filterNotNull().sortedBy { it.firstPosition })
        // Each header moves every later row down by one.
        this.sections.forEachIndexed { offset, section -> section.sectionedPosition = section.firstPosition + offset }
        notifyDataSetChanged()
    }

    /**
     * Counts the headers above the row and subtracts them. With sections at base rows 0 and 3
     * (sectioned rows 0 and 4), sectioned row 5 has two headers above it and maps to base row 3,
     * and sectioned row 1 maps to base row 0. A header row gives NO_POSITION.
     */
    fun sectionedPositionToPosition(sectionedPosition: Int): Int {
        if (isSectionHeaderPosition(sectionedPosition)) return RecyclerView.NO_POSITION
        return sectionedPosition - sections.count { it.sectionedPosition < sectionedPosition }
    }

    private fun isSectionHeaderPosition(position: Int) = sections.any { it.sectionedPosition == position }

    /**
     * Base view types are raised by one so that a base type 0 becomes 1 and is not taken for
     * SECTION_TYPE; onCreateViewHolder lowers it again before asking the base adapter.
     */
    override fun getItemViewType(position: Int): Int =
        if (isSectionHeaderPosition(position)) SECTION_TYPE
        else baseAdapter.getItemViewType(sectionedPositionToPosition(position)) + 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        if (viewType == SECTION_TYPE) SectionViewHolder(inflater.inflate(sectionResourceId, parent, false), textResourceId)
        else baseAdapter.onCreateViewHolder(parent, viewType - 1)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is SectionViewHolder) {
            // A SectionViewHolder is only created for rows that getItemViewType found in the same
            // sections list, so a matching section exists here.
            holder.title.text = sections.first { it.sectionedPosition == position }.title
        } else {
            baseAdapter.onBindViewHolder(holder, sectionedPositionToPosition(position))
        }
    }

    /**
     * Every section adds exactly one header row to the base rows.
     */
    override fun getItemCount(): Int = baseAdapter.itemCount + sections.size

    companion object {
        private const val SECTION_TYPE = 0
    }
}
