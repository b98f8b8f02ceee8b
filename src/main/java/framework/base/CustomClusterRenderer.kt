package framework.base

import android.content.Context

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.clustering.view.DefaultClusterRenderer

import framework.base.rest.Model

/**
 * Renders the users' locations: a single user by name with the snippet, a group by its size and
 * the names in it, e.g. "2: Anna, Ben".
 */
class CustomClusterRenderer(context: Context, map: GoogleMap, clusterManager: ClusterManager<Model.Car>) :
    DefaultClusterRenderer<Model.Car>(context, map, clusterManager) {

    override fun onBeforeClusterItemRendered(item: Model.Car, markerOptions: MarkerOptions) {
        markerOptions.title(item.title).snippet(item.snippet)
    }

    override fun onBeforeClusterRendered(cluster: Cluster<Model.Car>, markerOptions: MarkerOptions) {
        markerOptions.title("${cluster.size}: " + cluster.items.joinToString(", ") { it.title.orEmpty() })
    }

} // end class
