/*
 * Exercises the REST layer against a local MockWebServer. Each network test points a global
 * Constant base URL at the server, builds a service through an ApiService factory, blocks on the
 * first emission and then checks both the recorded request and the decoded result.
 * Constant.BASE_API and BASE_DOWNLOAD are global state shared by every test, so their values are
 * captured when the instance is built and restored in tearDown. The last test decodes JSON
 * directly with Moshi. It compares a plain Moshi against one that carries the factories'
 * null-to-empty-string adapter.
 */
package framework.base.rest

import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import framework.base.constant.Constant
import framework.base.util.Authorization
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger

/** The REST layer: the factories' calls on the wire, their converters and the two Moshi adapters. */
@RunWith(RobolectricTestRunner::class)
class CoreRestTest {

    /**
     * JUnit builds a fresh instance for each test method, so each test gets its own server, and
     * tearDown shuts it down.
     */
    private val server = MockWebServer()
    /**
     * Captured before any test rewrites the global, so tearDown can restore the real base URLs and
     * later tests are not left pointing at a closed server.
     */
    private val baseApi = Constant.BASE_API
    private val baseDownload = Constant.BASE_DOWNLOAD

    @After
    fun tearDown() {
        Constant.BASE_API = baseApi
        Constant.BASE_DOWNLOAD = baseDownload
        server.shutdown()
    }

    @Test
    fun helloGoesOutWithItsKeyAndBodyAndNullsReadAsEmpty() {
        val context = RuntimeEnvironment.getApplication()
        server.enqueue(MockResponse().setBody("""{"payload":null,"currentAppVersion":2,"hashtags":"#a","more":{"x":[1]}}"""))
        Constant.BASE_API = server.url("/v2/").toString()
        // The key is computed up front to know the expected header. The call below passes
        // Authorization(context).key, and the header assertion shows that key returns what
        // generate produced for these two ids.
        val key = Authorization(context).generate("A1", "D1")
        val logged = mutableListOf<String>()
        // The handler collects every message OkHttp writes under this logger name, so the
        // assertions can inspect exactly what was logged.
        val logger = Logger.getLogger(OkHttpClient::class.java.name)
        val handler = object : Handler() {
            override fun publish(record: LogRecord) { logged.add(record.message) }
            override fun flush() {}
            override fun close() {}
        }
        logger.addHandler(handler)

        // The handler is removed in finally, so a failing call does not leave it attached to the
        // process-wide logger for later tests.
        val hello = try {
            ApiService.createApiService().hello(Authorization(context).key, """{"rnd":""}""").blockingFirst()
        } finally {
            logger.removeHandler(handler)
        }

        // The request is taken only after the blocking call has returned, so it has surely been
        // recorded by the server.
        val request = server.takeRequest()
        assertEquals("PUT /v2/client/hello/ HTTP/1.1", request.requestLine)
        assertEquals(key, request.getHeader("Authorization"))
        // Only the prefix is compared, since the media type may be followed by a charset
        // parameter.
        assertTrue(request.getHeader("Content-Type")!!.startsWith("application/json"))
        assertEquals("""{"rnd":""}""", request.body.readUtf8())
        // NULL_TO_EMPTY_STRING_ADAPTER: null reads as "", a number as its text.
        assertEquals(Model.HelloApp("", "2", "", "#a"), hello)
        // The log has the request line, but neither the key nor the bodies.
        assertTrue(logged.any { it.startsWith("--> PUT") })
        // The request body contains "rnd" and the response contains "hashtags", so any body
        // logging would break this check, and header logging would break the key check.
        assertTrue(logged.none { it.contains(key) || it.contains("rnd") || it.contains("hashtags") })
    }

    @Test
    fun zipHeadRequestGivesTheStatus() {
        server.enqueue(MockResponse().setResponseCode(404))
        Constant.BASE_DOWNLOAD = server.url("/d/").toString()

        // The result exposes code(), so a 404 arrives as a value from blockingFirst rather than as
        // an error.
        val head = ApiService.createDownloadService().remoteContentZipHead("demo", "content", "tabs.zip").blockingFirst()

        assertEquals("HEAD /d/demo/content/tabs.zip HTTP/1.1", server.takeRequest().requestLine)
        assertEquals(404, head.code())
    }

    @Test
    fun rssProxyFeedIsReadIntoItems() {
        server.enqueue(MockResponse().setBody("""<?xml version="1.0"?>
            <rss version="2.0" xmlns:dc="http://purl.org/dc/elements/1.1/"><channel><title>Neues</title>
            <item><title>Eins</title><link>https://x.example/1</link><pubDate>Mon, 01 Jan 2024 10:00:00 GMT</pubDate>
              <description>Text</description><enclosure url="https://x.example/1.jpg" type="image/jpeg"/></item>
            <item><title>Zwei</title><dc:date>2024-01-02</dc:date>
              <description><![CDATA[<p><img src="https://x.example/2.png"> Mehr</p>]]></description></item>
            </channel></rss>"""))
        Constant.BASE_API = server.url("/v2/").toString()

        val feed = ApiService.createRss(Constant.BASE_API).rssProxy("demo", "https://feed.example/rss").blockingFirst()

        // The feed URL travels as the fetchUrl query parameter, percent-encoded so its colon and
        // slashes do not alter the path.
        assertEquals("/v2/proxy/rss/demo?fetchUrl=https%3A%2F%2Ffeed.example%2Frss", server.takeRequest().path)
        assertEquals("Neues", feed.title)
        // Destructuring takes the first two items and would throw on a feed with fewer.
        val (one, two) = feed.items
        assertEquals(listOf("Eins", "https://x.example/1", "Text", "Mon, 01 Jan 2024 10:00:00 GMT", "https://x.example/1.jpg"),
                listOf(one.title, one.link, one.description, one.date, one.image))
        // The second item has no link and reads as an empty string. Its date comes from dc:date
        // because there is no pubDate, and its image from the img src inside the CDATA description
        // because there is no enclosure.
        assertEquals(listOf("Zwei", "", "2024-01-02", "https://x.example/2.png"), listOf(two.title, two.link, two.date, two.image))
    }

    @Test
    fun generatedAdaptersTakeDefaultsSkipUnknownsAndRejectNulls() {
        val moshi = Moshi.Builder().build()
        // This plain Moshi lacks the factories' adapter, so the generated adapters' own rules
        // apply. Missing fields take their defaults, unknown keys such as the nested "more" are
        // skipped, and an explicit null is accepted only by nullable properties.
        val items = moshi.adapter<Model.RemoteContent>(Model.RemoteContent::class.java)
                .fromJson("""{"items":[{"label":"A","more":{"x":[1,{"y":null}]},"contentItems":null,"tableCellSeparatorStyle":null,"data":[{"label":"r"}]}]}""")!!.items
        val item = items.single()
        assertEquals("A", item.label)
        assertEquals("", item.content)
        assertNull(item.contentItems)
        assertNull(item.tableCellSeparatorStyle)
        assertEquals("r", item.data.single().label)
        // A null for theme is rejected, and the error message ends with the JSON path of that
        // value.
        expectNullError("\$.items[0].theme") { moshi.adapter(Model.RemoteContent::class.java).fromJson("""{"items":[{"theme":null}]}""") }

        // Types.newParameterizedType builds the List<Anmeldung> type, which a class literal cannot
        // express.
        val list = moshi.adapter<List<Model.Anmeldung>>(Types.newParameterizedType(List::class.java, Model.Anmeldung::class.java))
        assertEquals(listOf(Model.Anmeldung(id = "7", vorname = "Anna")), list.fromJson("""[{"id":"7","vorname":"Anna","extra":[1]}]"""))
        // The path $[1].email shows that the first element decodes with defaults and that the
        // failure comes from the null in the second.
        expectNullError("\$[1].email") { list.fromJson("""[{"id":"7"},{"email":null}]""") }
        // The factories' Moshi reads such a null as "".
        val factoryMoshi = Moshi.Builder().add(ApiService.NULL_TO_EMPTY_STRING_ADAPTER).build()
        // With the adapter, email's null becomes "", which equals its default, so the result
        // equals a default-built Anmeldung.
        assertEquals(Model.Anmeldung(), factoryMoshi.adapter(Model.Anmeldung::class.java).fromJson("""{"email":null}"""))
    }

    /**
     * Passes only if block throws a JsonDataException whose message ends with the given path.
     * Returning normally fails the test, and any other exception propagates.
     */
    private fun expectNullError(path: String, block: () -> Unit) {
        try {
            block()
            fail("no error for a null at $path")
        } catch (e: JsonDataException) {
            assertTrue(e.message, e.message!!.endsWith("was null at $path"))
        }
    }
}
