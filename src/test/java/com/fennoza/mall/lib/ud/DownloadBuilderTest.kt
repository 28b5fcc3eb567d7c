/*
 * Tests DownloadBuilder under Robolectric against a local MockWebServer, checking the saved files,
 * the bytes served, the request count per path and the callbacks fired. Each test builds a builder
 * and wraps it in Seen to record its callbacks. It then calls download and polls with waitUntil
 * until a completion arrives. The dispatcher reads the mutable `version` on every request, so
 * changing it between runs changes the bytes served for the same URL.
 */
package com.fennoza.mall.lib.ud

import android.os.Looper
import androidx.fragment.app.FragmentActivity
import com.fennoza.library.utils.MD5Util
import okhttp3.mockwebserver.*
import okio.Buffer
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import java.io.*
import java.util.concurrent.*

fun waitUntil(what: String, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!cond() && System.currentTimeMillis() < end) {
        // Runs the main-looper work queued so far, so callbacks that download threads post to the
        // main thread reach Seen while the test thread waits.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    assertTrue(what, cond())
}

/** A local file server; `hits` counts the requests per path. */
class Files(answer: (RecordedRequest) -> MockResponse) {
    val hits = ConcurrentHashMap<String, Int>()
    val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            // merge stores 1 for a path's first request and adds 1 for each later one; the key is
            // the path with any query string.
            override fun dispatch(request: RecordedRequest) = answer(request).also { hits.merge(request.path!!, 1, Int::plus) }
        }
        start()
    }
    fun url(path: String) = server.url(path).toString()
}

fun body(bytes: ByteArray, type: String = "application/octet-stream") =
    MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(bytes))

/**
 * Gives deterministic content: byte i is (i * 31 + seed) cut to 8 bits, so seed 1 gives 1, 32, 63,
 * and another seed gives other bytes of the same length.
 */
fun bytes(n: Int, seed: Int = 1) = ByteArray(n) { (it * 31 + seed).toByte() }

@RunWith(RobolectricTestRunner::class)
class DownloadBuilderTest {
    private val big = bytes(100 * 1024)
    private var version = 1
    private val files = Files {
        // /slow.bin sends 4096 bytes every 200 ms, so its 100 KiB take about 5 s, long enough to
        // destroy the activity midway; /chunked.bin has no Content-Length; any other path gets
        // 1000 bytes seeded by version.
        when (it.path) {
            "/missing.png" -> MockResponse().setResponseCode(404)
            "/big.bin" -> body(big)
            "/slow.bin" -> body(big).throttleBody(4096, 200, TimeUnit.MILLISECONDS)
            "/noext" -> body(byteArrayOf(1, 2), "application/json")
            "/chunked.bin" -> MockResponse().setChunkedBody(Buffer().write(big), 8192)
            else -> body(bytes(1000, version))
        }
    }
    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup()
    private val filesDir = getApplication().filesDir

    @After
    fun tearDown() = files.server.shutdown()

    /**
     * Callbacks are attached in the constructor, so a Seen must exist before download is called.
     */
    private class Seen(b: DownloadBuilder) {
        var starts = 0
        val progress = mutableListOf<Int>()
        val errors = mutableListOf<String?>()
        val completes = mutableListOf<List<String>>()
        init { b.onStart { starts++ }.onProgress { progress.add(it.percentInt) }.onError { errors.add(it) }.onComplete { completes.add(it) } }
    }

    private fun run(b: DownloadBuilder) = Seen(b).also { b.download(); waitUntil("complete") { it.completes.isNotEmpty() } }

    @Test
    fun downloadsTheUrlsIntoTheTargetDirOnce() {
        val b = DownloadBuilder(activity.get()).setUrl(files.url("/a/photo.png"), files.url("/b/notes.txt")).setFileTargetDir("dl")
        // download is called twice; the checks below expect one start, one completion and one
        // request per URL.
        val seen = Seen(b).also { b.download(); b.download() }
        waitUntil("complete") { seen.completes.isNotEmpty() }
        // Reverse order; an image is named image_<millis>.jpg, another file keeps the url's name.
        val paths = seen.completes.single()
        assertEquals(File(filesDir, "dl/notes.txt").path, paths[0])
        assertTrue(paths[1], Regex(".*/dl/image_\\d+\\.jpg").matches(paths[1]))
        paths.forEach { assertArrayEquals(bytes(1000), File(it).readBytes()) }
        assertEquals(mapOf("/a/photo.png" to 1, "/b/notes.txt" to 1), files.hits.toMap())
        assertEquals(listOf(1, 0, 100), listOf(seen.starts, seen.errors.size, seen.progress.last()))
    }

    @Test
    fun namesCacheAndProgressInterval() {
        val local = File(getApplication().cacheDir, "local.txt").apply { writeText("here") }
        val names = run(DownloadBuilder().setAsync(true).setUrl(files.url("/v.mp4"), files.url("/noext"), local.path))
            .completes.single().map { File(it).relativeTo(filesDir).path }.sorted()
        // Sorted order is local.txt, noext.json (extension taken from the application/json
        // Content-Type), then the video name; ydj is the default target dir.
        assertEquals(listOf("ydj/local.txt", "ydj/noext.json"), names.take(2))
        assertTrue(names[2], Regex("ydj/video_\\d+\\.mp4").matches(names[2]))
        assertEquals("here", File(filesDir, "ydj/local.txt").readText())

        // md5 names; a cached file is reused with useCache(true) and downloaded again otherwise.
        val png = files.url("/x/a.png")
        // The md5 name hashes the whole URL, host and port included, and keeps the .png extension.
        val md5File = File(filesDir, "ydj/${MD5Util.str(png)}.png")
        fun md5Run(b: DownloadBuilder) = run(b.fileRenameMd5(true).setUrl(png)).completes.single().single()
        assertEquals(md5File.path, md5Run(DownloadBuilder()))
        version = 2
        assertEquals(md5File.path, md5Run(DownloadBuilder().useCache(true)))
        // These are still the seed-1 bytes, because the cached file was returned without a
        // request.
        assertArrayEquals(bytes(1000, 1), md5File.readBytes())
        md5Run(DownloadBuilder().useCache(false))
        assertArrayEquals(bytes(1000, 2), md5File.readBytes())
        // The two requests are the first run and the useCache(false) run; the cached run made
        // none.
        assertEquals(2, files.hits["/x/a.png"])

        // Progress every 50 %: two calls (half, all); 250 counts as 100: one call.
        assertEquals(2, run(DownloadBuilder().setUrl(files.url("/big.bin")).setIntervalProgress(50)).progress.size)
        assertEquals(1, run(DownloadBuilder().setUrl(files.url("/big.bin")).setIntervalProgress(250)).progress.size)

        // A body without a length completes when it ends.
        val chunked = run(DownloadBuilder().setUrl(files.url("/chunked.bin")))
        assertEquals(listOf(listOf(File(filesDir, "ydj/chunked.bin").path)), chunked.completes)
        assertEquals(emptyList<String>(), chunked.errors)
    }

    @Test
    fun failuresAndActivityDestruction() {
        val missing = files.url("/missing.png")
        val some = run(DownloadBuilder().setUrl(files.url("/ok.txt"), missing))
        assertEquals(listOf(File(filesDir, "ydj/ok.txt").path), some.completes.single())
        assertEquals(listOf("下载失败：$missing   body == null"), some.errors)
        val none = run(DownloadBuilder().setUrl(missing))
        // When every URL fails, onComplete still fires once with an empty list, and the last error
        // is the bare message with no URL.
        assertEquals(listOf(emptyList<String>()), none.completes)
        assertEquals("下载失败", none.errors.last())

        // Destroying the activity stops the download where it is; nothing completes.
        val b = DownloadBuilder(activity.get()).setUrl(files.url("/slow.bin"))
        val seen = Seen(b).also { b.download() }
        val partial = File(filesDir, "ydj/slow.bin")
        // Waits until bytes are on disk, so the destroy lands mid-download.
        waitUntil("started") { partial.length() > 0 }
        activity.pause().stop().destroy()
        // Takes two lengths 500 ms apart; equal values show that writing stopped.
        val length = (1..2).map { Thread.sleep(500); partial.length() }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(length[0] == length[1] && length[1] < big.size && seen.completes.isEmpty() && seen.errors.isEmpty())
    }
}
