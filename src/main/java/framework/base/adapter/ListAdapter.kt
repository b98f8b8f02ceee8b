package framework.base.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import framework.base.R
import framework.base.model.QRCodeData
import framework.helper.Attributes

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Rows of saved QR scans in the given layout: the scan result as title and the note as text, in
 * the colours of the attributes, and the date saved. A tap hands the entry and its position to the listener.
 */
class ListAdapter(private val layoutRes: Int, private val attributes: Attributes,
    private val items: List<QRCodeData.QRCodeEntry>,
    private val listener: (QRCodeData.QRCodeEntry, Int?) -> Unit) :
        RecyclerView.Adapter<ListAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(layoutRes, parent, false))
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItems(items[position])
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bindItems(item: QRCodeData.QRCodeEntry) {
            itemView.findViewById<TextView>(R.id.textViewTitle).apply {
                text = item.scanResult
                setTextColor(attributes.titleColor)
            }
            itemView.findViewById<TextView>(R.id.textViewText).apply {
                text = item.note
                setTextColor(attributes.textColor)
            }
            // the date is milliseconds since 1970, e.g. "946751400000" shows as 01.01.2000 18:30
            itemView.findViewById<TextView>(R.id.textViewDate).text = item.date.toLongOrNull()
                ?.let { SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY).format(Date(it)) } ?: item.date
            itemView.setOnClickListener {
                listener(item, layoutPosition)
            }
        }
    }
}
