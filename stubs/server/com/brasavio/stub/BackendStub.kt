/*
 * Stand-in for the app's backend (the real one cannot be had here): a small HTTP server on 127.0.0.1
 * that does the backend's work from its input, for tests and the start command.
 *  - GET  common/config?key=K   CommonConfig { option_key = K, data = the JSON in stubs/backend/config/K.json }
 *  - GET  <appId>.wgt           the mini program, zipped on request from stubs/backend/mp/<appId>/
 *  - POST device/register       a DeviceInfo made from the posted fields, signed with an MD5 of them
 *  - GET  <uploadApi>?bucket=B  a Qiniu upload token for bucket B (see QiniuTokens)
 */
package com.brasavio.stub

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicLong
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class BackendStub(
    private val dataDir: File = File("stubs/backend"),
    private val uploadApi: String = "qiniu",
    port: Int = 0
) {
    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val ids = AtomicLong()

    /** Paths asked for, in order, so a run can tell what the app requested. */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    /** When set, every answer is this code with an error message (the backend failing). */
    @Volatile
    var failWith: Int? = null

    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    companion object {
        private var current: BackendStub? = null
        private var stopCurrent: Runnable? = null

        /**
         * The backend of the test run, on the port of the `yim.host` setting (surefire sets it), so
         * that `Config.host` and the app's Retrofit, fixed at the first start of the app, reach it.
         * Robolectric loads this class once per sandbox: the sandbox that asks last takes the port.
         */
        val shared: BackendStub
            @Synchronized get() {
                val props = System.getProperties()
                current?.let { if (props["yim.backend"] === stopCurrent) return it }
                (props["yim.backend"] as? Runnable)?.run()
                val port = java.net.URI(System.getProperty("yim.host", "http://127.0.0.1:18089/")).port
                return BackendStub(port = port).start().also {
                    current = it
                    stopCurrent = Runnable { it.stop() }
                    props["yim.backend"] = stopCurrent
                }
            }
    }

    init {
        server.createContext("/") { ex -> ex.use { handle(it) } }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.trimStart('/')
        requests.add(path)
        val query = params(ex.requestURI.rawQuery)
        failWith?.let { return json(ex, mapOf("code" to it, "message" to "服务器错误", "data" to null)) }
        when {
            path == "common/config" -> {
                val key = query["key"].orEmpty()
                val file = File(dataDir, "config/$key.json")
                if (!file.isFile) return json(ex, mapOf("code" to 404, "message" to "配置不存在", "data" to null))
                val data = file.readText().replace("{host}", url)
                json(ex, ok(mapOf("option_key" to key, "data" to data)))
            }
            path.endsWith(".wgt") -> {
                val dir = File(dataDir, "mp/${path.removeSuffix(".wgt")}")
                if (!dir.isDirectory) return send(ex, 404, "text/plain", "not found".toByteArray())
                send(ex, 200, "application/octet-stream", zip(dir))
            }
            path == "device/register" -> {
                val form = params(ex.requestBody.readBytes().toString(Charsets.UTF_8))
                val imei = form["imei"]
                if (imei.isNullOrEmpty()) return json(ex, mapOf("code" to 422, "message" to "imei不能为空", "data" to null))
                val now = System.currentTimeMillis() / 1000
                val fields = listOf("os_name", "os_version", "app_version", "model_field", "mac_address", "imei")
                val sign = md5(fields.joinToString("|") { form[it].orEmpty() })
                json(ex, ok(mapOf(
                    "app_version" to form["app_version"], "created_at" to now, "id" to ids.incrementAndGet(),
                    "imei" to imei, "mac_address" to form["mac_address"], "model_field" to form["model_field"],
                    "os_version" to form["os_version"], "sign" to sign, "umeng_token" to null,
                    "os_name" to form["os_name"], "unionid" to null, "updated_at" to now
                )))
            }
            path == uploadApi -> {
                val bucket = query["bucket"]
                if (bucket.isNullOrEmpty()) return json(ex, mapOf("code" to 422, "message" to "bucket不能为空", "data" to null))
                json(ex, ok(QiniuTokens.issue(bucket)))
            }
            else -> json(ex, mapOf("code" to 404, "message" to "请求地址不存在", "data" to null), 404)
        }
    }

    private fun ok(data: Any?) = mapOf("code" to 0, "message" to "", "data" to data)

    private fun json(ex: HttpExchange, body: Any, status: Int = 200) =
        send(ex, status, "application/json; charset=utf-8", gson.toJson(body).toByteArray())

    private fun send(ex: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun params(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { part ->
            val (k, v) = (part.split('=', limit = 2) + "").take(2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }

    private fun zip(dir: File): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            dir.walkTopDown().filter { it.isFile }.sortedBy { it.path }.forEach { file ->
                zip.putNextEntry(ZipEntry(file.relativeTo(dir).invariantSeparatorsPath))
                file.inputStream().use { it.copyTo(zip) }
                zip.closeEntry()
            }
        }
        return out.toByteArray()
    }

    private fun md5(s: String) = MessageDigest.getInstance("MD5").digest(s.toByteArray())
        .joinToString("") { "%02x".format(it) }
}
