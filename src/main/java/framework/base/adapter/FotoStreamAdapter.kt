/*
 * getItemViewType sorts each row into stream or advertisement, and onCreateViewHolder inflates the
 * matching layout. onBindViewHolder works out the type again and hands it to bindItems, so the
 * holder touches only the views that its layout holds. The Attributes object supplies the colours
 * and the rating switch; it is passed, with the listener, into every holder.
 */
package framework.base.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import framework.base.R
import framework.base.rest.Model
import framework.helper.Attributes

/**
 * The photo stream list. A stream row shows its thumbnail, name, image count and, when ratings
 * are shown, the mean rating of its media. A row whose streamType is "AD" is an advertisement:
 * it shows the drawable whose name stands in streamName. A tap hands the item to the listener.
 */
class FotoStreamAdapter(private val items: List<Model.ServerStream>, private val attributes: Attributes, private val listener: (Model.ServerStream) -> Unit) :
        RecyclerView.Adapter<FotoStreamAdapter.ViewHolder>() {

    companion object {
        /**
         * View type codes; TYPE_AD applies only when streamType equals "AD" exactly, case
         * included.
         */
        const val TYPE_STREAM = 0
        const val TYPE_AD = 1
    }

    override fun getItemViewType(position: Int): Int {
        return if (items[position].streamType == "AD") TYPE_AD else TYPE_STREAM
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layout = if (viewType == TYPE_AD) R.layout.item_photo_stream_ad else R.layout.item_photo_stream
        return ViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false), attributes, listener)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItems(items[position], getItemViewType(position))
    }

    class ViewHolder(itemView: View, private val attributes: Attributes, private val listener: (Model.ServerStream) -> Unit) : RecyclerView.ViewHolder(itemView) {

        fun bindItems(item: Model.ServerStream, viewType: Int) {
            if (viewType == TYPE_AD) {
                val imageView = itemView.findViewById<ImageView>(R.id.imageViewAd)
                // getIdentifier returns 0 when no drawable has that name; the image is then
                // cleared so that a recycled ad row drops the old picture.
                val resId = itemView.resources.getIdentifier(item.streamName, "drawable", itemView.context.packageName)
                if (resId != 0) imageView.setImageResource(resId) else imageView.setImageDrawable(null)
            } else {
                val title = itemView.findViewById<TextView>(R.id.textViewStreamName)
                title.text = item.streamName
                title.setTextColor(attributes.titleColor)
                val count = itemView.findViewById<TextView>(R.id.textViewStreamCount)
                // The count is formatted into the photo_stream_count string resource.
                count.text = itemView.resources.getString(R.string.photo_stream_count, item.imagesTotal)
                count.setTextColor(attributes.textColor)

                val ratingBar = itemView.findViewById<RatingBar>(R.id.ratingBarStream)
                // The bar hides when ratings are off or the stream has no media, so an empty list
                // is never averaged.
                if (attributes.showRating && item.media.isNotEmpty()) {
                    ratingBar.visibility = View.VISIBLE
                    // Each rating is parsed from text, and unparseable ones count as 0: ratings
                    // "4", "2" and "x" give (4 + 2 + 0) / 3 = 2.0.
                    ratingBar.rating = item.media.map { it.rating.toFloatOrNull() ?: 0f }.average().toFloat()
                } else {
                    ratingBar.visibility = View.GONE
                }

                val thumbnail = itemView.findViewById<ImageView>(R.id.imageViewStreamThumbnail)
                // An empty or malformed thumbnail fails isValidUrl and shows nothumbs directly; a
                // valid one shows nothumbs until Picasso loads it.
                if (URLUtil.isValidUrl(item.thumbnail)) {
                    Picasso.get().load(item.thumbnail).placeholder(R.drawable.nothumbs).into(thumbnail)
                } else {
                    thumbnail.setImageResource(R.drawable.nothumbs)
                }
            }
            // Set for both row types, so a tap on an ad also reaches the listener.
            itemView.setOnClickListener {
                listener(item)
            }
        }
    }
}
