/*
 * Builds a table screen from the remote content item in its arguments; the only network use is the
 * head image load. The optional head image is sized from the item's width and height, and Picasso
 * loads it after replaceUrl applies the stored realm. The cells are contentItems, falling back to
 * data, and TableAdapter renders them with the item's cell type and a height converted to pixels.
 * A tap on a cell with a url starts DetailActivity with that url and the screen chosen to show it.
 */
package framework.base.fragment

import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import framework.base.DetailActivity
import framework.base.R
import framework.base.adapter.TableAdapter
import framework.base.rest.Model
import framework.helper.calculateViewHeight
import framework.helper.dpToPx
import framework.helper.replaceUrl

/**
 * A table under a head image: the item's contentItems (else its data) as cells of its
 * tableCellType and tableCellHeight (dp), separated by lines unless tableCellSeparatorStyle is
 * "None". A cell with a url opens it, a PDF in PdfViewFragment, anything else in WebViewFragment.
 */
class TableFragment : Fragment() {

    private lateinit var mData: Model.RemoteContentItem

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_table, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Arguments must hold a RemoteContentItem under "data": a fragment built other than
        // through newInstance throws here on the !! or on the cast.
        mData = arguments!!.getSerializable("data") as Model.RemoteContentItem

        if (mData.image.isNotEmpty()) {
            val imageView = view.findViewById<ImageView>(R.id.imageViewTableHead)
            imageView.visibility = View.VISIBLE
            // Both sizes must parse as integers for the height to be set; otherwise the layout's
            // own height stays. For example, "640" and "360" are passed to calculateViewHeight,
            // while "" for either leaves the height as it is.
            val width = mData.imageWidth.toIntOrNull()
            val height = mData.imageHeight.toIntOrNull()
            if (width != null && height != null) {
                imageView.layoutParams.height = calculateViewHeight(requireContext(), width, height)
            }
            val realm = PreferenceManager.getDefaultSharedPreferences(context).getString("realm", "")!!
            Picasso.get().load(replaceUrl(realm, mData.image)).into(imageView)
        }

        val cells = mData.contentItems ?: mData.data
        // An empty cell list shows the loading-error text, and the empty adapter is still set
        // below.
        if (cells.isEmpty()) {
            view.findViewById<TextView>(R.id.textViewInfo).visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.textViewInfo).text = getString(R.string.error_loading_content)
        }
        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerViewTable)
        recyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        // tableCellSeparatorStyle may be null, and equals on a null receiver is false, so null
        // gets dividers. So does any value other than "None" in any letter case.
        if (!mData.tableCellSeparatorStyle.equals("None", true)) {
            recyclerView.addItemDecoration(DividerItemDecoration(context, RecyclerView.VERTICAL))
        }
        // tableCellHeight is in dp. A value that is not an integer, such as "" or "44.5", gives 0,
        // which is passed to TableAdapter as is.
        val cellHeight = mData.tableCellHeight.toIntOrNull()?.let { dpToPx(it) } ?: 0
        recyclerView.adapter = TableAdapter(cells, mData.tableCellType, cellHeight) { cell ->
            if (cell.url.isNotEmpty()) {
                // A url that contains ".pdf" anywhere, in any case, opens in PdfViewFragment; for
                // example ".../Menu.PDF?x=1" does. Any other url opens in WebViewFragment.
                val screen = if (cell.url.contains(".pdf", true)) PdfViewFragment::class.java else WebViewFragment::class.java
                startActivity(
                    Intent(context, DetailActivity::class.java)
                        .putExtra("data", cell.url)
                        .putExtra("fragment", screen)
                )
            }
        }
    }

    companion object {
        fun newInstance(data: Model.RemoteContentItem): TableFragment {
            val fragment = TableFragment()
            val args = Bundle()
            args.putSerializable("data", data)
            fragment.arguments = args
            return fragment
        }
    }
}
