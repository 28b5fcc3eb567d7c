/*
 * Tests QiniuUtils uploads and the uploadFiles extension against shared stubs. QiniuUploadStub
 * keeps each upload as a key mapped to a pair read here as bucket and bytes, BackendStub answers
 * token refreshes and records requests, and QiniuTokens issues tokens for a bucket with a settable
 * lifetime. setUp initialises UploadInitializer in debug mode with the stub as upload host and
 * sets a valid token. tearDown resets the failure mode, lifetime and bucket, because the stubs are
 * shared. Tests compare the count of "qiniu" requests before and after an upload to tell how many
 * token refreshes it made.
 */
package com.fennoza.mall.lib.ud.upload

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.fragment.app.FragmentActivity
import com.brasavio.stub.*
import com.fennoza.library.file.FileUtils
import com.fennoza.mall.lib.ud.UploadInitializer
import com.fennoza.mall.lib.ud.ext.uploadFiles
import com.fennoza.mall.lib.ud.net.entity.CompressResult
import com.fennoza.mall.lib.ud.waitUntil
import com.fennoza.merchant.model.constant.Config
import io.reactivex.rxjava3.schedulers.Schedulers
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.annotation.GraphicsMode
import java.io.*
import java.util.concurrent.TimeUnit
import kotlin.random.Random

@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class QiniuUtilsTest {
    private val stub = QiniuUploadStub.shared
    private val backend = BackendStub.shared
    private val dir = getApplication().cacheDir
    private val debug = "https://files-debug.example/"
    private val f = File(dir, "a.txt").apply { writeText("hello") }

    @Before
    fun setUp() {
        init(true) { it.uploadHost = stub.url }
        token(QiniuTokens.issue("ydj-test-bucket"))
    }

    @After
    fun tearDown() {
        backend.failWith = null
        QiniuTokens.lifetimeSeconds = 3600
        init(true) { it.bucket = null }
    }

    /**
     * URL checking is always turned off first; a block may turn it back on, as the last step of
     * tokenErrorsBucketsAndFailures does.
     */
    private fun init(isDebug: Boolean, block: (QiniuConfig) -> Unit = {}) =
        UploadInitializer.init(Config.host, isDebug) { it.isUrlValidEnabled = false; block(it) }

    private fun token(t: String) = UploadInitializer.setQiniuToken(t)
    private fun upload(key: String, isPrivate: Boolean = true, path: String = f.path) = runCatching {
        QiniuUtils.uploadFile(path, key, isPrivate).subscribeOn(Schedulers.io()).blockingGet()
    }

    /**
     * blockingGet wraps a checked exception in a RuntimeException, so the IOException is either
     * the error itself or its cause.
     */
    private fun failure(r: Result<String>) = r.exceptionOrNull()!!.let { it as? IOException ?: it.cause as IOException }

    private fun asks() = backend.requests.count { it == "qiniu" }
    private fun bucket(key: String) = stub.stored[key]!!.first
    /**
     * Random opaque pixels from a fixed seed make the image reproducible and hard to compress, so
     * the 2000x1000 JPEG exceeds 100 KiB.
     */
    private fun photo(name: String, w: Int, h: Int) = File(dir, name).apply {
        val random = Random(7)
        outputStream().use {
            Bitmap.createBitmap(IntArray(w * h) { random.nextInt() or (0xFF shl 24) }, w, h, Bitmap.Config.ARGB_8888)
                .compress(if (name.endsWith("png")) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG, 90, it)
        }
    }

    @Test
    fun uploadsWithTheCurrentTokenToTheBucketsDomain() {
        val asked = asks()
        assertEquals(debug + "k/a.txt", upload("k/a.txt").getOrThrow())
        assertEquals("ydj-test-bucket", bucket("k/a.txt"))
        assertArrayEquals(f.readBytes(), stub.stored["k/a.txt"]!!.second)
        assertEquals(asked, asks())
    }

    @Test
    fun tokenErrorsBucketsAndFailures() {
        val asked = asks()
        token("not-a-token")
        assertEquals(debug + "k1", upload("k1").getOrThrow())
        assertEquals(debug + "k1b", upload("k1b").getOrThrow()) // the new token is kept
        // Both uploads cost one refresh in total, and the refreshed token still names the test
        // bucket.
        assertEquals(listOf("ydj-test-bucket", "ydj-test-bucket", asked + 1), listOf(bucket("k1"), bucket("k1b"), asks()))

        // Release: bucket and domain follow isPrivate; an expired token is refreshed too.
        init(false)
        // The token is issued already expired; the lifetime is restored before the refresh, so the
        // new token is valid.
        QiniuTokens.lifetimeSeconds = -60
        token(QiniuTokens.issue("cim-dev"))
        QiniuTokens.lifetimeSeconds = 3600
        assertEquals("https://files-public.example/k2", upload("k2", false).getOrThrow())
        token("bad")
        assertEquals("https://files-private.example/k3", upload("k3").getOrThrow())
        // A configured bucket replaces the chosen one; the domain stays.
        init(false) { it.bucket = "own" }
        token("bad")
        assertEquals("https://files-private.example/k4", upload("k4").getOrThrow())
        // There have been four refreshes so far: the bad token above, the expired one, and the two
        // bad ones.
        assertEquals(listOf("cim-dev", "cim-chat", "own", asked + 4), listOf(bucket("k2"), bucket("k3"), bucket("k4"), asks()))

        // No new token from the backend, or another error: the Single fails.
        backend.failWith = 500
        token("bad")
        // The refresh fails with 500, so the upload fails and k5 is never stored.
        failure(upload("k5"))
        backend.failWith = null
        token(QiniuTokens.issue("own"))
        // With a valid token and a missing file, the upload fails for a reason other than the
        // token and asks for no refresh.
        assertFalse(failure(upload("k6", path = File(dir, "none").path)).message!!.contains("token"))
        assertEquals(asked + 5, asks())
        assertTrue("k5" !in stub.stored && "k6" !in stub.stored)
        // The new token is refused too: one refresh, then the upload fails.
        QiniuTokens.lifetimeSeconds = -60
        // With the lifetime negative, the refreshed token is expired too, so after one refresh the
        // upload fails; the timeout stops the test if it retries forever.
        token("bad")
        val refused = runCatching { QiniuUtils.uploadFile(f.path, "k8").subscribeOn(Schedulers.io()).timeout(20, TimeUnit.SECONDS).blockingGet() }
        assertEquals(listOf("expired token", asked + 6), listOf(failure(refused).message, asks()))
        QiniuTokens.lifetimeSeconds = 3600

        // With the link check on, the bucket's domain (not reachable here) makes it fail.
        init(false) { it.isUrlValidEnabled = true }
        assertEquals("不是有效的链接", failure(upload("k7")).message)
    }

    @Test
    fun uploadFilesAndCompressImageShrinkLargeImages() {
        val big = photo("big.jpg", 2000, 1000)
        val small = photo("small.png", 40, 30)
        // Writes a GIF header followed by 200,000 zero bytes; the file is uploaded unchanged.
        val gif = File(dir, "anim.gif").apply { writeBytes("GIF89a".toByteArray() + ByteArray(200_000)) }
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val events = mutableListOf<String>()
        var urls = emptyList<String>()
        activity.uploadFiles(listOf(big.path, f.path, small.path, gif.path),
            { urls = it; events.add("result") }, { events.add("start") }, { events.add("finish") })
        waitUntil("uploaded") { "finish" in events }
        assertEquals(listOf("start", "result", "finish"), events)
        assertEquals(listOf(".txt", ".jpg", ".png", ".gif"), urls.map { it.substring(it.lastIndexOf('.')) })
        // Every key starts with android/ydjmall_, and each URL maps back to its stored bytes.
        val got = urls.map { assertTrue(it, it.startsWith(debug + "android/ydjmall_")); stub.stored[it.removePrefix(debug)]!!.second }
        // The 2000x1000 image is sent at half size, 1000x500, keeping its aspect ratio.
        assertEquals(1000 to 500, BitmapFactory.decodeByteArray(got[1], 0, got[1].size).run { width to height })
        assertTrue(big.length() > 100 * 1024 && got[1].size < big.length())
        listOf(f, small, gif).zip(listOf(got[0], got[2], got[3])).forEach { (file, sent) -> assertArrayEquals(file.readBytes(), sent) }

        // The deprecated compressImage: the same rule, with the image's size.
        val results = mutableListOf<CompressResult>()
        // The two Singles may finish in either order, so the results are sorted by width below.
        listOf(big, small).forEach { QiniuUtils.compressImage(it.path).subscribe { r, _ -> results.add(r!!) } }
        waitUntil("compressed") { results.size == 2 }
        val (shrunk, kept) = results.sortedByDescending { it.width }
        assertEquals(listOf(false, 1000, 500), listOf(shrunk.isGif, shrunk.width, shrunk.height))
        assertTrue(shrunk.path.startsWith(FileUtils.getImageCacheDir().path) && File(shrunk.path).length() < big.length())
        // The small image is not recompressed: its own absolute path and size come back.
        assertEquals(CompressResult(false, small.absolutePath, 40, 30), kept)
    }
}
