package framework.base.adapter

import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import framework.base.R
import framework.helper.replaceUrl

/**
 * Rows of title, date, image and text (item_feed), each hidden when empty: the feed, movie and
 * notification lists. entry gives an item's row; the listener gets the tapped item and whether
 * its image was the part tapped.
 */
open class FeedAdapter<T>(
        private val items: List<T>,
        private val entry: (T) -> Entry,
        private val listener: (T, Boolean) -> Unit
) : RecyclerView.Adapter<FeedAdapter.ViewHolder>() {

    /**
     * The image address may hold the {DownloadBase} and {Realm} placeholders.
     */
    class Entry(val title: CharSequence = "", val date: String = "", val text: CharSequence = "", val image: String = "")

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_feed, parent, false))
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        val row = entry(item)
        holder.setText(R.id.textViewTitle, row.title)
        holder.setText(R.id.textViewDate, row.date)
        holder.setText(R.id.textViewText, row.text)
        val imageView = holder.itemView.findViewById<ImageView>(R.id.imageViewFeed)
        // A recycled row must not keep the previous item's image.
        imageView.setImageDrawable(null)
        imageView.visibility = if (row.image.isEmpty()) View.GONE else View.VISIBLE
        if (row.image.isNotEmpty()) {
            val realm = PreferenceManager.getDefaultSharedPreferences(imageView.context).getString("realm", "")!!
            Picasso.get().load(replaceUrl(realm, row.image)).into(imageView)
        }
        holder.itemView.setOnClickListener { listener(item, false) }
        imageView.setOnClickListener { listener(item, true) }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun setText(id: Int, text: CharSequence) {
            itemView.findViewById<TextView>(id).apply {
                this.text = text
                visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
            }
        }
    }
}
