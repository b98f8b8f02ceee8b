// Stand-in for the app's servers, used by tests and the launcher only: not the real backend. It
// listens on an ephemeral loopback port (the base URL the app is pointed at) and, where it may, on
// the fixed ports of the hosts the code names (80, and 443 and 9080 with TLS); target/hosts maps
// those names to 127.0.0.1. Every listener answers every path the same way.
package framework.stubs

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsExchange
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.security.KeyStore
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.Executors
import java.util.function.Function
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * Answers HTTP requests from in-memory JSON loaded from /backend/ on the class path, and takes
 * Backend's commands through apply. apply holds the same lock as answer, so no command runs while
 * a request is being answered. handle rebuilds the path, dropping a known base prefix, and parses
 * the query and body into a Call. It then gets a Reply from answer and waits while any held
 * fragment matches before sending it. answer logs the request and returns any set error status
 * first. Otherwise it routes to handlers that read and change the shared state, falling back to
 * the data files. JSON and text replies have {base} replaced by the request's scheme and Host.
 */
internal class BackendServer : Function<Array<String>, Any?>, HttpHandler {

    private class Reply(val code: Int, val bytes: ByteArray, val type: String)

    /** One request: its path (base prefixes dropped), query, body, and the base it came in on. */
    private class Call(val method: String, val p: List<String>, val query: Map<String, String>,
                       val auth: String, val raw: ByteArray, val self: String) {
        val body: JsonObject by lazy {
            runCatching { JsonParser.parseString(String(raw)).asJsonObject }.getOrElse { JsonObject() }
        }
        fun str(key: String) = body[key]?.takeIf { it.isJsonPrimitive }?.asString ?: ""
    }

    private val listeners = ArrayList<HttpServer>()
    private val pool = Executors.newCachedThreadPool { r -> Thread(r, "backend").apply { isDaemon = true } }
    private var base = ""

    // The state: seeded from the data folder by load(), changed by requests.
    private val files = HashMap<String, File>()
    private lateinit var hello: JsonObject
    private lateinit var users: JsonArray
    private lateinit var streams: JsonArray
    private lateinit var notifications: JsonArray
    private lateinit var chats: JsonArray
    private lateinit var votings: JsonArray
    private lateinit var tags: JsonArray
    private lateinit var teams: JsonObject
    private lateinit var tickets: JsonArray
    private lateinit var vimeo: JsonObject
    private val devices = HashMap<String, JsonObject>()
    private val blobs = HashMap<String, ByteArray>()
    private val signUps = JsonArray()
    private val notes = JsonArray()
    private val votes = HashMap<String, Int>()
    private val errors = HashMap<String, Int>()
    private val held = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()
    private val log = ArrayList<String>()

    @Synchronized
    override fun apply(args: Array<String>): Any? = when (args[0]) {
        "start" -> {
            if (listeners.isEmpty()) start()
            base
        }
        "stop" -> listeners.forEach { it.stop(0) }.also { listeners.clear() }
        "reset" -> load()
        "fail" -> errors.put(args[1], args[2].toInt())
        "hold" -> held.add(args[1])
        "release" -> held.clear()
        "hello" -> {
            hello.addProperty("currentAppVersion", args[1])
            hello.addProperty("requiredAppVersion", args[2])
            if (args.size > 3) hello.addProperty("payload", args[3]) else Unit
        }
        "requests" -> ArrayList(log)
        "notes" -> notes.toString()
        else -> throw IllegalArgumentException(args[0])
    }

    private fun start() {
        load()
        val loopback = InetAddress.getLoopbackAddress()
        listen(HttpServer.create(InetSocketAddress(loopback, 0), 0))
        base = "http://127.0.0.1:${listeners[0].address.port}/"
        val tls = runCatching { tls() }.getOrNull()
        for (port in listOf(80, 443, 9080)) {
            // A port that another test JVM holds, or that this user may not bind, is skipped.
            try {
                val address = InetSocketAddress(loopback, port)
                if (port == 80) listen(HttpServer.create(address, 0))
                else if (tls != null) listen(HttpsServer.create(address, 0).apply { httpsConfigurator = HttpsConfigurator(tls) })
            } catch (e: IOException) {
            }
        }
    }

    private fun listen(server: HttpServer) {
        server.createContext("/", this)
        server.executor = pool
        server.start()
        listeners.add(server)
    }

    /** The key pair that the build made (build/android.sh); the run trusts it as its trust store. */
    private fun tls(): SSLContext {
        val password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray()
        val store = KeyStore.getInstance(File(System.getProperty("javax.net.ssl.trustStore")), password)
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(store, password)
        return SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
    }

    private fun data(name: String): JsonElement =
            JsonParser.parseString(javaClass.getResource("/backend/$name")!!.readText())

    private fun load() {
        val root = File(javaClass.getResource("/backend/files")!!.toURI())
        files.clear()
        root.walk().filter { it.isFile }.forEach { files[it.relativeTo(root).invariantSeparatorsPath.lowercase()] = it }
        hello = data("hello.json").asJsonObject
        users = data("users.json").asJsonArray
        streams = data("streams.json").asJsonArray
        notifications = data("notifications.json").asJsonArray
        chats = data("chats.json").asJsonArray
        votings = data("votings.json").asJsonArray
        tags = data("tags.json").asJsonArray
        teams = data("teams.json").asJsonObject
        tickets = data("tickets.json").asJsonArray
        vimeo = data("vimeo.json").asJsonObject
        listOf(devices, blobs, votes, errors).forEach { it.clear() }
        held.clear()
        listOf(signUps, notes).forEach { while (it.size() > 0) it.remove(0) }
        log.clear()
    }

    override fun handle(ex: HttpExchange) {
        try {
            val self = (if (ex is HttpsExchange) "https://" else "http://") +
                    (ex.requestHeaders.getFirst("Host") ?: "127.0.0.1") + "/"
            // A path that starts with "//" reaches here as an authority: it is put back in front.
            val uri = ex.requestURI
            var p = ((uri.rawAuthority ?: "") + "/" + uri.rawPath).split('/').filter { it.isNotEmpty() }.map { decode(it) }
            PREFIXES.firstOrNull { p.size > it.size && p.subList(0, it.size) == it }?.let { p = p.drop(it.size) }
            val query = (uri.rawQuery ?: "").split('&').filter { it.isNotEmpty() }
                    .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=', "")) }
            val call = Call(ex.requestMethod, p, query, ex.requestHeaders.getFirst("Authorization") ?: "",
                    ex.requestBody.readBytes(), self)
            val reply = synchronized(this) { answer(call) }
            while (held.any { "/${p.joinToString("/")}".contains(it) }) Thread.sleep(10)
            ex.responseHeaders.add("Content-Type", reply.type)
            val length = if (reply.bytes.isEmpty() || call.method == "HEAD") -1L else reply.bytes.size.toLong()
            ex.sendResponseHeaders(reply.code, length)
            if (length > 0) ex.responseBody.write(reply.bytes)
        } catch (e: Exception) {
            e.printStackTrace()
            runCatching { ex.sendResponseHeaders(500, -1) }
        } finally {
            ex.close()
        }
    }

    private fun answer(c: Call): Reply {
        val p = c.p
        val path = p.joinToString("/")
        log.add("${c.method} /$path")
        errors.entries.firstOrNull { "/$path".contains(it.key) }?.let { return status(it.value) }
        val last = p.lastOrNull() ?: ""
        return when {
            path == "client/register" -> register(c)
            AUTHORIZED.any { path.startsWith(it) } && c.auth.isEmpty() -> status(401)
            path == "client/hello" -> json(c, JsonObject().apply {
                listOf("currentAppVersion", "requiredAppVersion", "hashtags").forEach { add(it, hello[it]) }
                addProperty("payload", hello["payload"].asString.replace("{realm}", c.str("realm")))
            })
            path == "client/token" || path == "client/groups" -> {
                devices.getOrPut(c.auth) { JsonObject() }.add(last, c.body)
                json(c, JsonObject())
            }
            path == "client/alldata" -> json(c, JsonObject().apply {
                add("allAvailableStreams", JsonArray().apply {
                    inRealm(streams, c.str("realm")).forEach { add(stream(it, false)) }
                })
            })
            path == "client/notifications" -> json(c, JsonArray().apply {
                val language = c.query["locale"].orEmpty().substringBefore('-')
                inRealm(notifications, c.query["realm"].orEmpty())
                        .filter { it["locale"]?.asString?.startsWith(language, true) ?: true }.forEach { add(it) }
            })
            path == "moments/prepare" -> {
                val id = UUID.randomUUID().toString()
                blobs["moments/upload/$id.jpg"] = ByteArray(0)
                blobs["moments/upload/${id}_thumb.jpg"] = ByteArray(0)
                json(c, JsonObject().apply {
                    addProperty("picture", "${c.self}moments/upload/$id.jpg")
                    addProperty("thumbnail", "${c.self}moments/upload/${id}_thumb.jpg")
                })
            }
            p.size == 3 && path.startsWith("moments/upload/") -> when {
                !blobs.containsKey(path) -> status(404)
                c.method == "PUT" -> blobs.put(path, c.raw).let { status(201) }
                else -> Reply(200, blobs[path]!!, "image/jpeg")
            }
            path == "moments/commit" -> commit(c)
            p.size == 2 && p[0] == "streams" ->
                streams.objects().firstOrNull { it["streamId"].asString == p[1] }?.let { json(c, stream(it, true)) } ?: status(404)
            last == "login" || last == "api-logincheck.php" -> login(c)
            p.size >= 2 && p[1] == "user" -> user(c)
            p.size >= 3 && p[1] == "chat" -> chat(c)
            p.size == 2 && p[1] == "votings" -> json(c, JsonArray().apply { inRealm(votings, p[0]).forEach { add(it) } })
            p.size == 3 && p[1] == "votings" -> {
                json(c, JsonObject().apply { addProperty("votes", votes.merge("${p[0]}/${p[2]}/${c.body}", 1) { a, b -> a + b }) })
            }
            // A reported scan (sendQRCode) is only logged; a note is kept.
            p.getOrNull(1) == "content" && last == "qrscans-tracking.php" -> json(c, JsonObject())
            last == "qrscans-tracking.php" -> note(c)
            p.size == 1 && p[0].startsWith("lndw") -> signUp(c)
            p.size == 4 && p[0] == "mvpvote" && c.method == "PUT" -> mvpVote(c)
            last == "api-teamdetails.php" -> teams[c.query["teamid"]]?.let { json(c, it) } ?: status(404)
            p.size == 1 && teams.has(p[0]) -> json(c, teams[p[0]])
            last == "api-ticketcheck.php" -> status(if (tickets.objects().any {
                it["user"].asString.equals(c.query["u"], true) && it["movie"].asString == c.query["v"] }) 200 else 403)
            p.size == 2 && p[0] == "videos" -> when {
                c.auth != "Bearer " + vimeo["token"].asString -> status(401)
                else -> vimeo["videos"].asJsonObject[p[1]]?.let { json(c, it) } ?: status(404)
            }
            path.startsWith("proxy/rss/") -> file(c, URI(c.query["fetchUrl"].orEmpty()).path.trim('/'))
            else -> file(c, path)
        }
    }

    private fun register(c: Call): Reply {
        val app = JsonObject().apply {
            addProperty("appId", UUID.randomUUID().toString())
            addProperty("deviceId", UUID.randomUUID().toString())
        }
        devices[app["appId"].asString] = c.body
        return json(c, app)
    }

    /** A stream as the list shows it (counts, first picture) or with its pictures. */
    private fun stream(s: JsonObject, media: Boolean) = s.deepCopy().apply {
        val pictures = s["media"].asJsonArray
        remove("realm")
        if (!media) remove("media")
        addProperty("imagesTotal", pictures.size().toString())
        addProperty("thumbnail", if (pictures.size() > 0) pictures[0].asJsonObject["URL"].asString else "")
    }

    private fun commit(c: Call): Reply {
        val stream = streams.objects().firstOrNull { it["streamId"].asString == c.str("streamid") }
                ?: return status(404)
        val picture = c.str("picture")
        val uploaded = listOf(picture, c.str("thumbnail")).all { (blobs[URI(it).path.trim('/')]?.size ?: 0) > 0 }
        if (!uploaded) return status(400)
        stream["media"].asJsonArray.add(JsonObject().apply {
            addProperty("URL", picture)
            addProperty("rating", c.str("rating"))
            addProperty("createdUtc", now())
            addProperty("userComment", c.str("UserComment"))
        })
        return json(c, JsonObject())
    }

    private fun login(c: Call): Reply {
        val realm = if (c.p.size >= 2) c.p[c.p.size - 2] else c.str("Realm").ifEmpty { c.str("realm") }
        val user = users.objects().firstOrNull {
            (realm.isEmpty() || it["realm"].asString.equals(realm, true)) &&
                    (it["loginName"].asString.equals(c.str("LoginName"), true) || it["email"].asString.equals(c.str("LoginName"), true)) &&
                    it["password"].asString == c.str("Password")
        } ?: return status(401)
        return json(c, public(user))
    }

    private fun public(user: JsonObject) = user.deepCopy().apply { listOf("password", "loginName", "realm").forEach { remove(it) } }

    private fun user(c: Call): Reply {
        val p = c.p
        if (p.size == 2) return json(c, JsonArray().apply { inRealm(users, p[0]).forEach { add(public(it)) } })
        val user = inRealm(users, p[0]).firstOrNull { it["userId"].asString.equals(p[2], true) } ?: return status(404)
        val part = p.getOrNull(3) ?: ""
        when {
            part == "location" -> listOf("lat", "lon").forEach { user.addProperty(it, c.str(it).toDoubleOrNull() ?: return status(400)) }
            part == "avatar" && c.method == "GET" -> return blobs[c.p.joinToString("/").lowercase()]?.let { Reply(200, it, "image/jpeg") } ?: status(404)
            part == "avatar" -> {
                blobs[c.p.joinToString("/").lowercase()] = c.raw
                val url = c.self + c.p.joinToString("/")
                user.addProperty("avatarUrl", url)
                return Reply(200, url.toByteArray(), "text/plain")
            }
            part == "tags" && p.getOrNull(4) == "suggestions" -> return json(c, JsonArray().apply { inRealm(tags, p[0]).forEach { add(it) } })
            part == "tags" && p.getOrNull(4) == "matching" -> return json(c, JsonArray().apply {
                val seeking = tagSet(user, "tagsSeekingFor")
                inRealm(users, p[0]).filter { it !== user && tagSet(it, "tagsOffering").any { t -> t in seeking } }.forEach { add(public(it)) }
            })
            part == "tags" && p.size == 5 -> {
                val field = if (p[4].contains("offer", true)) "tagsOffering" else "tagsSeekingFor"
                val tag = c.body.entrySet().firstOrNull()?.value?.asString ?: return status(400)
                val set = tagSet(user, field).apply { if (c.method == "DELETE") remove(tag) else add(tag) }
                user.addProperty(field, set.joinToString(","))
            }
            part == "contactable" -> user.addProperty("contactAllowed", c.str(part).toIntOrNull() ?: return status(400))
            part == "property1" || part == "property2" -> user.addProperty(part, c.str(part))
            else -> return status(404)
        }
        return json(c, public(user))
    }

    private fun tagSet(user: JsonObject, field: String) =
            user[field].asString.split(',').filter { it.isNotBlank() }.toCollection(LinkedHashSet())

    private fun chat(c: Call): Reply {
        val p = c.p
        if (p.size == 5 && p[3] == "list") {
            val me = p[2].uppercase()
            return json(c, JsonArray().apply {
                inRealm(chats, p[0]).filter { me in it["channelId"].asString.uppercase().split('/') }.forEach { chat ->
                    add(JsonObject().apply {
                        addProperty("channelId", chat["channelId"].asString)
                        addProperty("userId", chat["channelId"].asString.uppercase().split('/').first { it != me })
                        add("lastMessage", chat["messages"].asJsonArray.lastOrNull()?.asJsonObject?.get("message"))
                    })
                }
            })
        }
        val ids = p.drop(2).joinToString("/").split('/')
        if (ids.size != 2) return status(404)
        val channel = ids.map { it.uppercase() }.sorted().joinToString("/")
        var chat = inRealm(chats, p[0]).firstOrNull { it["channelId"].asString.uppercase().split('/').sorted().joinToString("/") == channel }
        if (c.method == "GET") return json(c, chat?.get("messages") ?: JsonArray())
        if (inRealm(users, p[0]).none { it["userId"].asString.equals(ids[1], true) }) return status(404)
        if (chat == null) {
            chat = JsonObject().apply {
                addProperty("realm", p[0])
                addProperty("channelId", ids.joinToString("/"))
                add("messages", JsonArray())
            }
            chats.add(chat)
        }
        val message = JsonObject().apply {
            addProperty("senderId", ids[0])
            addProperty("message", c.str("message"))
            addProperty("created", now())
        }
        chat["messages"].asJsonArray.add(message)
        return json(c, message)
    }

    /** A QR scan note: a known id replaces its note, a new one is kept under its id (or gets one). */
    private fun note(c: Call): Reply {
        val note = c.body.deepCopy()
        note.addProperty("realm", c.p[0])
        val index = notes.objects().indexOfFirst { c.str("id").isNotEmpty() && it["id"].asString == c.str("id") }
        if (index >= 0) notes.set(index, note) else {
            if (c.str("id").isEmpty()) note.addProperty("id", UUID.randomUUID().toString())
            notes.add(note)
        }
        return json(c, JsonObject().apply { add("id", note["id"]) })
    }

    /** Event sign-ups (lndw*), kept per e-mail and event. */
    private fun signUp(c: Call): Reply {
        val found = signUps.objects().firstOrNull {
            it["email"].asString.equals(c.str("email"), true) && it["event"].asString == c.str("event")
        }
        val fields = listOf("vorname", "nachname", "firma", "anzPersonen")
        return when (c.p[0]) {
            "lndwGET" -> json(c, JsonArray().apply { found?.let { add(it) } })
            "lndwPost" -> if (found != null || c.str("email").isEmpty()) status(409) else {
                signUps.add(JsonObject().apply {
                    addProperty("id", UUID.randomUUID().toString())
                    (fields + listOf("email", "event")).forEach { addProperty(it, c.str(it)) }
                    addProperty("created", now())
                })
                json(c, JsonObject())
            }
            "lndwUpdate" -> found?.let { s -> fields.forEach { s.addProperty(it, c.str(it)) }; json(c, JsonObject()) } ?: status(404)
            "lndwDelete" -> found?.let { signUps.remove(it); json(c, JsonObject()) } ?: status(404)
            else -> status(404)
        }
    }

    /** A vote counts when the player is a choice of that gender in the realm's mvp.txt. */
    private fun mvpVote(c: Call): Reply {
        val (_, realm, gender, id) = c.p
        val mvp = files["$realm/mvp.txt".lowercase()]?.let { JsonParser.parseString(it.readText()).asJsonObject } ?: return status(404)
        val choices = mvp[gender]?.asJsonObject?.get("choices")?.asJsonArray ?: return status(404)
        if (choices.none { it.asJsonObject["id"].asString == id }) return status(404)
        return json(c, JsonObject().apply { addProperty("votes", votes.merge("$realm/$gender/$id", 1) { a, b -> a + b }) })
    }

    private fun file(c: Call, path: String): Reply {
        val file = files[path.lowercase()] ?: return status(404)
        val type = TYPES[file.extension.lowercase()] ?: "application/octet-stream"
        val bytes = file.readBytes()
        return if (type.startsWith("image") || type.endsWith("pdf")) Reply(200, bytes, type)
        else Reply(200, String(bytes).replace("{base}", c.self).toByteArray(), "$type; charset=utf-8")
    }

    private fun json(c: Call, body: JsonElement) =
            Reply(200, body.toString().replace("{base}", c.self).toByteArray(), "application/json; charset=utf-8")

    private fun status(code: Int) = Reply(code, "{}".toByteArray(), "application/json")

    private fun JsonArray.objects() = map { it.asJsonObject }

    private fun inRealm(array: JsonArray, realm: String) = array.objects().filter { it["realm"].asString.equals(realm, true) }

    private fun now() = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()

    private fun decode(s: String): String = URLDecoder.decode(s.replace("+", "%2B"), "UTF-8")

    companion object {
        /** Path prefixes of the base URLs that the code names (Constant's defaults, ConstantVbl.URL). */
        private val PREFIXES = listOf(listOf("YOUR_API_KEY", "get"), listOf("v1.0", "app"), listOf("v1.0"), listOf("v2"), listOf("api"))
        private val AUTHORIZED = listOf("client/", "moments/prepare", "moments/commit", "streams/", "lndw")
        private val TYPES = mapOf("json" to "application/json", "txt" to "text/plain", "xml" to "application/rss+xml",
                "html" to "text/html", "pdf" to "application/pdf", "png" to "image/png", "jpg" to "image/jpeg")
    }
}
