/*
 * Runs the location step of the camera flow. onViewCreated reads the serialized settings map to
 * set the new-stream section's visibility, then parses the cached photo stream JSON from default
 * shared preferences and lists its non-official streams as checkable locations. A search box
 * narrows the shown list and tapping the title resets it. Next writes the first checked stream id
 * to preferences before reporting NEXT to the host captured in onAttach, and Cancel reports
 * CANCEL. The host must implement FragmentInteractionListener, or attaching throws.
 */
package framework.base.fragment

import android.content.Context
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import framework.base.FragmentInteractionListener
import framework.base.R
import framework.base.adapter.LocationAdapter
import framework.base.constant.Constant
import framework.base.model.Location
import framework.base.rest.Model
import kotlinx.android.synthetic.main.fragment_camera_location.view.*
import java.io.ObjectInputStream

class CameraLocationFragment : Fragment(), View.OnClickListener{

    private var mListener: FragmentInteractionListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_camera_location, container, false)
    }

    @Suppress("UNCHECKED_CAST")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Feature flags come from the serialized settings map stored in app files
        val fileInputStream =  requireContext().openFileInput("map_any.txt")
        val iS = ObjectInputStream(fileInputStream)
        val storedConfig = (iS.readObject() as Map<String, Any>)
        iS.close()

        // The file must hold a "Camera" map whose RenderWeather value is a String. "true" in any
        // case shows the section and anything else hides it, while a missing key makes the cast
        // throw.
        val dataMap = storedConfig["Camera"] as Map<String, Any>

        val renderWeather = dataMap["RenderWeather"] as String
        if(renderWeather.toBoolean()){
            requireView().linearLayoutNewStream.visibility = View.VISIBLE
        }else{
            requireView().linearLayoutNewStream.visibility = View.GONE
        }

        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
        // If "fotostream_content" is absent, photoStream stays null and there is no stream to pick.
        val photoStreamJson = sharedPreferences.getString("fotostream_content", null)
        var photoStream: Model.PhotoStream? = null
        if(photoStreamJson != null)
            photoStream = Gson().fromJson(photoStreamJson, Model.PhotoStream::class.java)

        val locationList = arrayListOf<Location>()

        for (serverStream in photoStream?.allAvailableStreams.orEmpty()) {
            // Streams typed OFFICIAL, in any case, are left out, and all others start unchecked.
            if (!serverStream.streamType.equals("OFFICIAL", true))
                locationList.add(Location(serverStream.streamId, serverStream.streamName, false))
        }

        // locationList keeps every stream while locationListTemp is what the adapter shows. Both
        // hold the same Location objects, so a check made while the list is filtered is also seen
        // in locationList.
        val locationListTemp = arrayListOf<Location>()
        locationListTemp.addAll(locationList)

        requireView().recyclerViewLocation.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        requireView().recyclerViewLocation.adapter =
            LocationAdapter(locationListTemp) { item, position ->
                locationListTemp[position].checked = !item.checked!!
                requireView().recyclerViewLocation.adapter?.notifyDataSetChanged()
            }

        requireView().textViewLocationTitle.setOnClickListener {
            locationListTemp.clear()
            locationListTemp.addAll(locationList)
            // Clearing the text fires afterTextChanged with empty input, which also restores the
            // full list.
            requireView().editTextSearch.setText("")
            requireView().recyclerViewLocation.adapter?.notifyDataSetChanged()
        }

        requireView().editTextSearch.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                // Matching ignores case, so typing "ber" keeps "Berlin". Empty input matches every
                // location, so clearing the search shows the full list again.
                if(p0 != null){
                    locationListTemp.clear()
                    // Filtering always starts from locationList rather than the shown list, so
                    // both narrowing and widening the query work, and checked marks survive
                    // because the objects are shared.
                    locationListTemp.addAll(locationList.filter { location -> location.name.contains(p0, true) })
                    requireView().recyclerViewLocation.adapter?.notifyDataSetChanged()
                }
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }
        })

        requireView().buttonLocationCancel.setOnClickListener {
            onButtonPressed(Constant.CANCEL)
        }

        requireView().buttonLocationNext.setOnClickListener {
            // The checked stream is handed to the upload through the pref image_stream_id.
            sharedPreferences.edit().putString("image_stream_id", locationList.firstOrNull { it.checked == true }?.id ?: "").apply()
            onButtonPressed(Constant.NEXT)
        }
    }

    /**
     * The host gets this fragment's class with the action, and with no listener attached the press
     * is ignored.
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
        fun newInstance() = CameraLocationFragment()
    }
}
