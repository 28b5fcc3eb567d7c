/*
 * Provides a singleton of file helpers for cache folders, file-type checks, size and duration
 * text, copy/read/write/delete, crop intents, asset copying and reflective Application lookup.
 * Every cache-folder getter funnels into getImageCacheDir. That method picks app-private storage
 * on Android Q and later, and the external storage root before that. The app property is looked up
 * again by reflection on every read. getAppInternalPrivateFilesDir, getAppInternalPrivateCacheDir
 * and cropImageIntent dereference it with !!, so they throw if the lookup fails. Type checks
 * mostly lower-case the result of getExtension and compare it with a fixed list, sometimes backed
 * by a MIME guess or a header read.
 */
package com.fennoza.library.file

import android.app.Application
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.Point
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.text.TextUtils
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.URLConnection
import java.nio.channels.FileChannel
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.regex.Pattern
import kotlin.ReplaceWith
import kotlin.collections.mutableListOf
import kotlin.math.max
import timber.log.Timber

object FileUtils {
    /**
     * Folder created directly under the public external storage root by getAppDir; the voice
     * folder sits beneath it.
     */
    private const val APP_FILE_DIR = "yim"
    private const val VOICE = "voice"
    /**
     * These names start with a slash, so string-built paths contain a doubled separator such as
     * "files//log_cache/", which java.io.File collapses.
     */
    private const val logDir = "/log_cache"
    private const val imageDir = "/image_cache"
    private const val videoDir = "/video_cache"
    private const val audioDir = "/audio_cache"
    private const val downloadDir = "/download_cache"

    /**
     * Each get*CacheDir helper differs only in the default subfolder name it passes to
     * getImageCacheDir.
     */
    fun getLogCacheDir(dirName: String = logDir): File {
        return getImageCacheDir(dirName)
    }

    fun getAudioCacheDir(dirName: String = audioDir): File {
        return getImageCacheDir(dirName)
    }

    fun getVideoCacheDir(dirName: String = videoDir): File {
        return getImageCacheDir(dirName)
    }

    fun getImageCacheDir(dirName: String = imageDir): File {
        // Before Q the folder is a direct child of the external storage root; the mkdirs result is
        // ignored, so the returned File may not exist.
        val cacheDir = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            getAppInternalPrivateFilesDir(dirName)
        } else {
            File(Environment.getExternalStorageDirectory(), dirName)
        }
        if (!cacheDir.exists()) {
            cacheDir.mkdirs()
        }
        return cacheDir
    }

    fun getCacheDir(dirName: String): File {
        return getImageCacheDir(dirName)
    }

    /**
     * A call without arguments resolves to this overload rather than the defaulted one below; both
     * return the same folder.
     */
    fun getDownloadCacheDir(): File {
        return getImageCacheDir(downloadDir)
    }

    fun getDownloadCacheDir(dirName: String = downloadDir): File {
        return getImageCacheDir(dirName)
    }

    fun getAppInternalPrivateFilesDir(dirName: String): File {
        // An empty dirName falls back to imageDir, and a null app throws NullPointerException
        // here.
        val cacheDir = File("${app!!.filesDir}${File.separator}${dirName.ifEmpty { imageDir }}${File.separator}")
        cacheDir.mkdirs()
        return cacheDir
    }

    fun getAppInternalPrivateCacheDir(dirName: String): File {
        val cacheDir = File("${app!!.cacheDir}${File.separator}${dirName.ifEmpty { imageDir }}${File.separator}")
        cacheDir.mkdirs()
        return cacheDir
    }

    /**
     * guessContentTypeFromName gives null for an unknown extension, so the initial "" survives
     * only when the call throws.
     */
    fun getMimeType(fileName: String): String? {
        var mimeType: String? = ""
        try {
            mimeType = URLConnection.guessContentTypeFromName(fileName)
        } catch (e: Exception) {
        }
        return mimeType
    }

    fun isVideoFile(fileName: String): Boolean {
        val mimeType = getMimeType(fileName)
        // True only for a non-empty name whose guessed type contains "video/"; a null guess gives
        // false.
        return !TextUtils.isEmpty(fileName) && mimeType?.contains("video/") == true
    }

    fun copyFile(srcFile: File, destFile: File): Boolean {
        var srcChannel: FileChannel? = null
        var dstChannel: FileChannel? = null
        try {
            srcChannel = FileInputStream(srcFile).channel
            dstChannel = FileOutputStream(destFile).channel
            val srcSize = srcChannel.size()
            srcChannel.transferTo(0, srcSize, dstChannel)
            // A zero-byte source returns false even though the destination was created and
            // truncated.
            return srcSize > 0
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        } finally {
            // Both channels are passed to closeQuietly in finally, whether or not the transfer
            // threw.
            srcChannel?.closeQuietly()
            dstChannel?.closeQuietly()
        }
    }

    /**
     * 单位 B
     */
    fun getFileSize(filePath: String?): Long {
        return try {
            // File(null) throws and is caught as 0, and File.length is 0 for a missing path, so
            // both cases read as empty.
            File(filePath).length()
        } catch (e: Exception) {
            e.printStackTrace()
            0
        }
    }

    /**
     * 获取目录大小,包含文件和文件夹
     */
    fun getFileDirectorySize(directory: File): Long {
        var totalSize: Long = 0
        // Sizes are summed depth-first, so a folder holding a 10-byte file and a subfolder with a
        // 5-byte file yields 15; a missing path or a plain file yields 0.
        if (directory.exists() && directory.isDirectory) {
            directory.listFiles()!!.forEach {
                totalSize += if (it.isFile) {
                    it.length()
                } else if (it.isDirectory) {
                    getFileDirectorySize(it)
                } else {
                    0
                }
            }
        }
        return totalSize
    }

    /**
     * 获取目录大小,包含文件和文件夹
     */
    fun getFileDirectorySize(path: String): Long {
        return getFileDirectorySize(File(path))
    }

    fun getFileName(filePath: String?): String {
        return try {
            // No separator gives lastIndexOf -1, so substring(0) returns the whole string;
            // "/a/b.txt" gives "b.txt", and null gives the text "null".
            filePath?.substring(filePath.lastIndexOf(File.separator) + 1) ?: filePath.toString()
        } catch (e: Exception) {
            e.printStackTrace()
            filePath.toString()
        }
    }

    fun getExtension(filePath: String?): String {
        var extension = ""
        try {
            // The result keeps the dot, e.g. "a/b.MP4" gives ".MP4"; with no dot substring(-1)
            // throws and "" is returned, and a dot only in a folder name ("a.b/c") gives "" too.
            extension = filePath?.substring(filePath.lastIndexOf("."))?.takeUnless { it.contains(File.separator) } ?: ""
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return extension
    }

    fun hasSuffix(url: String): Boolean {
        // Matches a dot plus ASCII letters or digits at the very end, so "x/a.png" is true but
        // "x/a.png?v=1" is false.
        val pattern = Pattern.compile("\\.[a-zA-Z0-9]+$")
        val matcher = pattern.matcher(url.trim())
        return matcher.find()
    }

    @Deprecated("过期", ReplaceWith("getExtension"))
    fun getExtension2(filePath: String?): String {
        try {
            filePath?.substring(filePath.lastIndexOf(".")) ?: ""
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ""
    }

    fun fileExists(filePath: String?): Boolean {
        return if (filePath.isNullOrEmpty()) false else fileExists(File(filePath))
    }

    fun fileExists(file: File): Boolean {
        return try {
            // A zero-byte file counts as missing.
            file.exists() && file.length() > 0
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    fun isAudio(filePath: String?): Boolean {
        // Only ".amr" counts; the comparison is case-insensitive because the extension is
        // lower-cased.
        return mutableListOf(".amr").contains(getExtension(filePath).lowercase())
    }

    fun isMusic(filePath: String?): Boolean {
        return mutableListOf(".mp3", ".aac", ".amr", ".flac", ".ogg", ".pcm", ".wav")
            .contains(getExtension(filePath).lowercase())
    }

    fun isGif(filePath: String?): Boolean {
        try {
            // Any successful read decides the result from the header alone, whatever the
            // extension.
            FileInputStream(File(filePath)).use { fis ->
                val head = ByteArray(3)
                // A file shorter than three bytes leaves zeros in head, so it returns false
                // without the extension check.
                fis.read(head, 0, 3)
                return String(head).equals("gif", ignoreCase = true)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Reached only when opening or reading threw, e.g. for a missing file; the extension then
        // decides.
        return mutableListOf(".gif").contains(getExtension(filePath).lowercase())
    }

    fun isImage(filePath: String?): Boolean {
        if(filePath.isNullOrEmpty()){
            return false
        }
        // Either a listed extension or a guessed MIME type under "image/" is enough.
        return mutableListOf(".jpg", ".jpeg", ".png", ".bmp", ".webp", ".gif")
            .contains(getExtension(filePath).lowercase())
                || getMimeType(filePath)?.contains("image/") == true
    }

    fun isSVGA(filePath: String?): Boolean {
        return mutableListOf(".svga").contains(getExtension(filePath).lowercase())
    }

    fun isPag(filePath: String?): Boolean {
        return mutableListOf(".pag").contains(getExtension(filePath).lowercase())
    }

    fun isVideo(filePath: String?): Boolean {
        if(filePath.isNullOrEmpty()){
            return false
        }
        // Either a listed extension or a guessed MIME type under "video/" is enough.
        return mutableListOf(".mp4", ".3gp", ".avi").contains(getExtension(filePath).lowercase())
                || getMimeType(filePath)?.contains("video/") == true
    }

    /**
     * 单位毫秒
     */
    fun getVideoDuration(filePath: String): Long {
        return try {
            // The inner finally releases the retriever before the outer catch maps any failure to
            // 0.
            MediaMetadataRetriever().run {
                try {
                    setDataSource(filePath)
                    val duration = extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                    (duration ?: "").toLong()
                } finally {
                    release()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            0
        }
    }

    fun getVideoWH(filePath: String): Point {
        return try {
            // return@run leaves only the run lambda, so the Point still passes through the finally
            // that releases the retriever.
            MediaMetadataRetriever().run {
                try {
                    setDataSource(filePath)
                    val w = extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                    val h = extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                    val orientation = extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
                    Timber.d("getVideoWH orientation:${orientation}")
                    // A rotation of "0" or "180" keeps width and height; any other value,
                    // including 90, 270 or a missing key, swaps them.
                    if ("0".equals(orientation, true) || "180" == orientation) {
                        //正竖屏
                        return@run Point(w?.toInt() ?: 0, h?.toInt() ?: 0)
                    } else {
                        //横 屏
                        return@run Point(h?.toInt() ?: 0, w?.toInt() ?: 0)
                    }
                } finally {
                    release()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Any failure, such as an unreadable source or a non-numeric size, gives Point(0, 0).
            Point(0, 0)
        }
    }

    /**
     * 获取格式化单位
     *
     * @param size Long类型 单位B
     * @return String 返回带有单位的文件大小
     */
    fun formatFileSize(size: Long): String {
        var value = size.toFloat()
        var unit = "B"
        // Each step divides by 1024 while the value stays at or above 1024; 1536 gives "1.50 KB"
        // and 5242880 gives "5.00 MB".
        if (size >= 1024) {
            value = size / 1024f
            unit = "KB"
        }
        if (value >= 1024) {
            value /= 1024
            unit = "MB"
        }
        if (value >= 1024) {
            value /= 1024
            unit = "GB"
        }

        if (value >= 1024) {
            value /= 1024
            unit = "TB"
        }

        // DecimalFormat uses the default locale, so the decimal mark may be a comma; negative
        // sizes stay in B.
        return DecimalFormat("#0.00").format(value) + " " + unit
    }

    fun formatAudioSize(size: Long): Int {
        // Milliseconds are rounded up to whole seconds and clamped to 1..60: 1000 gives 1, 1001
        // gives 2, 0 gives 1, 61000 gives 60.
        var audioSize = max(((999f + size) / 1000).toInt(), 1)
        if (audioSize < 1) audioSize = 1
        if (audioSize > 60) audioSize = 60
        return audioSize
    }

    fun formatVideoSize(duration: Long): String {
        // Seconds are rounded up as in formatAudioSize, with minutes uncapped: 125500 ms gives 126
        // s, "02:06", and 3600000 ms gives "60:00".
        val timeSize = max(((999f + duration) / 1000).toInt(), 1)
        val min = timeSize / 60
        val sec = timeSize % 60
        return String.format("%02d:%02d", min, sec)
    }

    @Throws(IOException::class)
    fun cropImageIntent(imageUri: Uri): Pair<Intent, Uri> {

        // The returned Uri is where the cropped JPEG is written; the caller reads it after the
        // crop finishes. It is a FileProvider uri, so the crop app may write it from Android N on.
        val outputUri: Uri = FileIntentUtils.getUriForFile(createImageFile().path, app!!)
        val intent = Intent( "com.android.camera.action.CROP")
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
        intent.setDataAndType(imageUri, "image/*")
        // Square aspect and a 1024 by 1024 output; with return-data false the result is expected
        // at EXTRA_OUTPUT rather than in the result extras.
        intent.putExtra("aspectX", 1024)
        intent.putExtra("aspectY", 1024)
        intent.putExtra("outputX", 1024)
        intent.putExtra("outputY", 1024)
        intent.putExtra("scale", true)
        intent.putExtra("return-data", false)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri)
        // The grant flags cover the clip's uris too, which gives the crop app write access.
        intent.clipData = ClipData.newRawUri(MediaStore.EXTRA_OUTPUT, outputUri)
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString())
        intent.putExtra("noFaceDetection", false)
        return Pair(first = intent, second = outputUri)
    }

    fun readFile(filePath: String): String? {
        var fileInputStream: FileInputStream? = null
        try {
            fileInputStream = FileInputStream(filePath)
            // The buffer size comes from available(), and a single read fills it; bytes decode
            // with the platform charset, UTF-8 on Android.
            val length = fileInputStream.available()
            val buffer = ByteArray(length)
            fileInputStream.read(buffer, 0, length)
            return String(buffer)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            fileInputStream?.closeQuietly()
        }
        return null
    }

    fun writeFile(filePath: String, content: String?): Boolean {
        // Null or empty content returns false without touching the disk.
        if(content.isNullOrEmpty()){
            return false
        }
        var fos: FileOutputStream? = null
        try {
            // Parent folders are made first; the makeDirs result is ignored, so a failure shows up
            // as the FileOutputStream exception.
            makeDirs(filePath)
            fos = FileOutputStream(filePath)
            fos.write(content.toByteArray())
            return true
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            fos?.closeQuietly()
        }
        return false
    }

    /**
     * 删除文件
     */
    fun deleteFile(filePath: String): Boolean {
        return try {
            val file = File(filePath)
            // File.delete returns false for a missing path or a non-empty folder; deleteFile(File)
            // removes folders recursively.
            file.delete()
        } catch (e: IOException) {
            e.printStackTrace()
            false
        }
    }

    private fun makeDirs(filePath: String): Boolean {
        val folderName = getFolderName(filePath)
        if (folderName.isEmpty()) return false
        val folder = File(folderName)
        // An empty folder name means there is no separator in the path, so false is returned and
        // nothing is created.
        return if (folder.exists() && folder.isDirectory) true else folder.mkdirs()
    }

    private fun getFolderName(filePath: String): String {
        if (filePath.isEmpty()) return filePath
        // "/a/b/c.txt" gives "/a/b", while "c.txt" and "/c.txt" both give "".
        val filePosi = filePath.lastIndexOf(File.separator)
        return if (filePosi == -1) "" else filePath.substring(0, filePosi)
    }

    fun renameFile(file: File?, dest: File?): File? {
        // The rename is tried only when the source exists and the destination does not; otherwise
        // the original file is returned.
        if (file != null && file.exists() && dest != null && !dest.exists()) {
            //调用File类的renameTo

            if (file.renameTo(dest)) {
                deleteFile(file)
                return dest
            }
        }
        return file
    }

    fun clearAllCache(context: Context) {
        // The four app folders are deleted themselves along with their contents; null external
        // folders just make deleteFile return false.
        deleteFile(context.cacheDir)
        deleteFile(context.filesDir)
        deleteFile(context.externalCacheDir)
        deleteFile(context.getExternalFilesDir(null))
        // The WebView databases are removed only while external storage is mounted.
        if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
            deleteFile(context.externalCacheDir)
            context.deleteDatabase("webview.db")
            context.deleteDatabase("webviewCache.db")
        }
    }

    fun deleteFile(dir: File?): Boolean {
        return if (dir != null && dir.isDirectory) {
            // all stops at the first child that fails, returning false and leaving later children
            // and this folder in place; a null listing skips straight to dir.delete.
            if (dir.list()?.all {
                    deleteFile(File(dir, it))
                } == false) return false
            dir.delete()
        } else {
            dir?.delete() ?: false
        }
    }

    @Throws(IOException::class)
    fun createVoiceRawFile(): File {
        // Names have one-second resolution, so two calls within the same second give the same
        // path; the file itself is not created.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(Date())
        val voiceFileName = "VOICE_$timeStamp.amr"
        val storageDir = getVoiceFile()

        if (!storageDir.exists()) {
            if (!storageDir.mkdir()) {
                Timber.d("Throwing Errors....")
                throw IOException("create file failure")
            }
        }
        return File(storageDir, voiceFileName)
    }

    @Throws(IOException::class)
    fun createImageFile(): File {

        // Within the same second an existing file is returned as is, since createNewFile runs only
        // when the file is missing.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(Date())
        //图片文件名
        val imageFileName = "JPEG_$timeStamp.jpg"
        val storageDir = getImageCacheDir()

        //创建文件夹
        if (!storageDir.exists()) {
            if (!storageDir.mkdir()) {
                throw IOException("create file failure")
            }

        }
        //创建文件
        val file = File(storageDir, imageFileName)
        if (!file.exists()) {
            file.createNewFile()
        }
        return file
    }

    @Throws(IOException::class)
    fun saveFile(bitmap: Bitmap, imageFile: File): Boolean {
        //创建本地文件
        if (!imageFile.exists()
            && !imageFile.createNewFile()
        )
            return false

        val bos = BufferedOutputStream(FileOutputStream(imageFile))

        // use closes the stream, also when compress or flush throws.
        bos.use {
            //将bitmap压缩为JPEG格式，1~100，数字越大质量越好，文件越大
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos)

            bos.flush()
        }
        return true
    }

    /**
     * 文件夹名称 VOICE
     * @return file
     */
    @Throws(IOException::class)
    private fun getVoiceFile():File{
        Timber.d("getVoiceFile()")
        // mkdir is enough because getAppDir has already created the parent or thrown.
        val file = File(getAppDir(), VOICE)
        if (!file.exists()) {
            if (!file.mkdir()){
                Timber.d("Throwing Errors....")
                throw IOException("create file failure")
            }
        }
        return file
    }

    @Deprecated("")
    /**
     * 当前app文件夹名称 yim
     * @return file path
     */
    @Throws(IOException::class)
    private fun getAppDir():File{
        Timber.d("getAppDir()")
        // Public external folder named APP_FILE_DIR; a single mkdir level under the storage root,
        // and IOException if that fails.
        val file = Environment.getExternalStoragePublicDirectory(APP_FILE_DIR)
        if (!file.exists()) {
            if (!file.mkdir()) {
                Timber.d("Throwing Errors....")
                throw IOException("create file failure")
            }
        }
        return file
    }

    fun getVoiceFilePath(rawFilePath:String):String{
        Timber.d("getVoiceFilePath() rawFilePath：$rawFilePath")
        // Everything after the last dot is replaced: "d/VOICE_x.amr" gives "d/VOICE_x.mp3"; with
        // no dot idx is -1 and substring throws.
        val idx = rawFilePath.lastIndexOf(".")
        val toPath = rawFilePath.substring(0, idx)
        val voiceFilePath = "$toPath.mp3"
        Timber.d("getVoiceFilePath() voiceFilePath:$voiceFilePath")
        return voiceFilePath
    }

    fun clearDir(dir:File):Boolean{
        // A missing folder counts as cleared; the folder itself is kept, and the deletion results
        // are not checked.
        if (!dir.exists()) {
            return true
        }
        val arrayOfFiles = dir.listFiles()
        for (file in arrayOfFiles) {
            if (file.isDirectory) {
                clearDir(file)
                file.delete()
            } else if (file.exists()) {
                file.delete()
            }
        }
        return true
    }

    @Throws(IOException::class)
    fun copyAssets(assets: AssetManager?, path: String, rootDir: String?) {
        // A null AssetManager or rootDir returns silently without copying.
        if(assets==null){
            return
        }
        if(rootDir==null){
           return
        }
        // An asset path with children is mirrored as a folder and walked recursively; anything
        // else is opened and copied as a file under rootDir at the same relative path.
        if (isAssetsDir(assets, path)) {
            val dir = File(rootDir + File.separator + path)
            val mkDirs = dir.exists() || dir.mkdirs()
            if (!mkDirs) throw IllegalStateException("mkdir failed")
            val children = assets.list(path)!!
            for (i in children.indices) copyAssets(
                assets,
                path + "/" + children[i],
                rootDir
            )
        } else {
            assets.open(path).use { `in` ->
                copyToFileOrThrow(`in`, File(rootDir, path))
            }
        }
    }

    fun isAssetsDir(assets: AssetManager, path: String?): Boolean {
        return try {
            // An empty listing or an IOException both count as not a folder.
            val children = assets.list(path!!)
            children != null && children.isNotEmpty()
        } catch (e: IOException) {
            e.printStackTrace()
            false
        }
    }

    @Throws(IOException::class)
    fun copyToFileOrThrow(inputStream: InputStream, destFile: File) {
        // An existing destination is never overwritten, so repeated asset copies skip files
        // already present.
        if (destFile.exists()) {
            return
        }
        val parentFile = destFile.parentFile
        if (parentFile != null && !parentFile.exists()) {
            parentFile.mkdirs()
        }
        val out = FileOutputStream(destFile)
        try {
            val buffer = ByteArray(4 * 1024)
            var read:Int
            // read returns -1 at end of stream; a zero-byte read just writes nothing. The input
            // stream is left for the caller to close.
            while (inputStream.read(buffer).also { read = it } >= 0) {
                out.write(buffer, 0, read)
            }
        } finally {
            out.flush()
            try {
                // sync forces the written bytes to storage; a sync failure is ignored so the
                // stream still closes.
                out.fd.sync()
            } catch (e: IOException) {
            }
            out.close()
        }
    }

    val app: Application?
        get() = synchronized(FileUtils::class.java) {
            try {
                // 获取上下文对象
                val atClass = Class.forName("android.app.ActivityThread")
                val currentActivityThreadMethod =
                    atClass!!.getMethod("currentActivityThread")
                // currentActivityThread is static, so the receiver passed to invoke is ignored.
                val at = currentActivityThreadMethod.invoke(atClass)
                val getApplicationMethod = at!!.javaClass.getMethod("getApplication")
                getApplicationMethod.invoke(at) as Application
            } catch (ex: Exception) {
                ex.printStackTrace()
                null
            }
        }
}
