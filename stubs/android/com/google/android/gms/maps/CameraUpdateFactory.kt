// Stand-in for Google Play services maps (com.google.android.gms.maps.CameraUpdateFactory and
// CameraUpdate): camera moves that the GoogleMap stand-in applies to its camera position.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLngBounds
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min

class CameraUpdate internal constructor(
    internal val positionFor: (current: CameraPosition, width: Int, height: Int) -> CameraPosition)

object CameraUpdateFactory {

    @JvmStatic
    fun newCameraPosition(position: CameraPosition) = CameraUpdate { _, _, _ -> position }

    // The zoom at which the box, less the padding on each side, fills the map: a 256 px wide
    // world doubles with each zoom level. A map not laid out yet counts as 256 px square.
    @JvmStatic
    fun newLatLngBounds(bounds: LatLngBounds, padding: Int) = CameraUpdate { _, width, height ->
        val w = max((if (width > 0) width else 256) - 2 * padding, 1)
        val h = max((if (height > 0) height else 256) - 2 * padding, 1)
        val lngSpan = max(bounds.northeast.longitude - bounds.southwest.longitude, 1e-6)
        val latSpan = max(bounds.northeast.latitude - bounds.southwest.latitude, 1e-6)
        val zoom = min(log2(w / 256.0 * 360.0 / lngSpan), log2(h / 256.0 * 180.0 / latSpan))
        CameraPosition(bounds.center, zoom.coerceIn(2.0, 21.0).toFloat())
    }

    private fun log2(x: Double) = ln(x) / ln(2.0)
}
