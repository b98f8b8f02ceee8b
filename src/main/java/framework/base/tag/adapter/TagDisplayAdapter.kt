/*
 * Binds tag strings to item_tag rows for a RecyclerView. It holds the caller's lists, not copies,
 * so the owner changes items and selected and then calls notifyDataSetChanged. Each bind checks
 * membership in selected to colour the row, and the click hands the tag string back to the
 * listener.
 */
package framework.base.tag.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import framework.base.R

/**
 * Shows tags as chips; those in selected are marked (primary colour, white text). A tap hands the
 * tag to the listener. type tells the owner's lists apart and does not change the display.
 */
class TagDisplayAdapter(val type: Int, private val items: ArrayList<String>,
    private val selected: MutableList<String>, private val listener: (String) -> Unit) :
        RecyclerView.Adapter<TagDisplayAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_tag, parent, false))
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The position indexes items directly, with no header rows.
        holder.bindItems(items[position])
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Every bind sets both colours, the selected state and the listener, so a recycled row
         * keeps nothing from a previous tag.
         */
        fun bindItems(tag: String) {
            val textView = itemView.findViewById<TextView>(R.id.textViewTag)
            val isSelected = selected.contains(tag)
            textView.text = tag
            textView.isSelected = isSelected
            textView.setBackgroundColor(ResourcesCompat.getColor(itemView.resources,
                if (isSelected) R.color.colorPrimary else R.color.background_default, null))
            textView.setTextColor(ResourcesCompat.getColor(itemView.resources,
                if (isSelected) R.color.white else R.color.textcolor_default, null))
            // The listener gets the bound tag string, not the position.
            itemView.setOnClickListener { listener(tag) }
        }
    }
}
