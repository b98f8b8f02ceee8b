// Stand-in for android-maps-utils (com.google.maps.android.clustering.view.DefaultClusterRenderer):
// keeps the clusters it was given and puts one marker on the map for each cluster of at least
// minClusterSize items (titled with its size instead of the library's drawn icon), and one for
// each item of a smaller cluster.
package com.google.maps.android.clustering.view

import android.content.Context
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterItem
import com.google.maps.android.clustering.ClusterManager

/**
 * Turns each cluster set from ClusterManager into markers and maps every marker back to its
 * cluster or item.
 */
open class DefaultClusterRenderer<T : ClusterItem>(context: Context?, private val map: GoogleMap,
    clusterManager: ClusterManager<T>) {

    var minClusterSize = 4
    var clusters: Set<Cluster<T>> = emptySet()
        private set
    private val clusterMarkers = mutableMapOf<Marker, Cluster<T>>()
    private val itemMarkers = mutableMapOf<Marker, T>()

    protected open fun shouldRenderAsCluster(cluster: Cluster<T>) = cluster.size >= minClusterSize

    protected open fun onBeforeClusterItemRendered(item: T, markerOptions: MarkerOptions) {
        markerOptions.title(item.title).snippet(item.snippet)
    }

    protected open fun onBeforeClusterRendered(cluster: Cluster<T>, markerOptions: MarkerOptions) {
        markerOptions.title(cluster.size.toString())
    }

    /**
     * Replaces all markers at once on the calling thread, unlike the library, which renders
     * asynchronously and animates changes.
     */
    open fun onClustersChanged(clusters: Set<Cluster<T>>) {
        (clusterMarkers.keys + itemMarkers.keys).forEach { it.remove() }
        clusterMarkers.clear()
        itemMarkers.clear()
        this.clusters = clusters
        for (cluster in clusters) {
            if (shouldRenderAsCluster(cluster)) {
                val options = MarkerOptions().position(cluster.position)
                onBeforeClusterRendered(cluster, options)
                clusterMarkers[map.addMarker(options)] = cluster
            } else {
                for (item in cluster.items) {
                    val options = MarkerOptions().position(item.position)
                    onBeforeClusterItemRendered(item, options)
                    itemMarkers[map.addMarker(options)] = item
                }
            }
        }
    }

    fun getCluster(marker: Marker): Cluster<T>? = clusterMarkers[marker]

    fun getClusterItem(marker: Marker): T? = itemMarkers[marker]
}
