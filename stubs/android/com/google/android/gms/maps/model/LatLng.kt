// Stand-in for Google Play services maps (com.google.android.gms.maps.model.LatLng), which is not
// to be had here: a point in degrees.
package com.google.android.gms.maps.model

import java.io.Serializable

data class LatLng(val latitude: Double, val longitude: Double) : Serializable
