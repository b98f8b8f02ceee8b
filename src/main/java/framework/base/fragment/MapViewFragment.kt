/*
 * Shows one place on a map in one of two modes, chosen by which argument newInstance stored. With
 * a "location" string, the text is split into a title and an address. The address is geocoded on a
 * background thread, and a titled marker is then posted back to the UI thread with the camera
 * zoomed onto it. With a "serverStream", the map gets only a marker click handler that shows the
 * stream's text as the marker title. Both modes forward MapView lifecycle calls by hand and report
 * button presses to the host through FragmentInteractionListener.
 */
package framework.base.fragment

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import framework.base.FragmentInteractionListener
import framework.base.R
import framework.base.constant.Constant
import framework.base.rest.Model

/**
 * A simple [Fragment] subclass.
 * Activities that contain this fragment must implement the
 * [FragmentInteractionListener] interface
 * to handle interaction events.
 * Use the [MapViewFragment.newInstance] factory method to
 * create an instance of this fragment.
 *
 */
class MapViewFragment : Fragment(), View.OnClickListener {
    private var remoteContent: Model.RemoteContent? = null

    /**
     * Set in onAttach and cleared in onDetach; onButtonPressed does nothing while it is null.
     */
    private var mListener: FragmentInteractionListener? = null

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_mapsview, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Arguments are expected from one of the newInstance factories; the "location" key picks
        // the address mode.
        if (arguments!!.containsKey("location")) {
            val location: String = arguments!!.getString("location") as String
            // split with a String argument matches literally, so this splits on a backslash
            // followed by n, not on a newline. For example, the text Office\nMain St 1 written
            // with a literal backslash gives the title Office and the address Main St 1.
            val addressArray = location.split("\\n")

            requireView().findViewById<MapView>(R.id.mapView).onCreate(savedInstanceState)
            requireView().findViewById<MapView>(R.id.mapView).onResume()
            try {
                MapsInitializer.initialize(activity!!.applicationContext)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            requireView().findViewById<MapView>(R.id.mapView).getMapAsync(object : OnMapReadyCallback {
                override fun onMapReady(googleMap: GoogleMap) {
                    // The geocoder blocks, so it runs off the main thread; the marker is set on it.
                    Thread {
                        try {
                            // The second line holds the address to look up when present, the first one is the title
                            val address = if (addressArray.size > 1) addressArray[1] else addressArray[0]

                            // A null result makes the !! throw; the catch below logs it and no
                            // marker is added.
                            val latLng = getLocationFromAddress(requireContext(), address)!!
                            // Map objects must be changed on the main thread, so the marker and
                            // camera work is posted back to it.
                            view?.post {
                                val options = MarkerOptions()
                                val marker = googleMap.addMarker(options.position(latLng).title(addressArray[0]))
                                marker.showInfoWindow()
                                // The camera centers on the found point at zoom level 12.
                                val cameraPosition = CameraPosition.Builder().target(latLng).zoom(12f).build()
                                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
                            }
                        } catch (e: Exception) {
                            // Any failure, from geocoding to a detached fragment, is only logged
                            // at debug level.
                            Log.d("Maps", e.toString(), e)
                        }
                    }.start()
                }
            })
        } else {
        // Without "location", a serverStream argument is required; if it is absent, the cast fails
        // and onViewCreated throws.
        val serverStream = arguments!!.getSerializable("serverStream") as Model.ServerStream

        requireView().findViewById<MapView>(R.id.mapView).onCreate(savedInstanceState)
        requireView().findViewById<MapView>(R.id.mapView).onResume()
        try {
            MapsInitializer.initialize(activity!!.applicationContext)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        requireView().findViewById<MapView>(R.id.mapView).getMapAsync { googleMap ->
            googleMap.uiSettings.isMapToolbarEnabled = false
            // Returning true consumes the tap and skips the map's default marker handling, so the
            // info window is opened here with the stream's text as its title.
            googleMap.setOnMarkerClickListener { marker ->
                marker.title = serverStream.toString()
                marker.showInfoWindow()
                true
            }
        }
    }

    }
    /**
     * Asks the geocoder for up to five matches and uses only the first. It returns null when there
     * is no result or on any exception; an empty list throws at index 0 and is caught the same
     * way. The call blocks, so it is made off the main thread.
     */
    fun getLocationFromAddress(context: Context, strAddress: String): LatLng? {
        val coder = Geocoder(context)
        val address: List<Address>?
        var latLng: LatLng? = null
        try {
            // May throw an IOException
            address = coder.getFromLocationName(strAddress, 5)
            if (address == null) {
                return null
            }
            val location = address[0]
            latLng = LatLng(location.latitude, location.longitude)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return latLng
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

    companion object {
        /**
         * Stores the stream under "serverStream", which selects the marker-click mode in
         * onViewCreated.
         */
        fun newInstance(serverStream: Model.ServerStream): MapViewFragment {
            val args = Bundle()
            args.putSerializable("serverStream", serverStream)

            val fragment = MapViewFragment()
            fragment.arguments = args
            return fragment
        }

        /**
         * The String is stored with putSerializable but read back with getString, which works
         * because both use the same key in the Bundle.
         */
        fun newInstance(location: String): MapViewFragment {
            val args = Bundle()
            args.putSerializable("location", location)

            val fragment = MapViewFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onResume() {
        super.onResume()
        requireView().findViewById<MapView>(R.id.mapView).onResume()
    }


    /**
     * Each when branch looks up a button and compares its id with the clicked one; any other id
     * does nothing.
     */
    override fun onClick(view: View?) {
        when (view!!.id) {
            requireView().findViewById<Button>(R.id.buttonApprove).id -> {
                onButtonPressed(Constant.NEXT)
            }
            requireView().findViewById<Button>(R.id.buttonDecline).id -> {
                onButtonPressed(Constant.CANCEL)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        requireView().findViewById<MapView>(R.id.mapView).onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onDestroyView() {
        // The MapView is destroyed before super runs, while the view still exists.
        requireView().findViewById<MapView>(R.id.mapView).onDestroy()
        super.onDestroyView()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        requireView().findViewById<MapView>(R.id.mapView).onLowMemory()
    }

}
