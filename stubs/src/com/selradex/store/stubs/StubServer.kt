// Stand-in for the store API server (https://appmarket.example/api/v1: categories, application details,
// app_version, APK downloads) and for the crash/feedback upload (https://crash.example/api/v1/crash-report).
// A JDK HttpServer on 127.0.0.1 (free port) serves the documents under stubs/data; "{{base}}" inside a JSON
// document becomes this server's own base URL, so absolute URLs in the data also reach the stub.
package com.selradex.store.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

object StubServer {

    private const val API = "/api/v1/"
    private const val REPORT_PATH = "/api/v1/crash-report"

    /** Project root is the working dir under Maven. */
    private val dataDir = File("stubs/data")
    private val overrides = ConcurrentHashMap<String, String>()
    private val received = mutableListOf<JSONObject>()
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null
    private var base = ""

    /** While true, a file download stops after half of its bytes until it is set back (a slow network). */
    @Volatile var holdDownloads = false

    /** Bodies of every POST /api/v1/crash-report received since start/reset, in order. */
    val reports: List<JSONObject> get() = synchronized(received) { received.toList() }

    /**
     * Starts once on 127.0.0.1 (free port) and points System property "selradex.server" at it; returns the base URL.
     * Each Robolectric sandbox class loader holds its own copy of this object (and so its own server), so the
     * property is set again on every call.
     */
    @Synchronized
    fun start(): String {
        if (server == null) {
            val threads = Executors.newCachedThreadPool { r -> Thread(r, "StubServer").apply { isDaemon = true } }
            val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            http.createContext("/") { exchange ->
                try {
                    handle(exchange)
                } catch (e: Exception) {
                    runCatching { send(exchange, 500, "{\"error\":\"${e.javaClass.simpleName}\"}".toByteArray()) }
                } finally {
                    exchange.close()
                }
            }
            http.executor = threads
            http.start()
            server = http
            pool = threads
            base = "http://127.0.0.1:${http.address.port}"
        }
        System.setProperty("selradex.server", base)
        return base
    }

    /** Stops the server; the property keeps the closed port, so the app sees connection refused. */
    @Synchronized
    fun stop() {
        server?.stop(0)
        pool?.shutdownNow()
        server = null
        pool = null
    }

    /** Replaces one document for this run: name is its path under stubs/data without ".json", e.g. "app_version", "categories/5", "applications/101". */
    fun setData(name: String, json: String) {
        overrides[name] = json
    }

    /** Restores the files' documents and forgets received reports. */
    fun reset() {
        overrides.clear()
        holdDownloads = false
        synchronized(received) { received.clear() }
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val method = exchange.requestMethod
        when {
            method == "POST" && path == REPORT_PATH -> {
                val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
                val report = runCatching { JSONObject(body) }.getOrNull()
                    ?: return send(exchange, 400, "{\"error\":\"invalid json\"}".toByteArray())
                val id = synchronized(received) {
                    received.add(report)
                    "report-%04d".format(received.size)
                }
                send(exchange, 200, JSONObject().put("reportId", id).toString().toByteArray())
            }
            method != "GET" || path.split('/').contains("..") -> notFound(exchange)
            path.startsWith(API) -> {
                val name = path.removePrefix(API)
                val json = overrides[name] ?: File(dataDir, "$name.json").takeIf { it.isFile }?.readText()
                if (json == null) notFound(exchange)
                else send(exchange, 200, json.replace("{{base}}", base).toByteArray(), "application/json; charset=utf-8")
            }
            path.startsWith("/files/") -> {
                val file = File(dataDir, path.removePrefix("/"))
                if (!file.isFile) notFound(exchange)
                else send(exchange, 200, file.readBytes(), contentType(file.name), hold = true)
            }
            else -> notFound(exchange)
        }
    }

    private fun contentType(name: String) = when (name.substringAfterLast('.')) {
        "apk" -> "application/vnd.android.package-archive"
        "png" -> "image/png"
        else -> "application/octet-stream"
    }

    private fun notFound(exchange: HttpExchange) =
        send(exchange, 404, JSONObject().put("error", "not found: ${exchange.requestURI.path}").toString().toByteArray())

    /** Sends the whole body with Content-Length (the app's download progress reads it). */
    private fun send(exchange: HttpExchange, code: Int, body: ByteArray, type: String = "application/json; charset=utf-8", hold: Boolean = false) {
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isEmpty()) return
        val half = body.size / 2
        exchange.responseBody.apply { write(body, 0, half); flush() }
        while (hold && holdDownloads) Thread.sleep(10)
        exchange.responseBody.write(body, half, body.size - half)
    }
}
