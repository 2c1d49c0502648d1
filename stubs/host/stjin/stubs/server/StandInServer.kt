// Stand-in for the web hosts the app calls (news.example, assets.example, api.app.example,
// api.verifier.example), which can't be reached here. One HTTPS server on this machine answers
// for all of them: the JVM's hosts file (made from stubs/server/hosts) maps their names to a
// loopback address, and the JVM trusts its test certificate through stubs/server/truststore.jks.
package host.stjin.stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object StandInServer {
    /**
     * Cloud sessions: device UUID -> encryption key, made by linking a device. Robolectric may load
     * this class in more than one sandbox of one JVM, so the state lives in the JVM's properties.
     */
    @Suppress("UNCHECKED_CAST")
    val sessions: MutableMap<String, String>
        get() = System.getProperties().computeIfAbsent("standin.sessions") { ConcurrentHashMap<String, String>() } as MutableMap<String, String>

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
            // The purchase verifier: a licence server, so it refuses every purchase.
            host == "api.verifier.example" && path == "/billing/verifypurchase.php" -> send(exchange, 200, "unverified")
            else -> send(exchange, 404, "not found")
        }
    }

    private fun send(exchange: HttpExchange, code: Int, body: String) = send(exchange, code, body.toByteArray(), "text/plain")

    private fun send(exchange: HttpExchange, code: Int, body: ByteArray, type: String) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(code, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
}
