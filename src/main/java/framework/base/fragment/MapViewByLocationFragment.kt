/*
 * Shows cars as clustered markers on a map inside the fragment's view. onViewCreated builds an
 * ApiMaps whose callback swaps the cluster manager's items for each list it delivers, then
 * requests the map asynchronously. Once the map is ready, onMapReady wires the cluster manager and
 * renderer and calls getLocations for the first load. The first non-empty result fits the camera
 * to all cars and clears mAnimateCamera, so later loads leave the camera alone and show the
 * refresh spinner instead. MapView lifecycle calls are forwarded by hand, and onPause destroys the
 * ApiMaps once it exists.
 */
package framework.base.fragment

import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLngBounds
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterManager
import framework.base.ApiMaps
import framework.base.CustomClusterRenderer
import framework.base.FragmentInteractionListener
import framework.base.LocationUpdatesService
import framework.base.R
import framework.base.constant.Constant
import framework.base.rest.Model
import framework.helper.dpToPx
import framework.helper.toast

class MapViewByLocationFragment : Fragment(), View.OnClickListener {
    /**
     * Set in onAttach and cleared in onDetach; button actions reach the host only through it.
     */
    private var mListener: FragmentInteractionListener? = null

    /**
     * Assigned only in onMapReady, so animateCamera must not run before the map is ready.
     */
    private lateinit var mMap: GoogleMap
    var handler = Handler()
    var delayGetLocations: Int = 20000
    var delaySendLocation: Int = 60000
    private lateinit var mApiMaps: ApiMaps
    /**
     * Also created in onMapReady; the first getLocations call is made there, after this is set, so
     * the ApiMaps callback finds it ready.
     */
    private lateinit var mClusterManager: ClusterManager<Model.Car>
    private var locationManager: LocationManager? = null
    lateinit var runnable: Runnable
    // When false, loading locations shows the refresh indicator
    var mAnimateCamera = true

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_mapsview, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The swipe gesture is off, so the layout serves only as a loading indicator driven
        // through isRefreshing.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isEnabled = false
                // Each delivery replaces every marker rather than merging, so a car missing from a
                // later list disappears from the map; the callback ignores its first argument.
                mApiMaps = ApiMaps(requireContext()) { _, cars ->
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
                    mClusterManager.clearItems()
                    mClusterManager.addItems(cars)
                    mClusterManager.cluster()
                    // An empty first response leaves mAnimateCamera true, so the next non-empty
                    // one still gets the one-time camera fit.
                    if (mAnimateCamera && cars.isNotEmpty()) {
                        animateCamera(cars)
                        mAnimateCamera = false
                    }
                }

                // The MapView gets onCreate with the saved state before the map is requested,
                // because it depends on its host forwarding lifecycle calls.
                requireView().findViewById<MapView>(R.id.mapView).onCreate(savedInstanceState)
                requireView().findViewById<MapView>(R.id.mapView).onResume()
                // A failed initialization is only printed and setup carries on.
                try {
                    MapsInitializer.initialize(activity!!.applicationContext)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                requireView().findViewById<MapView>(R.id.mapView).getMapAsync(object : OnMapReadyCallback {
                    override fun onMapReady(googleMap: GoogleMap) {
                        mMap = googleMap
                        mClusterManager = ClusterManager(context, mMap)

                        mClusterManager.setOnClusterClickListener { cluster: Cluster<Model.Car>? ->
                            toast(requireContext(), "cluster clicked")
                            false
                        }

                        // Marker taps are routed to the cluster manager so its cluster listener
                        // receives them.
                        mMap.setOnMarkerClickListener(mClusterManager)
                        // A tap on a cluster fits the camera around that cluster's cars; returning
                        // true consumes the tap.
                        mClusterManager.setOnClusterClickListener { cluster ->
                            animateCamera(cluster.items.toList())
                            true
                        }
                        val renderer = CustomClusterRenderer(requireContext(), mMap, mClusterManager)
                        renderer.minClusterSize = 1
                        mClusterManager.renderer = renderer

                        getLocations()
                    }

                })
    }

    /**
     * Builds bounds that contain every car's position and animates to them over 2000 ms with 64 dp
     * of padding converted to pixels. LatLngBounds.Builder.build throws on an empty list, which is
     * why the ApiMaps callback checks isNotEmpty first.
     */
    fun animateCamera(items: List<Model.Car>) {
        var builder = LatLngBounds.Builder()
        for (marker in items) {
            builder = builder.include(marker.position)
        }
        val bounds = builder.build()
        val padding = 64.dpToPx() //offset from edges of the map in dp
        val cu = CameraUpdateFactory.newLatLngBounds(bounds, padding)
        mMap.animateCamera(cu, 2000, null)
    }

    /**
     * Passes the action together with this fragment's class, so the host can tell which screen
     * sent it.
     */
    fun onButtonPressed(action: Int) {
        mListener?.fragmentInteraction(action, this.javaClass)
    }

    /**
     * The host activity must implement FragmentInteractionListener; any other host makes attaching
     * throw.
     */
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
        fun newInstance(bundle: Bundle): MapViewByLocationFragment {
            val fragment = MapViewByLocationFragment()
            fragment.arguments = bundle

            return fragment
        }
    }

    override fun onResume() {
        super.onResume()
        requireView().findViewById<MapView>(R.id.mapView).onResume()
    }

    /**
     * The spinner appears only after the first camera fit. The result arrives through the ApiMaps
     * callback, which turns the spinner off.
     */
    fun getLocations() {
        if (!mAnimateCamera) {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = true
        }
        mApiMaps.getLocations()
    }

    override fun onClick(view: View?) {
        // Each when branch looks up a button and compares its id with the clicked one; any other
        // id does nothing.
        when (view!!.id) {
            requireView().findViewById<Button>(R.id.buttonApprove).id -> {
                onButtonPressed(Constant.NEXT)
            }
            requireView().findViewById<Button>(R.id.buttonDecline).id -> {
                onButtonPressed(Constant.CANCEL)
            }
        }
    }

    /**
     * The isInitialized check covers a pause that comes before onViewCreated has created mApiMaps.
     */
    override fun onPause() {
        super.onPause()
        requireView().findViewById<MapView>(R.id.mapView).onPause()
        if (::mApiMaps.isInitialized) {
            mApiMaps.destroy()
        }
    }

    override fun onDestroy() {
        // When the stored "user_group" text contains "TRACKING:significant", ignoring case,
        // LocationUpdatesService is started with ACTION_SPEED_FAST.
        if (PreferenceManager.getDefaultSharedPreferences(requireContext()).getString("user_group", "")!!.contains("TRACKING:significant", true)) {
            val intent = Intent(requireContext(), LocationUpdatesService::class.java)
            intent.action = LocationUpdatesService.ACTION_SPEED_FAST
            requireContext().startService(intent)
        }
        super.onDestroy()
    }

    override fun onDestroyView() {
        // Forwarded while the view is still there: by onDestroy it is gone.
        view?.findViewById<MapView>(R.id.mapView)?.onDestroy()
        super.onDestroyView()
    }

    /**
     * Low-memory events are forwarded so the MapView can release its own caches.
     */
    override fun onLowMemory() {
        super.onLowMemory()
        requireView().findViewById<MapView>(R.id.mapView).onLowMemory()
    }

}
