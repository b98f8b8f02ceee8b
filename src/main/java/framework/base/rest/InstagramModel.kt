package framework.base.rest

/**
 * A post of an Instagram profile feed as its web JSON nests it: each edge holds a node with the
 * image address and the caption edges.
 */
object InstagramModel {

    data class MediaEdge(val node: MediaNode = MediaNode())

    data class MediaNode(
            val display_url: String = "",
            val edge_media_to_caption: CaptionEdges = CaptionEdges()
    )

    data class CaptionEdges(val edges: List<CaptionEdge> = listOf())

    data class CaptionEdge(val node: CaptionNode = CaptionNode())

    data class CaptionNode(val text: String = "")
}
