package framework.base.rest.rssconverter

/**
 * An RSS 2.0 channel as RssConverterFactory reads it: the channel title and its items in
 * document order.
 */
data class RssFeed(
        var title: String = "",
        var items: MutableList<RssItem> = mutableListOf()
)

/**
 * One item; image is the address of its image enclosure, media:content or media:thumbnail, or
 * else of the first img tag in its description, "" when there is none.
 */
data class RssItem(
        var title: String = "",
        var link: String = "",
        var description: String = "",
        var date: String = "",
        var image: String = ""
)
