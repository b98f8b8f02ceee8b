// Stand-in for Google Play services maps (com.google.android.gms.maps.MapsInitializer): the
// stand-in map needs no set-up, so it always succeeds (0, the library's SUCCESS).
package com.google.android.gms.maps

import android.content.Context

object MapsInitializer {
    @JvmStatic
    fun initialize(context: Context): Int = 0
}
