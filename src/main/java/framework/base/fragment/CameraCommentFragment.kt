/*
 * Runs the comment step of the camera flow. Once the view exists, onViewCreated reads the
 * serialized settings map from app storage and the ConfigChain app config to decide which views
 * show, fills a checkable social list and wires the buttons. Next saves the rating and comment
 * text in default shared preferences and then reports NEXT, while Cancel reports CANCEL. Both go
 * through onButtonPressed to the host captured in onAttach, which must implement
 * FragmentInteractionListener or attaching throws.
 */
package framework.base.fragment

import android.content.Context
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import framework.base.ConfigChain
import framework.base.FragmentInteractionListener
import framework.base.R
import framework.base.adapter.LocationAdapter
import framework.base.constant.Constant
import framework.base.model.Location
import kotlinx.android.synthetic.main.fragment_camera_comment.view.*
import java.io.ObjectInputStream

class CameraCommentFragment : Fragment(), View.OnClickListener{

    private lateinit var mAppConfig: ConfigChain

    /**
     * Set in onAttach and cleared in onDetach, so presses after detaching are dropped.
     */
    private var mListener: FragmentInteractionListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_camera_comment, container, false)
    }

    @Suppress("UNCHECKED_CAST")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mAppConfig = ConfigChain(requireContext())
            .load(ConfigChain.APPCONFIG)

        // Feature flags come from the serialized settings map stored in app files
        val fileInputStream =  requireContext().openFileInput("map_any.txt")
        val iS = ObjectInputStream(fileInputStream)
        // The file must hold one serialized Map whose "Camera" entry is itself a map, or the casts
        // here throw and view setup fails.
        val storedConfig = (iS.readObject() as Map<String, Any>)
        iS.close()

        val dataMap = storedConfig["Camera"] as Map<String, Any>

        // toBoolean is true only for "true" in any case, so "True" shows the layout while "yes" or
        // "1" hide it; a missing key makes the cast throw.
        val canCreateNewStream = dataMap["CanCreateNewStream"] as String
        if(canCreateNewStream.toBoolean()){
            requireView().constraintLayoutWeather.visibility = View.VISIBLE
        }else{
            requireView().constraintLayoutWeather.visibility = View.GONE
        }

        val socialList = arrayListOf<Location>()
        socialList.add(Location("adwjkawd", "Twitter", false))
        socialList.add(Location("sfkuhfed", "Facebook", false))

        val socialListTemp = arrayListOf<Location>()
        socialListTemp.addAll(socialList)

        requireView().recyclerViewSocial.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        requireView().recyclerViewSocial.adapter =
                LocationAdapter(socialListTemp, {item, position ->
                    socialListTemp[position].checked = !item.checked!!
                    requireView().recyclerViewSocial.adapter?.notifyDataSetChanged()
                })

        requireView().buttonCommentCancel.setOnClickListener {
            onButtonPressed(Constant.CANCEL)
        }

        // The rating views are hidden only when the Enabled flag reads false; true is passed as
        // the fallback.
        if(!mAppConfig.getMap("Ratings").getBoolean("Enabled", true).mBoolean){
            requireView().ratingBar.visibility = View.GONE
            requireView().textViewRatingTitle.visibility = View.GONE
        }

        requireView().buttonCommentNext.setOnClickListener {
            // The rating is truncated before saving, so 3.5 stars is stored as "3" under
            // image_rating.
            val rating = requireView().ratingBar.rating
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            Log.d("RATING", "${rating.toInt()}")
            preferences.edit().putString("image_rating", rating.toInt().toString()).apply()
            preferences.edit().putString("image_comment", requireView().editTextComment.text.toString()).apply()
            onButtonPressed(Constant.NEXT)
        }
    }


    /**
     * The host gets this fragment's class with the action, so it can tell which step sent it.
     */
    fun onButtonPressed(action: Int) {
        mListener?.fragmentInteraction(action, this.javaClass)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is FragmentInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException("${requireContext()} must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    override fun onClick(view: View?) {
    }

    companion object {
        fun newInstance() = CameraCommentFragment()
    }
}
