/*
 * Lists the QR scans saved as JSON under "qr_note" in the default shared preferences, and colours
 * the list from the "apptheme" config. All setup runs in onViewCreated, in this order: an optional
 * header image, theme colours gathered into an Attributes object, then the RecyclerView and its
 * ListAdapter. Tapping an entry opens DetailActivity, showing either a web view of the scan result
 * or a note view of the whole entry, chosen by the app's package name. The host must implement
 * FragmentInteractionListener; onAttach stores it, onButtonPressed forwards actions to it, and
 * onDetach clears it.
 */
package framework.base.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson

import framework.base.ConfigChain
import framework.base.DetailActivity
import framework.base.FragmentInteractionListener
import framework.base.R
import framework.base.adapter.ListAdapter
import framework.base.constant.App
import framework.base.constant.AppTheme
import framework.base.constant.Constant
import framework.base.model.QRCodeData
import framework.helper.Attributes
import framework.helper.cleanPackageName

import java.util.ArrayList

class QRScanListFragment : Fragment(), View.OnClickListener {

    /**
     * Set in onAttach and cleared in onDetach; while it is null, onButtonPressed does nothing.
     */
    private var mListener: FragmentInteractionListener? = null
    /**
     * Built in onViewCreated before the adapter that reads it is created; being lateinit, reading
     * it earlier throws.
     */
    private lateinit var mAttributes: Attributes
    private var mMap: Map<String, Any?>? = null

    override fun onClick(view: View?) {

        // Matches the clicked id against the ids of the two buttons found in this fragment's root
        // view; any other id matches no branch and does nothing.
        when (view!!.id) {

            this.view!!.findViewById<Button>(R.id.buttonApprove).id -> {
                onButtonPressed(Constant.NEXT)
            }

            this.view!!.findViewById<Button>(R.id.buttonDecline).id -> {
                onButtonPressed(Constant.CANCEL)
            }

        } // end when

    } // end fun

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.fragment_table, container, false)

    } // end fun

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)

        val context = requireContext()
        val imgName = "header_qrscans"
        // getIdentifier returns 0 when no drawable has this name, so the header image stays hidden
        // unless the app ships one.
        val imgID: Int = resources.getIdentifier(imgName, "drawable", context.packageName)

        if (imgID != 0) {
            this.view!!.findViewById<ImageView>(R.id.imageViewTableHead).visibility = View.VISIBLE
            val d = ResourcesCompat.getDrawable(resources, imgID, null)
            // scale the header image to the view width, keeping its aspect ratio
            this.view!!.findViewById<ImageView>(R.id.imageViewTableHead).post {
                // Runs inside post so the ImageView has been laid out and has a real width. Height
                // keeps the drawable's ratio: a 400x100 drawable in a 1080 px wide view gives 100
                // / 400 * 1080 = 270 px.
                val width = this.view!!.findViewById<ImageView>(R.id.imageViewTableHead).width
                val height = d!!.intrinsicHeight.toFloat() / d.intrinsicWidth.toFloat() * width
                val params = ConstraintLayout.LayoutParams(width, height.toInt())
                this.view!!.findViewById<ImageView>(R.id.imageViewTableHead).layoutParams = params
                this.view!!.findViewById<ImageView>(R.id.imageViewTableHead).setImageDrawable(d)
            }// end post
        } // end if

        // Every colour lookup below starts with reset() on this same ConfigChain, because each one
        // walks a different nested path of maps.
        val c = ConfigChain(context).load("apptheme")

        val headlineColor = c.reset()
            .getMap(AppTheme.COMPONENTS)
            .getMap(AppTheme.CONTENTHUB)
            .getMap(AppTheme.LIST)
            .getColor(AppTheme.HEADLINECOLOR)
        val subtitleColor = c.reset()
            .getMap(AppTheme.COMPONENTS)
            .getMap(AppTheme.CONTENTHUB)
            .getMap(AppTheme.LIST)
            .getColor(AppTheme.SUBTITLECOLOR)
        val contentBackgroundColor = c.reset()
            .getMap(AppTheme.COMPONENTS)
            .getMap(AppTheme.CONTENTHUB)
            .getColor(AppTheme.BACKGROUNDCOLOR)
        val contentTextColor = c.reset()
            .getMap(AppTheme.COMPONENTS)
            .getMap(AppTheme.CONTENTHUB)
            .getColor(AppTheme.TEXTCOLOR)
        val indicatorColor = c.reset()
            .getMap(AppTheme.COMPONENTS)
            .getMap(AppTheme.CONTENTHUB)
            .getColor(AppTheme.INDICATORCOLOR)
        var bgColorSH = c.reset()
            .getMap(AppTheme.COMPONENTS)
            .getMap(AppTheme.CONTENTHUB)
            .getMap(AppTheme.LIST)
            .getMap(AppTheme.SECTIONHEADER)
            .getColor(AppTheme.BACKGROUNDCOLOR)
        // A section-header background of -1 is treated as unset and falls back to the content text
        // colour.
        if (bgColorSH == -1) bgColorSH = contentTextColor
        val textColorSH = c.reset()
            .getMap(AppTheme.COMPONENTS)
            .getMap(AppTheme.CONTENTHUB)
            .getMap(AppTheme.LIST)
            .getMap(AppTheme.SECTIONHEADER)
            .getColor(AppTheme.TEXTCOLOR)

        mAttributes = Attributes()
        mAttributes.indicatorColor = indicatorColor
        mAttributes.backgroundColor = bgColorSH
        mAttributes.sectionColor = textColorSH
        // If the headline colour matches the content background, headlines would not stand out, so
        // titles and text both use the content text colour.
        if (contentBackgroundColor == headlineColor) {
            mAttributes.titleColor = contentTextColor
            mAttributes.textColor = contentTextColor
        } else {
            mAttributes.titleColor = headlineColor
            mAttributes.textColor = subtitleColor
        } // end if

        this.view!!.findViewById<RecyclerView>(R.id.recyclerViewTable).layoutManager = LinearLayoutManager(context,
            RecyclerView.VERTICAL, false)

        // Starts as an empty list, so a missing or empty preference still yields a list the
        // adapter can show.
        var data = QRCodeData.QRCodeList(ArrayList())
        val qrnotes = PreferenceManager.getDefaultSharedPreferences(
            context).getString("qr_note", "")!!
        // An empty string means nothing has been saved yet; malformed JSON makes Gson throw here.
        if (qrnotes.isNotEmpty()) {
            val gson = Gson()
            data = gson.fromJson(qrnotes, QRCodeData.QRCodeList::class.java)
        } // end if

        // With no entries, the info text is shown above the empty list; the adapter is still
        // attached.
        if (data.items.isEmpty()) { // .size == 0
            this.view!!.findViewById<TextView>(R.id.textViewInfo).visibility = View.VISIBLE
            val hint = "Noch keine QR-Codes gescannt.\n\nScannen Sie ganz einfach unsere Produkte " +
                "mit Ihrem Smartphone ein und Sie erfahren weitere Details über die Produktwelt " +
                "von Nordhaven. Ihre persöhnlichen Highlights können Sie hier in der Übersicht " +
                "abspeichern."
            this.view!!.findViewById<TextView>(R.id.textViewInfo).text = hint
        } // end if

        // The click handler branches on the cleaned package name. For App.LG_CONVENTION, only the
        // scan result string is passed as "data" to a WebViewFragment. Otherwise the whole entry
        // goes in as "qrEntry", with an empty "data", for a NoteFragment.
        this.view!!.findViewById<RecyclerView>(R.id.recyclerViewTable).adapter = ListAdapter(R.layout.item_list, mAttributes, data.items) { item, _ ->

            if (requireContext().packageName.cleanPackageName() == App.LG_CONVENTION) {
                startActivity(Intent(this@QRScanListFragment.context, DetailActivity::class.java)
                    .putExtra("data", item.scanResult)
                    .putExtra("fragment", WebViewFragment::class.java))
            } else {
                requireContext().startActivity(Intent(this@QRScanListFragment.context, DetailActivity::class.java)
                    .putExtra("data", "")
                    .putExtra("qrEntry", item)
                    .putExtra("fragment", NoteFragment::class.java))
            } // end if

        } // end setOnItemClickListener

    } // end fun

    /**
     * Sends the action and this fragment's class, so the host can tell which screen raised it.
     */
    fun onButtonPressed(action: Int) {

        if (mListener != null) {
            mListener!!.fragmentInteraction(action, javaClass)
        } // end if

    } // end fun

    override fun onAttach(context: Context) {

        super.onAttach(context)

        // The host activity must implement FragmentInteractionListener; any other host makes
        // attaching throw.
        if (context is FragmentInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException(requireContext().toString() +
                " must implement OnFragmentInteractionListener")
        } // end if

    } // end fun

    override fun onDetach() {

        super.onDetach()
        mListener = null

    } // end fun

    companion object {

        @Suppress("unused")
        fun newInstance(): QRScanListFragment {
            return QRScanListFragment()
        } // end fun

    } // end companion

} // end class
