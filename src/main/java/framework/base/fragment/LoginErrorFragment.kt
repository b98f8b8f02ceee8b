/*
 * Inflates a fixed login-error layout with no theming or arguments. It forwards actions to the
 * host activity through FragmentInteractionListener, which it binds in onAttach and clears in
 * onDetach.
 */
package framework.base.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import framework.base.FragmentInteractionListener
import framework.base.R

class LoginErrorFragment : Fragment() , View.OnClickListener {

	/**
	 * Non-null only between onAttach and onDetach.
	 */
	private var mListener: FragmentInteractionListener? = null

	override fun onClick(v: View?) {
		// The !! throws if a null view is passed in.
		when (v!!.id) {

		}
	}

	override fun onCreateView( inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle? ): View? {
		return inflater.inflate(R.layout.fragment_login_error, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

	}

	// interaction
	fun onButtonPressed(action: Int) {
		// Forwards the action with this class as its source, and only while a listener is
		// attached.
		if (mListener != null) mListener!!.fragmentInteraction(action, this.javaClass)
	}

	override fun onAttach(context: Context) {
		super.onAttach(context)
		// Attaching to a host that does not implement the listener throws.
		if (context is FragmentInteractionListener) mListener = context
		else throw RuntimeException(requireContext().toString() + " must implement OnFragmentInteractionListener")
	}
	override fun onDetach() {
		super.onDetach()
		// Released so the detached fragment no longer references the activity.
		mListener = null
	}

	companion object {

		fun newInstance(): LoginErrorFragment {

			return LoginErrorFragment()
		}
	}

}
