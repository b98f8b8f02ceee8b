/*
 * Shows a list of player votings in a RecyclerView. onCreateViewHolder inflates a row and gives
 * each holder the click listener, and onBindViewHolder passes the item at that position to
 * bindItems. bindItems highlights selected rows and sets the name, the jersey number with a German
 * position label, and the team. It loads the photo through a posted BindItemsRunnable or shows a
 * placeholder, then reports clicks with the row's current position. The list is used exactly as
 * passed in.
 */
package framework.base.vbl

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import framework.base.R

class VotingAdapter(private val items : List<VblModel.PlayerVoting>, private val listener: (VblModel.PlayerVoting, Int) -> Unit) :
        RecyclerView.Adapter<VotingAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_vbl_voting, parent, false), listener)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.bindItems(item)
    }

    class ViewHolder(itemView: View, private val listener: (VblModel.PlayerVoting, Int) -> Unit) : RecyclerView.ViewHolder(itemView) {

        fun bindItems(item: VblModel.PlayerVoting) {

            // Views are reused, so both branches set the background and the title color; otherwise
            // a recycled row would keep a previous item's highlight.
            if (item.selected) {
                itemView.findViewById<ConstraintLayout>(R.id.constraintLayoutRoot).setBackgroundColor(Color.parseColor("#e19f1b"))
                itemView.findViewById<TextView>(R.id.textViewTitle).setTextColor(ResourcesCompat.getColor(itemView.resources, R.color.textcolor_default, null))
            } else {
                itemView.findViewById<ConstraintLayout>(R.id.constraintLayoutRoot).setBackgroundColor(ResourcesCompat.getColor(itemView.resources, R.color.transparent, null))
                itemView.findViewById<TextView>(R.id.textViewTitle).setTextColor(ResourcesCompat.getColor(itemView.resources, R.color.white, null))
            }

            itemView.findViewById<TextView>(R.id.textViewTitle).text = item.player.name
            // For example, jersey number 7 and position "SETTER" give "(7) Zuspiel".
            itemView.findViewById<TextView>(R.id.textViewInfo).text = "(" + item.player.jerseyNumber + ") " + getPositionName(item.player.position)
            itemView.findViewById<TextView>(R.id.textViewTeam).text = item.team.name

            if (item.player.photo.isNotEmpty()) {
                // Posting defers the photo load until the image view's queue runs it on the main
                // thread, after the current binding finishes.
                itemView.findViewById<ImageView>(R.id.imageViewPlayer).post(BindItemsRunnable(itemView, this, item))
            } else {
                itemView.findViewById<ImageView>(R.id.imageViewPlayer).setImageResource(R.drawable.nothumbs)
            }

            itemView.setOnClickListener {
                // layoutPosition is read when the click happens, not at bind time, so it matches
                // the row's current place in the list.
                listener(item, layoutPosition)
            }
        }

        /**
         * Compares position codes case-insensitively and returns a German label; an unknown code
         * is returned unchanged, so "libero" gives "Libero" and "COACH" stays "COACH".
         */
        private fun getPositionName(position: String): String {

            if (position.toLowerCase() == "SETTER".toLowerCase()) {
                return "Zuspiel"
            } else if (position.toLowerCase() == "OPPOSITE".toLowerCase()) {
                return "Diagonal"
            } else if (position.toLowerCase() == "WING_SPIKER".toLowerCase()) {
                return "Außenangriff"
            } else if (position.toLowerCase() == "MIDDLE_BLOCKER".toLowerCase()) {
                return "Mittelblock"
            } else if (position.toLowerCase() == "LIBERO".toLowerCase()) {
                return "Libero"
            } else if (position.toLowerCase() == "UNIVERSAL".toLowerCase()) {
                return "Universal"
            }
            return position
        }
    }
}
