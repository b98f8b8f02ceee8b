// Stand-in for the app's servers, used by tests and the launcher only: not the real backend. A
// small server on the JDK's com.sun.net.httpserver that answers each endpoint the app calls from
// the data folder (stubs/backend/data, on the test class path as /backend/) and from what earlier
// requests stored in memory.
package framework.stubs

import java.util.function.Function

/**
 * The handle for tests and the launcher. One server runs per JVM: Robolectric loads this object
 * once per sandbox class loader, so the server sits in the system properties behind a JDK
 * interface and every copy of this object talks to the same one.
 */
object Backend {
    private const val KEY = "framework.stubs.backend"
    private val BASES = listOf("BASE_API", "BASE_DOWNLOAD", "BASE_API_V2", "BASE_API_V3",
            "BASE_CHAT", "BASE_CHAT_V2", "BASE_URI")

    @Suppress("UNCHECKED_CAST")
    private fun call(vararg args: String): Any? {
        val props = System.getProperties()
        val server = synchronized(props) { props.getOrPut(KEY) { BackendServer() } }
        return (server as Function<Array<String>, Any?>).apply(arrayOf(*args))
    }

    /** Starts the server on first call; gives its base URL, http://127.0.0.1:<port>/. */
    fun start(): String = call("start") as String

    fun stop() {
        call("stop")
        System.getProperties().remove(KEY)
    }

    /** Back to the data folder's state; stored requests, set errors and hello values are dropped. */
    fun reset() {
        call("reset")
    }

    /** Until reset(), requests whose path contains [path] are answered with status [code]. */
    fun fail(path: String, code: Int = 500) {
        call("fail", path, code.toString())
    }

    /** Until release() or reset(), requests whose path contains [path] are taken (and listed) but not answered. */
    fun hold(path: String) {
        call("hold", path)
    }

    fun release() {
        call("release")
    }

    /** Until reset(), client/hello answers with these versions (and this payload, if given). */
    fun hello(currentVersion: String, requiredVersion: String, payload: String? = null) {
        if (payload == null) call("hello", currentVersion, requiredVersion)
        else call("hello", currentVersion, requiredVersion, payload)
    }

    /** The requests received since the last reset, as "METHOD /path". */
    @Suppress("UNCHECKED_CAST")
    fun requests(): List<String> = call("requests") as List<String>

    /** The QR scan notes stored, as a JSON array. */
    fun notes(): String = call("notes") as String

    /** Points Constant's base URLs at the server (by reflection: the class path decides which exist). */
    fun pointApp(base: String = start()) {
        val constant = Class.forName("framework.base.constant.Constant", true, javaClass.classLoader)
        for (name in BASES) {
            val field = constant.declaredFields.firstOrNull { it.name == name } ?: continue
            field.isAccessible = true
            field.set(null, base)
        }
    }
}
