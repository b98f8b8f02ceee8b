/*
 * Shows a progress spinner on the themed background colour and tints it to stand out from that
 * background. The tint comes from the hosting BaseActivity's toolbar colour, with the theme
 * highlight colour used as a fallback. The listener is bound in onAttach and cleared in onDetach.
 */
package framework.base.fragment

import android.content.Context
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import framework.base.BaseActivity
import framework.base.ConfigChain
import framework.base.FragmentInteractionListener
import framework.base.R
import framework.base.constant.AppTheme

class LoadingFragment : Fragment() , View.OnClickListener {

	/**
	 * Set from the host in onAttach and cleared in onDetach; onButtonPressed uses it only while it
	 * is non-null.
	 */
	private var mListener: FragmentInteractionListener? = null

	override fun onClick(v: View?) {
	}

	override fun onCreateView( inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle? ): View? {

		return inflater.inflate(R.layout.fragment_loading, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		val config = ConfigChain(requireContext()).load(ConfigChain.APPTHEME)
		val background = config.reset().getMap(AppTheme.COMPONENTS).getMap(AppTheme.DEFAULT).getColor(AppTheme.BACKGROUNDCOLOR)
		requireView().findViewById<ConstraintLayout>(R.id.constraintLayoutRoot).setBackgroundColor(background)
		val highlightColor = config.reset().getMap(AppTheme.COMPONENTS).getMap(AppTheme.DEFAULT).getColor(AppTheme.HIGHLIGHTCOLOR)
		// The host activity must be a BaseActivity, otherwise this cast throws.
		val tintColor = (activity as BaseActivity).getToolBarColor()
		// Uses the toolbar colour unless it equals the background, where the spinner would vanish.
		// For example, a white toolbar on a white background falls back to the highlight colour.
		val color = if(tintColor!=background) tintColor else highlightColor
		// SRC_IN paints the spinner's shape entirely in the chosen colour while keeping its
		// transparency.
		requireView().findViewById<ProgressBar>(R.id.progressBar).indeterminateDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN )
	}

	// interaction
	fun onButtonPressed(action: Int) {
		// Sends the action with this class so the listener knows its source.
		if (mListener != null) mListener!!.fragmentInteraction(action, this.javaClass)
	}

	override fun onAttach(context: Context) {
		super.onAttach(context)
		// The host must implement FragmentInteractionListener, otherwise attaching throws.
		if (context is FragmentInteractionListener) mListener = context
		else throw RuntimeException(requireContext().toString() + " must implement OnFragmentInteractionListener")
	}
	override fun onDetach() {
		super.onDetach()
		mListener = null
	}

	companion object {

		fun newInstance(): LoadingFragment {

			return LoadingFragment()
		}
	}

}
