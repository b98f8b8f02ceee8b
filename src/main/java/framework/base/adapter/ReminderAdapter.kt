package framework.base.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import framework.base.R
import framework.base.model.ReminderData
import framework.helper.DateHelper

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Rows of reminders: the title in the given colour (-1, no colour set, keeps the layout's) and the
 * event time. A disabled reminder is dimmed and takes no taps; a tap on another hands it to the
 * listener.
 */
class ReminderAdapter(private val items: List<ReminderData.ReminderEntry>, private val color: Int,
    private val listener: (ReminderData.ReminderEntry) -> Unit) :
        RecyclerView.Adapter<ReminderAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_reminder, parent, false))
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItems(items[position])
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bindItems(item: ReminderData.ReminderEntry) {
            val title = itemView.findViewById<TextView>(R.id.textViewTitle)
            title.text = item.title
            if (color != -1) title.setTextColor(color)

            // e.g. 2000-01-01T18:30:00 shows as 01.01.2000 18:30
            val date = DateHelper.getDateFromString("yyyy-MM-dd'T'HH:mm:ss", item.timeStampUTC)
            itemView.findViewById<TextView>(R.id.textViewDate).text = if (date != null)
                SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY).format(date) else item.timeStampUTC

            itemView.isEnabled = !item.disabled
            itemView.alpha = if (item.disabled) 0.5f else 1f
            if (item.disabled) {
                itemView.setOnClickListener(null)
                itemView.isClickable = false
            } else {
                itemView.setOnClickListener { listener(item) }
            }
        }
    }
}
