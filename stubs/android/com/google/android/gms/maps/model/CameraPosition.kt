// Stand-in for Google Play services maps (com.google.android.gms.maps.model.CameraPosition): where
// the map looks and how far it is zoomed.
package com.google.android.gms.maps.model

data class CameraPosition(val target: LatLng, val zoom: Float) {

    class Builder {
        private var target = LatLng(0.0, 0.0)
        private var zoom = 0f

        fun target(target: LatLng) = apply { this.target = target }
        fun zoom(zoom: Float) = apply { this.zoom = zoom }
        fun build() = CameraPosition(target, zoom)
    }
}
