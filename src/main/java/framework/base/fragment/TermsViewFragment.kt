/*
 * Displays a raw-resource text chosen by the caller and styles it from the configured app theme.
 * newInstance attaches the caller's bundle, and onViewCreated reads its "content" int as the raw
 * resource id, loads the whole resource into a TextView and then calls applyTheme. applyTheme
 * takes the text colour and background image from the LEGALVIEW component and the root background
 * colour from the CONTENTHUB component. As in TermsFragment, the host activity must implement
 * FragmentInteractionListener and is held only between attach and detach.
 */
package framework.base.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import framework.base.ConfigChain
import framework.base.FragmentInteractionListener
import framework.base.R
import framework.base.constant.AppTheme
import framework.base.setBackgroundColor
import framework.base.setBackgroundImage
import framework.base.setTextColor

class TermsViewFragment : Fragment(), View.OnClickListener {
    companion object {
        /**
         * The bundle must hold an int under "content" naming a raw resource, because onViewCreated
         * opens it.
         */
        fun newInstance(bundle: Bundle) : TermsViewFragment {
            val fragment = TermsViewFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    private var mListener: FragmentInteractionListener? = null

    override fun onClick(p0: View?) {
        TODO("not implemented")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_terms_view, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // getInt returns 0 when the key is absent, and the value is passed to openRawResource
        // without a check.
        val resourceId = arguments?.getInt("content")
        val inputStream = resources.openRawResource(resourceId!!)
        // The buffer length comes from available(), and a single read fills it. use closes the
        // stream afterwards.
        val buffer = ByteArray(inputStream.available())
        inputStream.use { it.read(buffer) }

        // Display the loaded content
        requireView().findViewById<TextView>(R.id.textViewContent).text = String(buffer)
        applyTheme()
    }

    fun applyTheme() {
        // The theme config is loaded once and then queried three times.
        val appTheme = ConfigChain(requireContext())
            .load(ConfigChain.APPTHEME)

        // Each lookup calls reset() first and then walks its own key path, so the three paths do
        // not build on each other.
        val textColor = appTheme
                .reset()
                .getMap(AppTheme.COMPONENTS)
                .getMap(AppTheme.LEGALVIEW)
            .getColor(AppTheme.TEXTCOLOR)
        setTextColor(requireView().findViewById<TextView>(R.id.textViewContent), textColor)

        // The root background colour comes from the CONTENTHUB component, not from LEGALVIEW like
        // the other two values.
        val backgroundColor = appTheme
                .reset()
                .getMap(AppTheme.COMPONENTS)
                .getMap(AppTheme.CONTENTHUB)
            .getColor(AppTheme.BACKGROUNDCOLOR)
        setBackgroundColor(requireView().findViewById<RelativeLayout>(R.id.relativeLayoutRoot), backgroundColor)

        val backgroundImage = appTheme
                .reset()
                .getMap(AppTheme.COMPONENTS)
                .getMap(AppTheme.LEGALVIEW)
                .getDrawable(AppTheme.BACKGROUNDIMAGE)
            .mDrawable

        // The background image is only set when the theme supplies a drawable, so a missing one
        // leaves the layout's image as it is.
        backgroundImage?.let {
            setBackgroundImage(requireView().findViewById<ImageView>(R.id.imageViewBackground), it)
        }
    }

    fun onButtonPressed(action: Int) {
        mListener?.fragmentInteraction(action, this.javaClass)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is FragmentInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException(requireContext().toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }
}
