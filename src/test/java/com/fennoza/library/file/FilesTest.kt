/*
 * Exercises FileUtils' file writing, copying, renaming and clearing, its name, type and size
 * rules, and the album and intent helpers, all under Robolectric with native graphics so that a
 * Bitmap can be encoded. The album test registers an output stream on the shadow ContentResolver
 * for each uri an insert can produce, then reads each inserted row's columns back together with
 * the first four bytes written to it. The intent test checks FileProvider uris built from the
 * app's files and cache directories.
 */
package com.fennoza.library.file

import android.content.ContentUris
import android.content.Intent.*
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore.*
import android.provider.MediaStore.MediaColumns.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.*

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FilesTest {
    // A getter, so each use asks Robolectric for the current application.
    private val ctx get() = RuntimeEnvironment.getApplication()

    @Test
    fun filesAreWrittenCopiedRenamedAndCleared() = with(FileUtils) {
        // getCacheDir resolves under filesDir, and the leading slash is not treated as an absolute
        // path.
        val dir = getCacheDir("/t")
        assertEquals(File(ctx.filesDir, "t"), dir)
        val a = File(dir, "sub/a.txt")
        // writeFile creates the missing sub directory, and it returns false for empty content.
        assertTrue(writeFile(a.path, "héllo") && !writeFile(a.path, ""))
        assertEquals("héllo", readFile(a.path))
        val b = File(dir, "b.txt")
        assertTrue(copyFile(a, b))
        // "héllo" is 6 bytes in UTF-8 because é takes two bytes, so the two copies total 12 bytes.
        assertEquals(12L, getFileDirectorySize(dir.path))
        val c = renameFile(b, File(dir, "c.txt"))!!
        // Renaming onto the existing a fails, and renameFile then returns the same File it was
        // given.
        assertTrue(c.name == "c.txt" && !b.exists() && renameFile(c, a) === c)
        // The target already exists, and its content is left unchanged, as the next check shows.
        copyToFileOrThrow("new".byteInputStream(), c)
        assertEquals("héllo", c.readText())
        assertTrue(deleteFile(c.path) && !c.exists())
        assertTrue(clearDir(dir) && dir.list()!!.isEmpty())
        clearAllCache(ctx)
        // clearAllCache removes the files directory itself, not just its contents.
        assertFalse(dir.parentFile!!.exists())
    }

    @Test
    fun namesTypesAndSizeRules() = with(FileUtils) {
        // getExtension keeps the dot and the original case.
        assertEquals("c.txt" to ".MP4", getFileName("a/b/c.txt") to getExtension("a/b.MP4"))
        // Surrounding spaces are trimmed, while a query string after the extension makes the name
        // fail.
        assertTrue(hasSuffix(" x/y.png ") && !hasSuffix("x/y.png?a=1"))
        assertTrue(isImage("a.JPG") && isImage("a.tiff") && !isImage(""))
        assertTrue(isVideo("a.3GP") && isVideo("a.mpeg") && !isVideoFile("a.txt"))
        assertTrue(isAudio("a.AMR") && isMusic("a.wav") && !isMusic("a.mp4"))
        val dir = getCacheDir("/g")
        // isGif goes by the file's header bytes rather than its extension, so a .png holding
        // "GIF89a" passes and a .gif holding "PNG" fails.
        assertTrue(isGif(File(dir, "x.png").apply { writeText("GIF89a") }.path))
        assertFalse(isGif(File(dir, "y.gif").apply { writeText("PNG") }.path))
        // A file that does not exist falls back to its .gif extension.
        assertTrue(isGif(File(dir, "z.gif").path))
        // An existing but empty file does not count as existing.
        assertFalse(fileExists(File(dir, "e").apply { createNewFile() }))
        // 1,536 / 1,024 gives 1.50 KB, and 3,145,728 / 1,048,576 gives 3.00 MB, each with two
        // decimals.
        assertEquals(listOf("512.00 B", "1.50 KB", "3.00 MB"), listOf(512L, 1536L, 3145728L).map(FileUtils::formatFileSize))
        // Milliseconds are rounded up to whole seconds, with a minimum of 1 and a cap of 60: 1,001
        // ms gives 2, and 90,000 ms gives 60.
        assertEquals(listOf(1, 2, 60), listOf(0L, 1001L, 90000L).map(FileUtils::formatAudioSize))
    }

    @Test
    fun albumCopiesGoIntoMediaStoreUnderTheRelativePath() {
        val cr = ctx.contentResolver
        // The shadow resolver needs an output stream registered for each uri it hands out, so ids
        // 1 to 3 under both the image and the video collections are covered.
        val written = listOf(Images.Media.getContentUri("external_primary"), Video.Media.EXTERNAL_CONTENT_URI)
            .flatMap { base -> (1L..3L).map { ContentUris.withAppendedId(base, it) } }
            .associateWith { ByteArrayOutputStream().also { out -> shadowOf(cr).registerOutputStream(it, out) } }
        // Returns RELATIVE_PATH, MIME_TYPE and IS_PENDING plus the first four bytes written,
        // paired with DISPLAY_NAME.
        fun row(uri: Uri?) = cr.query(uri!!, arrayOf(RELATIVE_PATH, MIME_TYPE, IS_PENDING, DISPLAY_NAME), null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            List(3) { i -> it.getString(i) } + String(written[uri]!!.toByteArray().copyOf(4), Charsets.ISO_8859_1) to it.getString(3)
        }
        val jpg = File(ctx.cacheDir, "pic.jpg").apply { writeText("jpeg") }
        // The folder is placed under Pictures, and IS_PENDING is back to 0 once the copy finishes.
        assertEquals(listOf("Pictures/yim", "image/jpeg", "0", "jpeg") to "pic.jpg", row(jpg.copyToAlbum(ctx, "yim")))
        // The upper-case .PNG name still selects PNG encoding, and with no folder the row goes
        // directly under Pictures; the first bytes are the PNG signature.
        val png = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).saveToAlbum(ctx, "b.PNG")
        assertEquals(listOf("Pictures", "image/png", "0", "\u0089PNG") to "b.PNG", row(png))
        // Videos ignore the folder argument, go under DCIM/<package name>, and get a generated
        // video_<digits>.mp4 name.
        val videoUri = File(ctx.cacheDir, "v.mp4").apply { writeText("mp4x") }.copyToAlbum(ctx, "ignored")
        val video = row(videoUri)
        assertEquals(listOf("DCIM/" + ctx.packageName, "video/mp4", "0", "mp4x"), video.first)
        assertTrue(video.second.matches(Regex("video_\\d+\\.mp4")))
        // DATE_ADDED and DATE_MODIFIED are in seconds.
        cr.query(videoUri!!, arrayOf(DATE_ADDED, DATE_MODIFIED), null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            // Both columns must be within 60 s of the current time in seconds.
            repeat(2) { i -> assertEquals(System.currentTimeMillis() / 1000.0, it.getLong(i).toDouble(), 60.0) }
        }
        // A missing source file yields null instead of a row.
        assertNull(File(ctx.cacheDir, "none.jpg").copyToAlbum(ctx, "yim"))
        // closeQuietly swallows the IOException thrown by close.
        Closeable { throw IOException("x") }.closeQuietly()
    }

    @Test
    fun intentsCarryProviderUriAndMimeType() {
        // The provider authority is the package name plus .fileprovider.
        val root = "content://${ctx.packageName}.fileprovider"
        val apk = FileIntentUtils.apkIntent(File(ctx.filesDir, "u.apk").path, ctx)
        assertEquals("$root/files/u.apk" to "application/vnd.android.package-archive", apk.data.toString() to apk.type)
        // Only these two flags are masked and compared, so other flags on the intent do not
        // matter.
        assertEquals(FLAG_ACTIVITY_NEW_TASK or FLAG_GRANT_READ_URI_PERMISSION, apk.flags and (FLAG_ACTIVITY_NEW_TASK or FLAG_GRANT_READ_URI_PERMISSION))
        val png = FileIntentUtils.fileIntent(File(ctx.cacheDir, "p.png").path, ctx)
        assertEquals("$root/cache/p.png" to "image/png", png.data.toString() to png.type)
        // A null path still yields an intent, but one with no data.
        assertNull(FileIntentUtils.fileIntent(null, ctx).data)
        // A path outside every provider root is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { FileIntentUtils.getUriForFile("/proc/x", ctx) }
        // The crop app gets the output as a provider uri, granted through the intent's clip.
        val (crop, out) = FileUtils.cropImageIntent(Uri.parse("content://media/external/images/media/1"))
        // The crop output goes to a JPEG_ file under files/image_cache.
        assertTrue(out.toString().startsWith("$root/files/image_cache/JPEG_"))
        assertEquals(out to out, crop.getParcelableExtra<Uri>(EXTRA_OUTPUT) to crop.clipData!!.getItemAt(0).uri)
    }
}
