/*
 * The cell type is applied once per holder in onCreateViewHolder by reshaping the inflated layout,
 * so every row this adapter creates shares it. onBindViewHolder then only fills the label, the
 * content and the image. Images go through replaceUrl with the stored realm before Picasso loads
 * them.
 */
package framework.base.adapter

import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import framework.base.R
import framework.base.rest.Model
import framework.helper.replaceUrl

/**
 * The cells of a table (item_table): icon, label and content. The cell type places the content:
 * "Subtitle" under the label, "Basic" or "Default" not at all, any other at the end of the row.
 * minHeight is in pixels. A tap hands the cell to the listener.
 */
class TableAdapter(
        private val items: List<Model.RemoteContentItemListItem>,
        private val cellType: String,
        private val minHeight: Int,
        private val listener: (Model.RemoteContentItemListItem) -> Unit
) : RecyclerView.Adapter<TableAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_table, parent, false)
        view.minimumHeight = minHeight
        // Comparisons ignore case, so "subtitle" also counts; a vertical layout and a full-width
        // title put the content under the label.
        if (cellType.equals("Subtitle", true)) {
            view.findViewById<LinearLayout>(R.id.linearLayoutCellText).orientation = LinearLayout.VERTICAL
            view.findViewById<TextView>(R.id.textViewTitle).layoutParams =
                    LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        }
        // The content view is still filled in onBindViewHolder but stays hidden for these types.
        if (cellType.equals("Basic", true) || cellType.equals("Default", true)) {
            view.findViewById<TextView>(R.id.textViewText).visibility = View.GONE
        }
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.itemView.findViewById<TextView>(R.id.textViewTitle).text = item.label
        holder.itemView.findViewById<TextView>(R.id.textViewText).text = item.content
        val imageView = holder.itemView.findViewById<ImageView>(R.id.imageViewCell)
        // Cleared first so that a recycled cell never shows the previous item's image, and hidden
        // when the item has no image.
        imageView.setImageDrawable(null)
        imageView.visibility = if (item.image.isEmpty()) View.GONE else View.VISIBLE
        if (item.image.isNotEmpty()) {
            // The realm is empty when none has been stored; replaceUrl gets it together with the
            // item's image address.
            val realm = PreferenceManager.getDefaultSharedPreferences(imageView.context).getString("realm", "")!!
            Picasso.get().load(replaceUrl(realm, item.image)).into(imageView)
        }
        holder.itemView.setOnClickListener { listener(item) }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
