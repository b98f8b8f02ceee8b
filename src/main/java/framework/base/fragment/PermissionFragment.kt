/*
 * Shows a permission screen and, once its view exists, asks the system for every permission that
 * PermissionHelper lists. When the system answers, it tells the host activity to move on with
 * Constant.NEXT and its own class, so the host must implement FragmentInteractionListener.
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
import framework.base.constant.Constant
import framework.helper.PermissionHelper

class PermissionFragment : Fragment(), View.OnClickListener
	{
	private var mListener: FragmentInteractionListener? = null

	companion object
		{
		fun newInstance() = PermissionFragment()
		}

	// Grant results are not inspected: any answer to this request, whether granted or denied,
	// leads to the same NEXT notification.
	override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
		onButtonPressed(Constant.NEXT)
	}
	
	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_permission, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
		{
		super.onViewCreated(view, savedInstanceState)

        val permissionHelper = PermissionHelper(requireContext())

        // Request code 11 tags this request, and the system's answer arrives in
        // onRequestPermissionsResult above.
        requestPermissions(permissionHelper.getPermissionArrayList().toTypedArray(), 11)
        }

    // mListener is set only between onAttach and onDetach, so this call does nothing while
    // detached.
    fun onButtonPressed(action: Int) {
        mListener?.fragmentInteraction(action, javaClass)
    }

    override fun onAttach(context: Context)
		{
		super.onAttach(context)
		
		if (context is FragmentInteractionListener) mListener = context
		else throw RuntimeException(requireContext().toString() + " must implement OnFragmentInteractionListener")
		}
	
    override fun onDetach() {
        super.onDetach()
        mListener = null
    }
	
	override fun onClick(view: View?)
		{
		}
	}
