// Stand-in for Google Play services maps (com.google.android.gms.maps.model.Marker): a marker on
// the stand-in map, which lists it as its title (and snippet while its info window is shown).
package com.google.android.gms.maps.model

import com.google.android.gms.maps.GoogleMap

class Marker internal constructor(private val map: GoogleMap, options: MarkerOptions) {
    val position: LatLng = options.position
    var title: String? = options.title
        set(value) { field = value; map.markersChanged() }
    var snippet: String? = options.snippet
        set(value) { field = value; map.markersChanged() }
    var isInfoWindowShown = false
        private set

    fun showInfoWindow() {
        isInfoWindowShown = true
        map.markersChanged()
    }

    fun hideInfoWindow() {
        isInfoWindowShown = false
        map.markersChanged()
    }

    fun remove() = map.removeMarker(this)
}
