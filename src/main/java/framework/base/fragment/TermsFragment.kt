/*
 * Shows the terms screen and records whether the user accepted it. onAttach stores the host
 * activity as the listener and onDetach clears it, so any report from onButtonPressed only reaches
 * the host while the fragment is attached. onCreateView reads the stored acceptance flag and, if
 * it is set, reports NEXT straight away. onViewCreated pads the toolbar and bottom buttons around
 * the system bars, loads the terms text from a raw resource and wires both buttons. Approving
 * saves the flag before reporting NEXT, and declining reports CANCEL.
 */
package framework.base.fragment

import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.os.Bundle
import android.content.Context
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment

import framework.base.FragmentInteractionListener
import framework.base.R
import framework.base.constant.Constant
import framework.helper.dpToPx
import framework.helper.getResId
import framework.helper.getStatusBarHeight
import framework.helper.getSystemNavigationBarHeight
import framework.helper.hasSystemNavigationBar

class TermsFragment : Fragment(), View.OnClickListener {
    companion object {
        fun newInstance() = TermsFragment()
    }

    private var mListener: FragmentInteractionListener? = null

    override fun onClick(v: View?) {
        // Each branch compares the clicked view's id with the id of a button looked up in the
        // inflated view. A click on any other view matches neither branch and does nothing.
        when (v!!.id) {
            requireView().findViewById<Button>(R.id.buttonApprove).id -> {
                // The flag is written before NEXT is reported, so on a later visit onCreateView
                // finds it and skips the screen.
                PreferenceManager.getDefaultSharedPreferences(context)
                    .edit()
                    .putBoolean("terms_accepted", true)
                    .apply()
                onButtonPressed(Constant.NEXT)
            }
            requireView().findViewById<Button>(R.id.buttonDecline).id -> {
                onButtonPressed(Constant.CANCEL)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // onAttach runs before onCreateView, so the listener is already set when NEXT is reported
        // here. The layout is still inflated and returned afterwards.
        if (PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("terms_accepted", false)
        ) {
            onButtonPressed(Constant.NEXT)
        }

        return inflater.inflate(R.layout.fragment_terms, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Top padding is the status bar height plus 8 dp. For example, a 63 px status bar plus
        // dpToPx(8) = 21 gives 84 px.
        requireView().findViewById<Toolbar>(R.id.toolbar).setPadding(
            0,
            getStatusBarHeight(requireContext()) + dpToPx(8),
            0,
            dpToPx(16)
        )

        // Bottom padding is only added when a navigation bar is present, so the buttons sit above
        // it.
        if (hasSystemNavigationBar(requireContext())) {
            requireView().findViewById<LinearLayout>(R.id.linearLayoutBottomButtons).setPadding(
                0,
                0,
                0,
                getSystemNavigationBarHeight(requireContext())
            )
        }

        requireView().findViewById<TextView>(R.id.textViewTitle).text = getString(R.string.terms_title)

        try {
            // The raw resource id is found by name through getResId with the R.raw class.
            val inputStream = resources.openRawResource(getResId("terms_de_de", R.raw::class.java))

            // The buffer is sized from available(), and one read fills it. String(buffer) then
            // decodes the bytes as UTF-8.
            val buffer = ByteArray(inputStream.available())
            inputStream.use { it.read(buffer) }

            requireView().findViewById<TextView>(R.id.textViewContent).text = String(buffer)
            requireView().findViewById<TextView>(R.id.textViewContent).setTextColor(
                ResourcesCompat.getColor(
                    resources,
                    R.color.colorPrimary,
                    null
                )
            )
        } catch (exception: Exception) {}

        requireView().findViewById<Button>(R.id.buttonApprove).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.buttonDecline).setOnClickListener(this)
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
