// Stand-in for Google Play services maps (com.google.android.gms.maps.GoogleMap), whose renderer
// needs Play services on a device. This map keeps its markers, camera and listeners and has its
// MapView list the markers as text; it draws no tiles.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

class GoogleMap internal constructor(private val view: MapView) {

    private val markerList = mutableListOf<Marker>()
    private var markerClickListener: OnMarkerClickListener? = null

    val markers: List<Marker> get() = markerList.toList()
    val uiSettings = UiSettings()

    // Like the library's, a new map looks at 0,0 from far out.
    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 2f)
        private set

    fun addMarker(options: MarkerOptions): Marker {
        val marker = Marker(this, options)
        markerList.add(marker)
        markersChanged()
        return marker
    }

    fun animateCamera(update: CameraUpdate) = animateCamera(update, 0, null)

    // The move has no frames to show, so it ends at once.
    fun animateCamera(update: CameraUpdate, durationMs: Int, callback: CancelableCallback?) {
        cameraPosition = update.positionFor(cameraPosition, view.width, view.height)
        callback?.onFinish()
    }

    fun setOnMarkerClickListener(listener: OnMarkerClickListener?) {
        markerClickListener = listener
    }

    // A tap on a marker: a listener that does not consume it leaves the library's default, the
    // info window shown and the camera on the marker.
    internal fun clickMarker(marker: Marker) {
        if (markerClickListener?.onMarkerClick(marker) == true) return
        marker.showInfoWindow()
        cameraPosition = CameraPosition(marker.position, cameraPosition.zoom)
    }

    internal fun removeMarker(marker: Marker) {
        markerList.remove(marker)
        markersChanged()
    }

    internal fun markersChanged() = view.showMarkers(markerList)

    fun interface OnMarkerClickListener {
        fun onMarkerClick(marker: Marker): Boolean
    }

    interface CancelableCallback {
        fun onFinish()
        fun onCancel()
    }
}

class UiSettings {
    var isMapToolbarEnabled = true
}
