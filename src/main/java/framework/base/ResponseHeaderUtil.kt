package framework.base

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Reads the response headers of a URL with a HEAD request, so the body is not downloaded. Must run
 * off the main thread.
 */
class ResponseHeaderUtil {

    /**
     * Header names map to their values, several values joined by ", ". Redirects are followed, so
     * the headers are those of the final response. An unreachable URL gives an empty map.
     */
    fun getHeaders(url: String): Map<String, String> {
        return try {
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = "HEAD"
                connection.headerFields
                    .filterKeys { it != null }
                    .mapValues { it.value.joinToString(", ") }
            } finally {
                connection.disconnect()
            }
        } catch (e: IOException) {
            emptyMap()
        }
    }
}
