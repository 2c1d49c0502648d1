// Stand-in for the web hosts the app calls (news.example, assets.example, api.app.example,
// api.cometin.example, api.verifier.example, api.openweathermap.org, openweathermap.org), which
// can't be reached here. One HTTPS server on this machine answers for all of them: the JVM's hosts
// file (made from stubs/server/hosts) maps their names to a loopback address, and the JVM trusts
// its test certificate through stubs/server/truststore.jks.
package host.stjin.stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

object StandInServer {
    /**
     * Cloud sessions: device UUID -> encryption key, made by linking a device. Robolectric may load
     * this class in more than one sandbox of one JVM, so the state lives in the JVM's properties.
     */
    @Suppress("UNCHECKED_CAST")
    val sessions: MutableMap<String, String>
        get() = System.getProperties().computeIfAbsent("standin.sessions") { ConcurrentHashMap<String, String>() } as MutableMap<String, String>

    /**
     * Cloud sync data of api.cometin.example, per linked device (UUID): what it sent ("notifications",
     * "shares") and its notes, each a map of fields. Kept in the JVM's properties like [sessions];
     * only JDK types, so every sandbox's copy of this class reads the same lists.
     */
    @Suppress("UNCHECKED_CAST")
    private fun store(kind: String, uuid: String): MutableList<MutableMap<String, String>> {
        val all = System.getProperties().computeIfAbsent("standin.$kind") { ConcurrentHashMap<String, Any>() } as MutableMap<String, Any>
        return all.computeIfAbsent(uuid) { java.util.Collections.synchronizedList(ArrayList<MutableMap<String, String>>()) } as MutableList<MutableMap<String, String>>
    }

    /** The notifications a device sent (notification_title, notification_content, notification_app). */
    fun notifications(uuid: String): List<Map<String, String>> = synchronized(store("notifications", uuid)) { store("notifications", uuid).map { HashMap(it) } }

    /** What a device shared with its desktop (share_content, share_type). */
    fun shares(uuid: String): List<Map<String, String>> = synchronized(store("shares", uuid)) { store("shares", uuid).map { HashMap(it) } }

    /** A device's notes (note_id, note_title, note_content, note_color, edited in ms). */
    fun notes(uuid: String): List<Map<String, String>> = synchronized(store("notes", uuid)) { store("notes", uuid).map { HashMap(it) } }

    private val dir = File(System.getProperty("standin.dir", "stubs/server"))

    /**
     * Starts the server once for this JVM on port 443 (the port of the app's https URLs), at the
     * loopback address that the hosts file gives the host names.
     */
    fun start(port: Int = 443) = synchronized(System.getProperties()) {
        if (System.getProperties().containsKey("standin.started")) return
        val keyStore = KeyStore.getInstance("PKCS12")
        FileInputStream(File(dir, "server.jks")).use { keyStore.load(it, "changeit".toCharArray()) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(keyStore, "changeit".toCharArray())
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(keys.keyManagers, null, null)
        HttpsServer.create(InetSocketAddress(InetAddress.getByName("news.example"), port), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/") { exchange -> exchange.use { handle(it) } }
            start()
        }
        System.getProperties()["standin.started"] = "true"
    }

    /** Links a device as the desktop side does: returns the Base64 payload its QR code carries. */
    fun createSession(hostName: String, uuid: String, key: String): String {
        sessions[uuid] = key
        return Base64.getEncoder().encodeToString("$hostName\\$uuid\\$key".toByteArray())
    }

    private fun handle(exchange: HttpExchange) {
        val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
        val path = exchange.requestURI.path
        when {
            host == "news.example" && path == "/category/app-news/feed/" ->
                send(exchange, 200, File(dir, "data/feed.xml").readBytes(), "application/rss+xml")
            host == "assets.example" && path.startsWith("/external_assets/background/") -> {
                val file = File(dir, "data/wallpapers/" + path.substringAfterLast('/'))
                if (file.isFile) send(exchange, 200, file.readBytes(), "image/png") else send(exchange, 404, "not found")
            }
            host == "api.app.example" && path == "/v1/app/checkifsessionexists.php" -> {
                val uuid = exchange.requestHeaders.getFirst("COMETIN_UUID").orEmpty()
                send(exchange, 200, if (sessions.containsKey(uuid)) "1" else "0")
            }
            host == "api.cometin.example" && path.startsWith("/v1/app/") -> sync(exchange, path.removePrefix("/v1/app/"))
            // The purchase verifier: a licence server, so it refuses every purchase.
            host == "api.verifier.example" && path == "/billing/verifypurchase.php" -> send(exchange, 200, "unverified")
            host == "api.openweathermap.org" && path == "/data/2.5/weather" -> currentWeather(exchange)
            host == "openweathermap.org" && path.startsWith("/img/wn/") -> {
                val file = File(dir, "data/weather/icons/" + path.substringAfterLast('/'))
                if (file.isFile) send(exchange, 200, file.readBytes(), "image/png") else send(exchange, 404, "not found")
            }
            else -> send(exchange, 404, "not found")
        }
    }

    /**
     * The sync API. A device is known when it was linked (a session) and sends that session's key;
     * any other request gets the failure reply "0", as does an edit or delete of a note it doesn't
     * hold. Replies: "1" for done, the new note's id for addnote, the notes as {"aaData":[...]} for
     * getnotes, their times in the zone of the device's GMT_OFFSET header.
     */
    private fun sync(exchange: HttpExchange, endpoint: String) {
        val uuid = exchange.requestHeaders.getFirst("COMETIN_UUID").orEmpty()
        val key = exchange.requestHeaders.getFirst("ENC_KEY")
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val post = exchange.requestMethod == "POST"
        if (uuid.isEmpty() || sessions[uuid] == null || sessions[uuid] != key) return sendText(exchange, "0")
        val json = if (post) try { JSONObject(body) } catch (e: Exception) { return sendText(exchange, "0") } else JSONObject()
        fun fields(vararg names: String): MutableMap<String, String>? =
            names.associateWithTo(LinkedHashMap()) { json.optString(it, null) ?: return null }
        val notes = store("notes", uuid)
        val reply: String = synchronized(notes) {
            when {
                endpoint == "setnotificationcontentv2.php" && post ->
                    fields("notification_title", "notification_content", "notification_app")?.let { store("notifications", uuid).add(it); "1" }
                endpoint == "setsharecontent.php" && post ->
                    fields("share_content", "share_type")?.let { store("shares", uuid).add(it); "1" }
                endpoint == "addnote.php" && post -> fields("note_title", "note_content", "note_color")?.let {
                    val id = UUID.randomUUID().toString()
                    notes.add(LinkedHashMap(mapOf("note_id" to id)).apply { putAll(it); put("edited", System.currentTimeMillis().toString()) })
                    id
                }
                endpoint == "editnote.php" && post -> fields("note_id", "note_title", "note_content", "note_color")?.let { edit ->
                    notes.find { it["note_id"] == edit["note_id"] }?.let { it.putAll(edit); it["edited"] = System.currentTimeMillis().toString(); "1" }
                }
                endpoint == "deletenote.php" && post -> fields("note_id")?.let { del ->
                    if (notes.removeIf { it["note_id"] == del["note_id"] }) "1" else null
                }
                endpoint == "getnotes.php" && !post -> {
                    val zone = try { ZoneOffset.of(exchange.requestHeaders.getFirst("GMT_OFFSET").orEmpty()) } catch (e: Exception) { ZoneOffset.UTC }
                    val format = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm").withZone(zone)
                    val list = JSONArray()
                    notes.forEach { note ->
                        list.put(JSONObject().put("note_id", note["note_id"]).put("note_title", note["note_title"])
                            .put("note_content", note["note_content"]).put("note_color", note["note_color"])
                            .put("datetime", format.format(Instant.ofEpochMilli(note["edited"]!!.toLong()))))
                    }
                    JSONObject().put("aaData", list).toString()
                }
                else -> return send(exchange, 404, "not found")
            }
        } ?: "0"
        sendText(exchange, reply)
    }

    /** A 200 reply in UTF-8 that no cache keeps (the app polls getnotes). */
    private fun sendText(exchange: HttpExchange, body: String) {
        exchange.responseHeaders.add("Cache-Control", "no-store")
        send(exchange, 200, body.toByteArray(Charsets.UTF_8), "text/plain; charset=utf-8")
    }

    /**
     * The weather API's current weather: for a key and a city that data/weather/weather.json holds
     * (city names match whatever their case, "City,CC" too), in Kelvin, or in the units asked
     * (metric: °C, imperial: °F); the API's errors otherwise.
     */
    private fun currentWeather(exchange: HttpExchange) {
        val query = (exchange.requestURI.rawQuery ?: "").split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        val data = JsonParser.parseString(File(dir, "data/weather/weather.json").readText()).asJsonObject
        if (data.getAsJsonArray("keys").none { it.asString == query["appid"] }) {
            return sendJson(exchange, 401, """{"cod":401,"message":"Invalid API key. Please see https://openweathermap.org/faq#error401 for more info."}""")
        }
        val asked = query["q"]?.trim().orEmpty()
        if (asked.isEmpty()) return sendJson(exchange, 400, """{"cod":"400","message":"Nothing to geocode"}""")
        val name = asked.substringBefore(',').trim()
        val country = asked.substringAfter(',', "").trim()
        val city = data.getAsJsonArray("cities").map { it.asJsonObject }.firstOrNull {
            it.get("name").asString.equals(name, true) && (country.isEmpty() || it.get("country").asString.equals(country, true))
        } ?: return sendJson(exchange, 404, """{"cod":"404","message":"city not found"}""")
        fun temp(kelvin: Double): Double = when (query["units"]) {
            "metric" -> kelvin - 273.15
            "imperial" -> (kelvin - 273.15) * 9 / 5 + 32
            else -> kelvin
        }.let { Math.round(it * 100) / 100.0 }
        val main = JsonObject().apply {
            for (field in listOf("temp", "temp_min", "temp_max")) addProperty(field, temp(city.get(field).asDouble))
            add("humidity", city.get("humidity"))
        }
        val reply = JsonObject().apply {
            add("weather", JsonArray().apply { add(city.get("weather")) })
            add("main", main)
            add("sys", JsonObject().apply { add("country", city.get("country")) })
            add("name", city.get("name"))
            addProperty("cod", 200)
        }
        sendJson(exchange, 200, reply.toString())
    }

    private fun sendJson(exchange: HttpExchange, code: Int, body: String) =
        send(exchange, code, body.toByteArray(), "application/json; charset=utf-8")

    private fun send(exchange: HttpExchange, code: Int, body: String) = send(exchange, code, body.toByteArray(), "text/plain")

    private fun send(exchange: HttpExchange, code: Int, body: ByteArray, type: String) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(code, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
}
