/*
 * Parses an HTTP response body as RSS XML into an RssFeed for Retrofit. The factory returns a
 * converter only when the requested type is RssFeed; otherwise it returns null so Retrofit can try
 * other factories. The converter takes the first channel element, or the root when there is none,
 * and reads its title. It turns each direct item child into an RssItem, taking the date from
 * pubDate or else dc:date and the image from imageOf.
 */
package framework.base.rest.rssconverter

import okhttp3.ResponseBody
import org.w3c.dom.Element
import org.w3c.dom.Node
import retrofit2.Converter
import retrofit2.Retrofit
import java.lang.reflect.Type
import javax.xml.parsers.DocumentBuilderFactory

/**
 * Converts response bodies to RssFeed by parsing them as RSS 2.0 XML. It answers only for
 * RssFeed, so other types go on to the next converter.
 */
class RssConverterFactory private constructor() : Converter.Factory() {

    override fun responseBodyConverter(type: Type, annotations: Array<Annotation>, retrofit: Retrofit): Converter<ResponseBody, *>? =
            if (type == RssFeed::class.java) RssResponseBodyConverter() else null

    companion object {
        fun create(): RssConverterFactory = RssConverterFactory()
    }
}

class RssResponseBodyConverter : Converter<ResponseBody, RssFeed> {

    /**
     * use closes the body even when parsing throws; a parse error reaches the Retrofit call.
     */
    override fun convert(value: ResponseBody): RssFeed = value.use {
        val document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it.byteStream())
        val channel = document.documentElement.children("channel").firstOrNull() ?: document.documentElement
        val feed = RssFeed(channel.childText("title"))
        for (item in channel.children("item")) {
            val description = item.childText("description")
            feed.items.add(RssItem(item.childText("title"), item.childText("link"), description,
                    item.childText("pubDate").ifEmpty { item.childText("dc:date") }, imageOf(item, description)))
        }
        feed
    }

    private fun imageOf(item: Element, description: String): String {
        // getAttribute gives "" for a missing type, so an enclosure without an image type (say
        // "audio/mpeg") is skipped.
        val enclosure = item.children("enclosure").firstOrNull { it.getAttribute("type").startsWith("image") }
        val media = enclosure ?: item.children("media:content").firstOrNull() ?: item.children("media:thumbnail").firstOrNull()
        // Once an element is found, an empty url goes straight to the img match in the description
        // and not to the next element kind.
        return media?.getAttribute("url")?.ifEmpty { null }
                ?: IMG_SRC.find(description)?.groupValues?.get(1) ?: ""
    }

    /**
     * Only direct children match, by their literal node name, prefix included.
     */
    private fun Element.children(name: String): List<Element> =
            (0 until childNodes.length).map { childNodes.item(it) }
                    .filter { it.nodeType == Node.ELEMENT_NODE && it.nodeName == name }
                    .map { it as Element }

    /**
     * A missing child gives "", never null.
     */
    private fun Element.childText(name: String): String = children(name).firstOrNull()?.textContent?.trim() ?: ""

    companion object {
        private val IMG_SRC = Regex("<img[^>]+src=[\"']([^\"']+)[\"']", RegexOption.IGNORE_CASE)
    }
}
