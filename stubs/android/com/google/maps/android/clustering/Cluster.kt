// Stand-in for android-maps-utils (com.google.maps.android.clustering.Cluster): items grouped
// around one position.
package com.google.maps.android.clustering

import com.google.android.gms.maps.model.LatLng

interface Cluster<T : ClusterItem> {
    val position: LatLng
    val items: Collection<T>
    val size: Int
}
