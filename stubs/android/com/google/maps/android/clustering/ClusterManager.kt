// Stand-in for android-maps-utils (com.google.maps.android.clustering.ClusterManager): keeps the
// items, groups them by distance at the map's zoom when cluster() is called, hands the clusters to
// its renderer and passes marker taps on clusters to the cluster click listener.
package com.google.maps.android.clustering

import android.content.Context
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.maps.android.clustering.view.DefaultClusterRenderer
import kotlin.math.abs
import kotlin.math.pow

class ClusterManager<T : ClusterItem>(context: Context?, private val map: GoogleMap) :
    GoogleMap.OnMarkerClickListener {

    private val items = mutableListOf<T>()
    private var clusterClickListener: OnClusterClickListener<T>? = null

    var renderer: DefaultClusterRenderer<T> = DefaultClusterRenderer(context, map, this)

    fun addItems(newItems: Collection<T>) {
        items.addAll(newItems)
    }

    fun clearItems() = items.clear()

    // Each item not yet placed starts a cluster that takes every unplaced item within 100 px of
    // it on a 256 px world at the current zoom, as the library's distance-based algorithm does.
    fun cluster() {
        val span = 100.0 / 256.0 * 360.0 / 2.0.pow(map.cameraPosition.zoom.toDouble())
        val left = items.toMutableList()
        val clusters = LinkedHashSet<Cluster<T>>()
        while (left.isNotEmpty()) {
            val center = left.first().position
            val near = left.filter {
                abs(it.position.latitude - center.latitude) <= span / 2 &&
                    abs(it.position.longitude - center.longitude) <= span / 2
            }
            left.removeAll(near)
            clusters.add(StaticCluster(center, near))
        }
        renderer.onClustersChanged(clusters)
    }

    fun setOnClusterClickListener(listener: OnClusterClickListener<T>?) {
        clusterClickListener = listener
    }

    override fun onMarkerClick(marker: Marker): Boolean {
        val cluster = renderer.getCluster(marker) ?: return false
        return clusterClickListener?.onClusterClick(cluster) ?: false
    }

    fun interface OnClusterClickListener<T : ClusterItem> {
        fun onClusterClick(cluster: Cluster<T>): Boolean
    }

    private class StaticCluster<T : ClusterItem>(override val position: LatLng,
        override val items: Collection<T>) : Cluster<T> {
        override val size: Int get() = items.size
    }
}
