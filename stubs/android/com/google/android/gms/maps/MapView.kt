// Stand-in for Google Play services maps (com.google.android.gms.maps.MapView). Without Play
// services the real view never calls onMapReady; this one answers getMapAsync with a GoogleMap
// stand-in and shows that map's markers plainly, one TextView per marker, a tap on it being a tap
// on the marker.
package com.google.android.gms.maps

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.gms.maps.model.Marker

class MapView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    private val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private var map: GoogleMap? = null

    init {
        addView(list)
    }

    fun onCreate(savedInstanceState: Bundle?) {
        if (map == null) map = GoogleMap(this)
    }

    fun onResume() {}

    fun onPause() {}

    fun onLowMemory() {}

    fun onDestroy() {
        list.removeAllViews()
        map = null
    }

    // As with the library, the map comes on the main thread after this call returns.
    fun getMapAsync(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post {
            val readyMap = map ?: GoogleMap(this).also { map = it }
            callback.onMapReady(readyMap)
        }
    }

    internal fun showMarkers(markers: List<Marker>) {
        list.removeAllViews()
        for (marker in markers) {
            val text = if (marker.isInfoWindowShown && !marker.snippet.isNullOrEmpty())
                "${marker.title}\n${marker.snippet}" else marker.title.orEmpty()
            list.addView(TextView(context).apply {
                this.text = text
                setOnClickListener { map?.clickMarker(marker) }
            })
        }
    }
}
