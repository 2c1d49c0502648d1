/*
 * Shows a list of notes as cards in a RecyclerView, one card per entry of the given list, in list
 * order. The adapter inflates a card layout per holder, and binding copies each note's title,
 * content, datetime and border color into it. Taps and long presses pass the bound note to the
 * caller's listener.
 */
package host.stjin.cometin_sync.ui.notes

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView
import host.stjin.cometin_sync.R
import host.stjin.cometin_sync.notes.AaData

class NotesAdapter(private val notesList: List<AaData>, private val listener: OnItemClickListener) :
    RecyclerView.Adapter<NotesAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.note_card, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItems(notesList[position], listener)
    }

    override fun getItemCount(): Int {
        return notesList.size
    }

    class ViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        fun bindItems(
            noteAaData: AaData,
            listener: OnItemClickListener,
        ) {
            val tvNoteName: TextView = itemView.findViewById(R.id.note_title)
            val tvNoteContent: TextView = itemView.findViewById(R.id.note_content)
            val tvDateTime: TextView = itemView.findViewById(R.id.datetime)
            // Views are looked up again on every bind, not cached in the holder.
            val cardview: MaterialCardView = itemView.findViewById(R.id.note_card)

            tvNoteName.text = noteAaData.getNoteTitle()
            tvNoteContent.text = noteAaData.getNoteContent()
            tvDateTime.text = noteAaData.getDatetime()
            // Color.parseColor throws IllegalArgumentException if the stored color string cannot
            // be parsed, so a bad value fails the bind.
            cardview.strokeColor = Color.parseColor(noteAaData.getNoteColor())

            itemView.setOnClickListener {
                listener.onItemClick(
                    noteAaData,
                )
            }

            itemView.setOnLongClickListener {
                listener.onItemLongClick(
                    noteAaData,
                )
                // Returning true consumes the long press, so the ordinary click listener does not
                // also fire for it.
                true
            }
        }
    }

    interface OnItemClickListener {
        fun onItemClick(item: AaData)
        fun onItemLongClick(item: AaData)
    }
}
