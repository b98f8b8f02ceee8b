/*
 * Shows a themed error message with an optional retry button and reports a retry press to
 * whichever listener it is attached to. Arguments come from newInstance as a Bundle holding an int
 * "type" and, optionally, a boolean "button". onViewCreated colours the views from the APPTHEME
 * config, picks the message text from the type, and hides or wires the button. onAttach binds the
 * host activity as listener, and when the fragment is nested, onViewCreated later replaces it with
 * the parent fragment. onDetach clears the listener.
 */
package framework.base.fragment

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import framework.base.ConfigChain
import framework.base.FragmentInteractionListener
import framework.base.R
import framework.base.constant.AppTheme
import framework.base.constant.Constant

class LoadingErrorFragment : Fragment() , View.OnClickListener {

	/**
	 * Receives button actions; it is null before onAttach and after onDetach, and onButtonPressed
	 * sends nothing while it is null.
	 */
	private var mListener: FragmentInteractionListener? = null

	override fun onClick(v: View?) {
		when (v?.id) {

		}
	}

	override fun onCreateView( inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle? ): View? {

		return inflater.inflate(R.layout.fragment_loading_error, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		// Each colour below is read by calling reset() and then walking a path of nested maps, so
		// the lookups do not depend on one another.
		val config = ConfigChain(requireContext()
		).load(ConfigChain.APPTHEME)
		val background = config.reset().getMap(AppTheme.COMPONENTS).getMap(AppTheme.DEFAULT).getColor(AppTheme.BACKGROUNDCOLOR)
		requireView().findViewById<ConstraintLayout>(R.id.constraintLayoutRoot).setBackgroundColor(background)
		// Text colour comes from the CONTENTHUB section, while the background comes from DEFAULT.
		val textColor = config.reset().getMap(AppTheme.COMPONENTS).getMap(AppTheme.CONTENTHUB).getColor(AppTheme.TEXTCOLOR)
		requireView().findViewById<TextView>(R.id.textViewLoadingError).setTextColor(textColor)
		requireView().findViewById<Button>(R.id.buttonLoadingError).setTextColor(Color.WHITE)
		// set button background
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) requireView().findViewById<Button>(R.id.buttonLoadingError).backgroundTintList = requireContext().resources.getColorStateList(R.color.colorPrimary, null)
		else requireView().findViewById<Button>(R.id.buttonLoadingError).backgroundTintList = requireContext().resources.getColorStateList(R.color.colorPrimary)

		// Runs after onAttach, so a parent fragment overrides the activity as listener and retries
		// go to the parent instead.
		if (parentFragment != null)  this.onAttachToParentFragment(parentFragment)

		// checks type of error
		val type = arguments?.getInt("type")
		// Defaults to shown, because the one-argument newInstance never stores "button"; the !!
		// below requires an arguments Bundle, which both factories set.
		var showButton = true
		if (arguments?.containsKey("button")!!)  showButton = arguments?.getBoolean("button")!!

		// Each known type maps to a string resource, and TEXTVIEW, ERROR and any unmatched type
		// share error_loading_content. In the PHOTOSTREAM branch, the first else binds to the
		// inner package-name check: the two listed package names get a fixed literal text, any
		// other package gets error_loading_photos, and the following else continues the outer type
		// chain.
		if (type == Constant.WEBVIEW)  requireView().findViewById<TextView>(R.id.textViewLoadingError).text = getString(R.string.error_loading_website)
		else if (type == Constant.TEXTVIEW)  requireView().findViewById<TextView>(R.id.textViewLoadingError).text = getString(R.string.error_loading_content)
		else if (type == Constant.ERROR)  requireView().findViewById<TextView>(R.id.textViewLoadingError).text = getString(R.string.error_loading_content)
		else if (type == Constant.PHOTOSTREAM)  if (requireContext().packageName == "application.business.sampleevent" || requireContext().packageName == "application.business.sampleevent.debug")  requireView().findViewById<TextView>(R.id.textViewLoadingError).text = "Am Veranstaltungstag können hier die persönlichen Momente, die Lieblingsunternehmen, die beste Zukunftsaussicht festgehalten werden.\n\nBis dahin ist die Kamerafunktionn deaktiviert. Wir sind schon auf die Eindrücke gespannt."
		else requireView().findViewById<TextView>(R.id.textViewLoadingError).text = getString(R.string.error_loading_photos)
		else if (type == Constant.USERS)  requireView().findViewById<TextView>(R.id.textViewLoadingError).text = getString(R.string.error_no_users)
		else if (type == Constant.FAVORITES)  requireView().findViewById<TextView>(R.id.textViewLoadingError).text = getString(R.string.error_no_favorites)
		else if (type == Constant.CHATS)  requireView().findViewById<TextView>(R.id.textViewLoadingError).text = getString(R.string.error_no_chats)
		else if (type == Constant.VOTING)  requireView().findViewById<TextView>(R.id.textViewLoadingError).text = getString(R.string.error_no_voting_active)
		else if (type == Constant.NOTIFICATION)  requireView().findViewById<TextView>(R.id.textViewLoadingError).text = getString(R.string.error_loading_notification)
		else if (type == Constant.NOTIFICATION_CONTENT)  requireView().findViewById<TextView>(R.id.textViewLoadingError).text = getString(R.string.error_no_notification)
		else  requireView().findViewById<TextView>(R.id.textViewLoadingError).text = getString(R.string.error_loading_content)

		// GONE removes the button from layout as well as hiding it; the click listener below is
		// still set either way.
		if (!showButton)  requireView().findViewById<Button>(R.id.buttonLoadingError).visibility = View.GONE
		// A press always reports Constant.RETRY; the host decides what retrying means.
		requireView().findViewById<Button>(R.id.buttonLoadingError).setOnClickListener { onButtonPressed(Constant.RETRY) }
	}

	// interaction
	fun onButtonPressed(action: Int) {
		// Passes this class so a shared listener can tell which fragment sent the action.
		if (mListener != null) mListener!!.fragmentInteraction(action,this.javaClass)
	}

	private fun onAttachToParentFragment(parentFragment: Fragment?) {
		try {
			// A parent that does not implement the interface makes this cast fail, and the
			// rethrown ClassCastException stops view setup.
			mListener = parentFragment as FragmentInteractionListener
		} catch (e: ClassCastException) {
			throw ClassCastException("$parentFragment must implement ")
		}
	}
	override fun onAttach(context: Context) {
		super.onAttach(context)
		// The host activity must implement the listener, otherwise attaching throws.
		if (context is FragmentInteractionListener) mListener = context
		else throw RuntimeException(requireContext().toString() + " must implement OnFragmentInteractionListener")
	}
	override fun onDetach() {
		super.onDetach()
		// Drops the reference so the fragment keeps no hold on its host once detached.
		mListener = null
	}

	companion object {

		/**
		 * Stores only "type", so the retry button stays visible.
		 */
		fun newInstance(type: Int): LoadingErrorFragment {
			val args = Bundle()
			args.putInt("type",type)

			val fragment = LoadingErrorFragment()
			fragment.arguments = args
			return fragment
		}

		fun newInstance(type: Int, showButton: Boolean): LoadingErrorFragment {
			val args = Bundle()
			args.putInt("type",type)
			// Stores "button" so onViewCreated can hide the retry button when it is false.
			args.putBoolean("button",showButton)

			val fragment = LoadingErrorFragment()
			fragment.arguments = args
			return fragment
		}
	}

}
