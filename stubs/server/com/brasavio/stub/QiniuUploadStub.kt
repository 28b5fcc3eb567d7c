/*
 * Stand-in for Qiniu's upload host (the real one cannot be had here): a small HTTP server on
 * 127.0.0.1 answering the form upload of qiniu-android-sdk 7.5.2 — a multipart POST with the
 * fields token, key, crc32 and file. The token is checked (QiniuTokens), the file's CRC32 too, and
 * the file is kept under its key; the answer is Qiniu's JSON with an X-Reqid header.
 */
package com.brasavio.stub

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import java.util.zip.CRC32

class QiniuUploadStub(port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val reqIds = AtomicLong()

    /** Uploaded files by key, with the bucket they went to. */
    val stored: MutableMap<String, Pair<String, ByteArray>> = ConcurrentHashMap()

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    companion object {
        /** The upload host of the test run: QiniuConfig.uploadHost is read once, at the first upload. */
        val shared: QiniuUploadStub by lazy { QiniuUploadStub().start() }
    }

    init {
        server.createContext("/") { ex -> ex.use { handle(it) } }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val boundary = ex.requestHeaders.getFirst("Content-Type").orEmpty().substringAfter("boundary=", "")
        if (ex.requestMethod != "POST" || boundary.isEmpty()) return answer(ex, 400, mapOf("error" to "invalid multipart format"))
        val parts = multipart(ex.requestBody.readBytes(), boundary.trim('"'))
        val token = parts["token"]?.let { String(it) }
        val bucket = QiniuTokens.check(token).getOrElse { return answer(ex, 401, mapOf("error" to it.message)) }
        val file = parts["file"] ?: return answer(ex, 400, mapOf("error" to "file is empty"))
        // With no key field the file is stored under its hex SHA-1, where Qiniu, absent a save key
        // in the token, uses the file's etag as the key.
        val key = parts["key"]?.let { String(it) } ?: sha(file)
        parts["crc32"]?.let { crc ->
            val actual = CRC32().apply { update(file) }.value
            if (String(crc) != actual.toString()) return answer(ex, 406, mapOf("error" to "crc32 not match"))
        }
        stored[key] = bucket to file
        // The returned hash is the lowercase hex SHA-1 of the file, unlike Qiniu, whose hash is
        // its etag in URL-safe Base64.
        answer(ex, 200, mapOf("hash" to sha(file), "key" to key))
    }

    private fun answer(ex: HttpExchange, status: Int, body: Map<String, Any?>) {
        val bytes = Gson().toJson(body).toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.responseHeaders.add("X-Reqid", "stub-${reqIds.incrementAndGet()}")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    /** The parts of a multipart/form-data body by field name. */
    private fun multipart(body: ByteArray, boundary: String): Map<String, ByteArray> {
        val text = String(body, Charsets.ISO_8859_1)
        return text.split("--$boundary").mapNotNull { part ->
            val headerEnd = part.indexOf("\r\n\r\n")
            if (headerEnd < 0) return@mapNotNull null
            val name = Regex("name=\"([^\"]*)\"").find(part.substring(0, headerEnd))?.groupValues?.get(1)
                ?: return@mapNotNull null
            name to part.substring(headerEnd + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        }.toMap()
    }

    private fun sha(bytes: ByteArray) = java.security.MessageDigest.getInstance("SHA-1").digest(bytes)
        .joinToString("") { "%02x".format(it) }
}
