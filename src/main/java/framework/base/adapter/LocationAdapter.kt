/*
 * onBindViewHolder passes each Location to its holder, which sets the name and the checkbox and
 * wires up the tap. The adapter changes no item itself, so a new checked value shows only after
 * the row is bound again.
 */
package framework.base.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import framework.base.R
import framework.base.model.Location

/**
 * Rows with a name and a check mark. A tap hands the item and its position to the listener,
 * which toggles checked and refreshes the list.
 */
class LocationAdapter(private val items: List<Location>, private val listener: (Location, Int) -> Unit) :
        RecyclerView.Adapter<LocationAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_location, parent, false), listener)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItems(items[position])
    }

    class ViewHolder(itemView: View, private val listener: (Location, Int) -> Unit) : RecyclerView.ViewHolder(itemView) {

        fun bindItems(item: Location) {
            itemView.findViewById<TextView>(R.id.textViewLocationName).text = item.name
            // Anything but true, including null, leaves the box unticked.
            itemView.findViewById<CheckBox>(R.id.checkBoxLocation).isChecked = item.checked == true
            itemView.setOnClickListener {
                // layoutPosition is read at tap time, so the position reflects the latest layout
                // rather than the one at bind.
                listener(item, layoutPosition)
            }
        }
    }
}
