// Stand-in for Google Play services maps (com.google.android.gms.maps.model.MarkerOptions): what a
// new marker gets.
package com.google.android.gms.maps.model

class MarkerOptions {
    var position: LatLng = LatLng(0.0, 0.0)
        private set
    var title: String? = null
        private set
    var snippet: String? = null
        private set

    fun position(position: LatLng) = apply { this.position = position }
    fun title(title: String?) = apply { this.title = title }
    fun snippet(snippet: String?) = apply { this.snippet = snippet }
}
