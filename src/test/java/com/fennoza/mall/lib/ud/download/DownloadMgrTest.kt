/*
 * Tests DownloadMgr and the downloadImages extension against a Files server that always serves the
 * same 20,000 bytes. The dispatcher honours a Range header by sending the content from the
 * requested start with status 206. It also logs each Range header, in order, in `ranges`. Results
 * are checked in the cache-dir files, in the final statuses that listener collects, and in the
 * album rows the shadow ContentResolver records as inserts.
 */
package com.fennoza.mall.lib.ud.download

import android.graphics.Bitmap
import android.provider.MediaStore.Images.Media.DISPLAY_NAME
import android.provider.MediaStore.Images.Media.RELATIVE_PATH
import android.util.Base64
import androidx.fragment.app.FragmentActivity
import com.fennoza.library.file.FileUtils
import com.fennoza.library.utils.MD5Util
import com.fennoza.mall.lib.ud.*
import com.fennoza.mall.lib.ud.ext.downloadImages
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.*
import java.util.Locale
import java.util.concurrent.*

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DownloadMgrTest {
    private val content = bytes(20_000)
    private val ranges = CopyOnWriteArrayList<String>()
    private val files = Files {
        val range = it.getHeader("Range")?.also { r -> ranges.add(r) }
        when {
            it.path == "/missing.mp3" -> MockResponse().setResponseCode(404)
            it.path == "/chunked" -> MockResponse().setChunkedBody(Buffer().write(content), 4096)
            // Only a fresh request to /drop is cut off mid-body, which leaves a partial file; a
            // resumed request falls through to the range branch below.
            it.path == "/drop" && range == "bytes=0-" -> body(content).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY)
            // Only the start offset is read: "bytes=5000-20000" gives "5000-20000", then 5000, so
            // 15,000 bytes are sent; the end is ignored.
            range != null -> body(content.copyOfRange(range.substring(6).substringBefore('-').toInt(), content.size)).setResponseCode(206)
            else -> body(content)
        }
    }

    @After
    fun tearDown() = files.server.shutdown()

    // Returns the display names of the inserted MediaStore rows whose RELATIVE_PATH equals dir.
    private fun album(dir: String) = shadowOf(getApplication().contentResolver).insertStatements.map { it.contentValues }
        .filter { it.getAsString(RELATIVE_PATH) == dir }.map { it.getAsString(DISPLAY_NAME) }

    private fun listener(to: MutableList<DownloadStatus>) = object : DownloadListener {
        override fun onChange(status: DownloadStatus) { if (status.isComplete || status.isError) to.add(status) }
    }

    @Test
    fun downloadFileBothFormsAndAudio() {
        val url = files.url("/pic.png")
        val saved = File(FileUtils.getImageCacheDir("ydj"), MD5Util.str(url) + ".png")
        val heard = CopyOnWriteArrayList<DownloadStatus>()
        DownloadMgr.downloadFile(url, true, listener(heard))
        waitUntil("listener told") { heard.isNotEmpty() }
        assertEquals(saved.path, heard.single().downloadPath)
        assertArrayEquals(content, saved.readBytes())
        assertEquals(listOf(saved.name), album("Pictures/ydj"))

        // The lambda form reuses the same cache file, or downloads again when told not to.
        DownloadMgr.downloadFile(url, true) { heard.add(it) }
        assertEquals(saved.path, heard.last().downloadPath)
        // There is still one request, because the second call used the cached file.
        assertEquals(1, files.hits["/pic.png"])
        DownloadMgr.downloadFile(url, false) { heard.add(it) }
        assertTrue(heard.last().isComplete)
        assertEquals(2, files.hits["/pic.png"])

        val audio = files.url("/voice.mp3")
        // The audio cache name is the URL's md5 with no extension; a 404 gives null.
        assertEquals(File(FileUtils.getAudioCacheDir(), MD5Util.str(audio)!!).path, DownloadMgr.downloadAudio(audio))
        assertNull(DownloadMgr.downloadAudio(files.url("/missing.mp3")))

        // A failure reaches the listener as an error, and the url can be tried again.
        val failed = CopyOnWriteArrayList<DownloadStatus>()
        // Runs twice to show that a failed URL can be started again and reports its error each
        // time.
        repeat(2) { n ->
            DownloadMgr.downloadFile(files.url("/missing.mp3"), true, listener(failed))
            waitUntil("failure told") { failed.size == n + 1 }
        }
        assertTrue(failed.all { it.isError })
        // A body without a length completes when it ends.
        val whole = CopyOnWriteArrayList<DownloadStatus>()
        DownloadMgr.downloadFile(files.url("/chunked"), "c.bin", listener = listener(whole))
        waitUntil("chunked told") { whole.isNotEmpty() }
        assertTrue(whole.first().isComplete)
        assertArrayEquals(content, File(FileUtils.getDownloadCacheDir(), "c.bin").readBytes())
    }

    @Test
    fun downloadFileRangeStartsAndResumes() {
        val target = File(FileUtils.getDownloadCacheDir(), "r.bin")
        fun range(from: Long, path: String = "/r") = CopyOnWriteArrayList<DownloadStatus>().also { done ->
            DownloadMgr.downloadFileRange(files.url(path), from, "r.bin", listener(done), false)
            waitUntil("range done") { done.isNotEmpty() }
        }.single()
        assertTrue(range(0).isComplete)
        assertArrayEquals(content, target.readBytes())
        // A broken-off file of full length: the rest lands at the resume offset.
        target.writeBytes(content.copyOf(5000) + ByteArray(15_000))
        assertEquals(20_000L, range(5000).totalSize)
        assertArrayEquals(content, target.readBytes())
        // There are only two requests: an open-ended one for the fresh start and one from the
        // resume offset to the file's length.
        assertEquals(listOf("bytes=0-", "bytes=5000-20000"), ranges)

        // Without a length the fresh file takes the body as it comes.
        target.delete()
        // /chunked ignores the Range header and sends the whole body without a length.
        assertTrue(range(0, "/chunked").isComplete)
        assertArrayEquals(content, target.readBytes())
        // A dropped connection keeps the part on disk, so a resume completes it.
        target.delete()
        assertTrue(range(0, "/drop").isError)
        // The final comparison needs the bytes before 5000 to come from the cut-off run, so at
        // least that much reached disk.
        assertTrue(range(5000, "/drop").isComplete)
        assertArrayEquals(content, target.readBytes())
    }

    @Test
    fun percentIsReadInAnyLocale() {
        val default = Locale.getDefault()
        Locale.setDefault(Locale.GERMANY)
        try {
            // One third must be exactly 33.33 percent with zero tolerance; German formatting
            // writes a decimal comma, so this checks that the value survives the locale.
            assertEquals(33.33f, DownloadStatus().apply { totalSize = 3; downloadSize = 1 }.percent, 0f)
        } finally {
            Locale.setDefault(default)
        }
    }

    @Test
    fun base64ImagesAreSavedToTheAlbum() {
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val b64 = Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val events = CopyOnWriteArrayList<String>()
        // Passes a data URI, the bare base64 of the same PNG, and a third string that the test
        // expects not to be saved.
        activity.downloadImages(listOf("data:image/png;base64,$b64", b64, "bm90IGFuIGltYWdl"),
            { events.add("success") }, { events.add("start") }, { events.add("finish") })
        waitUntil("finished") { "finish" in events }
        assertEquals(listOf("start", "success", "finish"), events)
        val saved = album("Pictures/ydj")
        assertTrue(saved.toString(), saved.size == 2 && saved.all { Regex("ydj\\d+\\.png").matches(it) })
    }
}
