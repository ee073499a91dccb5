/*
 * Stand-in for every outside host the app names (none can be had here), served on 127.0.0.1; the
 * first path segment is the host it stands in for (the app's util/Hosts.kt maps
 * https://<host>/<path> to <baseUrl>/<host>/<path>):
 *   POST /reforce.example/api        the ReForce command server (ReForceCommands.kt)
 *   GET  /cdn.example/<path>         its file host: files written through "write"/"concat"
 *   HEAD/GET /updates.example/app.apk  the update host: <dataDir>/app.apk
 *   GET/POST /vk.com/login, POST /login.vk.com/?act=web_token   VK web login
 *   GET  /push/<token>               pushes the push sender queued for an FCM token (taken)
 * Every answer carries a Date header.
 */
package com.priveno.stub.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLConnection
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

private val HTTP_DATE = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)

class StubServer(val dataDir: File) {
    private val commands = ReForceCommands(dataDir)
    private val random = SecureRandom()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    /** VK accounts (login → password), made at their first sign-in; remixsid → access token. */
    private val vkAccounts = HashMap<String, String>()
    private val vkSessions = HashMap<String, String>()

    val baseUrl: String get() = "http://127.0.0.1:${server!!.address.port}"
    val outboxFile: File get() = commands.outboxFile
    val relaySubmissions: List<Map<String, Any?>> get() = synchronized(commands) { commands.relaySubmissions.toList() }

    /** Lifetime of new sessions (default 30 days). */
    var sessionTtlMs: Long
        get() = commands.sessionTtlMs
        set(value) { commands.sessionTtlMs = value }

    fun expireSession(token: String) = commands.expireSession(token)
    fun expireSessions() = commands.expireSessions()
    fun takePushes(token: String): List<Map<String, String>> = commands.takePushes(token)

    /** Starts on 127.0.0.1:[port] (0 = any free port) and returns the port. */
    fun start(port: Int = 0): Int {
        dataDir.mkdirs()
        // Binds only to loopback and speaks plain HTTP, while the hosts it stands in for are
        // reached over HTTPS.
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        executor = Executors.newCachedThreadPool().also { http.executor = it }
        http.createContext("/") { ex ->
            try {
                route(ex)
            } catch (e: Exception) {
                runCatching { reply(ex, 500, e.toString()) }
            } finally {
                ex.close()
            }
        }
        http.start()
        server = http
        return http.address.port
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
    }

    private fun route(ex: HttpExchange) {
        val path = ex.requestURI.path.trimStart('/')
        val host = path.substringBefore('/')
        val rest = path.substringAfter('/', "")
        when {
            host == "reforce.example" && rest == "api" && ex.requestMethod == "POST" -> {
                val cmd = JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8))
                reply(ex, 200, commands.handle(cmd).toString(), "application/json")
            }
            host == "cdn.example" -> serveFile(ex, commands.file(rest))
            host == "updates.example" && rest == "app.apk" ->
                serveFile(ex, File(dataDir, "app.apk"), "application/vnd.android.package-archive")
            host == "vk.com" -> vk(ex, rest)
            host == "login.vk.com" && ex.requestMethod == "POST" && ex.requestURI.rawQuery?.contains("act=web_token") == true -> {
                val token = synchronized(vkSessions) { cookie(ex, "remixsid")?.let { vkSessions[it] } }
                val answer = if (token == null) JSONObject().put("type", "error")
                else JSONObject().put("type", "okay").put("data", JSONObject().put("access_token", token))
                reply(ex, 200, answer.toString(), "application/json")
            }
            host == "push" && ex.requestMethod == "GET" ->
                reply(ex, 200, JSONArray(takePushes(rest).map { JSONObject(it) }).toString(), "application/json")
            else -> reply(ex, 404, "not found")
        }
    }

    private fun vk(ex: HttpExchange, page: String) {
        if (page == "login" && ex.requestMethod == "POST") {
            val form = ex.requestBody.readBytes().toString(Charsets.UTF_8).split('&').filter { '=' in it }
                .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val login = form["email"].orEmpty().trim().lowercase()
            val password = form["password"].orEmpty()
            // Any unknown login is accepted and keeps the first password it is given, whereas real
            // VK signs in only accounts that already exist.
            val good = login.isNotEmpty() && password.isNotEmpty() &&
                synchronized(vkSessions) { vkAccounts.getOrPut(login) { password } == password }
            if (!good) return reply(ex, 200, loginPage("Wrong login or password"), "text/html; charset=utf-8")
            val sid = hex(24)
            synchronized(vkSessions) { vkSessions[sid] = hex(32) }
            ex.responseHeaders.add("Set-Cookie", "remixsid=$sid; Path=/; HttpOnly")
            ex.responseHeaders.set("Location", "/vk.com/feed")
            return reply(ex, 302, "")
        }
        val signedIn = synchronized(vkSessions) { cookie(ex, "remixsid")?.let { it in vkSessions } == true }
        if (page == "login" || !signedIn) return reply(ex, 200, loginPage(null), "text/html; charset=utf-8")
        reply(ex, 200, "<html><head><title>News feed</title></head><body><h1>News feed</h1></body></html>", "text/html; charset=utf-8")
    }

    private fun loginPage(error: String?) =
        "<html><head><title>Log in | VK</title></head><body>" + (error?.let { "<p>$it</p>" } ?: "") +
            "<form method=\"post\" action=\"\"><input name=\"email\"><input name=\"password\" type=\"password\">" +
            "<button type=\"submit\">Log in</button></form></body></html>"

    private fun cookie(ex: HttpExchange, name: String): String? =
        ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }.map { it.trim() }
            .firstOrNull { it.startsWith("$name=") }?.substringAfter('=')

    private fun serveFile(ex: HttpExchange, file: File?, type: String? = null) {
        if (file == null || !file.isFile || ex.requestMethod !in setOf("GET", "HEAD")) return reply(ex, 404, "not found")
        ex.responseHeaders.set("Content-Type", type ?: URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream")
        ex.responseHeaders.set("Last-Modified", httpDate(file.lastModified()))
        date(ex)
        if (ex.requestMethod == "HEAD") {
            ex.responseHeaders.set("Content-Length", file.length().toString())
            ex.sendResponseHeaders(200, -1)
        } else {
            ex.sendResponseHeaders(200, file.length())
            file.inputStream().use { it.copyTo(ex.responseBody) }
        }
    }

    private fun reply(ex: HttpExchange, code: Int, body: String, type: String = "text/plain; charset=utf-8") {
        val bytes = if (ex.requestMethod == "HEAD") ByteArray(0) else body.toByteArray()
        ex.responseHeaders.set("Content-Type", type)
        date(ex)
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
    }

    private fun date(ex: HttpExchange) = ex.responseHeaders.set("Date", httpDate(System.currentTimeMillis()))
    private fun httpDate(ms: Long) = HTTP_DATE.format(Instant.ofEpochMilli(ms).atZone(ZoneOffset.UTC))
    private fun hex(n: Int) = ByteArray(n).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
}

/** Starts the stand-in by hand: `StubServer [port (8077)] [data dir (./stub-data)]`. */
fun main(args: Array<String>) {
    val server = StubServer(File(args.getOrElse(1) { "stub-data" }).absoluteFile)
    val port = server.start(args.getOrNull(0)?.toInt() ?: 8077)
    println("Stand-in server on http://127.0.0.1:$port (data in ${server.dataDir}); run the app with -Dpriveno.hosts=http://127.0.0.1:$port")
}
