// Stand-in for android-maps-utils (com.google.maps.android.clustering.ClusterItem), not to be had
// here: an item that the ClusterManager stand-in places and groups.
package com.google.maps.android.clustering

import com.google.android.gms.maps.model.LatLng

interface ClusterItem {
    val position: LatLng
    val title: String?
    val snippet: String?
}
