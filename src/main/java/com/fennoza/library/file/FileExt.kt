/*
 * Saves files, input streams and bitmaps into the shared media library and returns the new row's
 * content Uri, or null on failure. Videos go to the video collection under DCIM/<package name>.
 * Other files and all bitmaps are inserted as images under Pictures, with an optional sub-path.
 * Every image save runs in the same order: insertMediaImage creates the row, outputStream opens
 * it, the data is written, and finishPending publishes it. On Android Q and later image rows start
 * pending and are released after writing; below Q the DATA column fixes the real path, with a
 * "(n)" suffix so an existing file or record is not reused.
 */
package com.fennoza.library.file

import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import timber.log.Timber
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Files
import java.util.Locale

private const val TAG = "MediaAlbum"
private val ALBUM_DIR = Environment.DIRECTORY_PICTURES

/**
 * 复制文件至相册，通过文件后缀判断类型
 *
 * 若为视频文件，则存入视频媒体库
 * 否则复制到 Pictures 目录
 *
 */
fun File.copyToAlbum(context: Context, relativePath: String?): Uri? {
    // An unreadable or missing file is logged and yields null before any MediaStore row is
    // created.
    return if (!canRead() || !exists()) {
        Timber.tag(TAG).w("check: read file error: $this")
        return null
    } else {
        // Videos are detected by path through FileUtils.isVideo. Any other file is streamed as an
        // image under its own name, and use closes the input stream once saveToAlbum returns.
        if (isVideo()) saveVideoToAlbum(context) else FileInputStream(this).use {
            it.saveToAlbum(context, name, relativePath)
        }
    }
}

fun File.isVideo() = FileUtils.isVideo(path)

/**
 * Picks the copy strategy by API level: above Q the bytes are streamed by copyFileAfterQ, on Q
 * exactly through a write file descriptor. Below Q no bytes are copied; the row's DATA points at
 * the source file itself.
 */
private fun File.saveVideoToAlbum(context: Context): Uri? {
    return when {
        Build.VERSION.SDK_INT > Build.VERSION_CODES.Q -> copyVideoToAlbumAfterQ(context)
        Build.VERSION.SDK_INT == Build.VERSION_CODES.Q -> copyVideoToAlbumInQ(context)
        else -> {
            val values = getVideoContentValues(context, this, System.currentTimeMillis())
            val uri = context.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
            // The scan broadcast carries the source file's own Uri, so the scanner indexes the
            // file where it already lies.
            context.sendBroadcast(
                Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(this))
            )
            uri
        }
    }
}


/**
 * Inserts the row, copies the bytes, then sets IS_PENDING to 0 on the same values and notifies the
 * scanner. tempUri tracks the row so the catch block can remove it.
 */
private fun File.copyVideoToAlbumAfterQ(context: Context): Uri? {
    var tempUri: Uri? = null
    try {
        val contentResolver = context.contentResolver
        val values = getVideoContentValues(context, this, System.currentTimeMillis())
        val insertUri = contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
        tempUri = insertUri
        // copyFileAfterQ writes only when the app's targetSdkVersion is at least Q and insertUri
        // is non-null; otherwise it returns without copying and the steps below still run.
        copyFileAfterQ(context, contentResolver, this, insertUri)
        values.put(MediaStore.Video.Media.IS_PENDING, 0)
        if (insertUri != null) {
            context.contentResolver.update(insertUri, values, null, null)
            context.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, insertUri))
        }
    } catch (e: java.lang.Exception) {
        e.printStackTrace()
        // A failed copy removes the inserted row, so no empty video is left in the album.
        tempUri?.let { context.contentResolver.delete(it, null, null) }
        // Returning null tells the caller the save failed, even though a row existed for a moment.
        tempUri = null
    }
    return tempUri
}

private fun File.copyVideoToAlbumInQ(context: Context): Uri? {
    val values = getVideoContentValues(context, this, System.currentTimeMillis())
    val resolver = context.contentResolver
    // Inserts into the primary external volume; a null Uri is handed straight back to the caller.
    val insertUri = resolver.insert(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values)

    if (insertUri == null) {
        return insertUri;
    }
    try {
        // use closes the descriptor and both streams, also when the copy throws.
        resolver.openFileDescriptor(insertUri, "w")!!.use { pfd ->
            //写入视频
            FileOutputStream(pfd.fileDescriptor).use { fos ->
                FileInputStream(this).use { fis ->
                    val buffer = ByteArray(8192)
                    var count = 0
                    // read returns -1 at end of stream, so the loop ends there. Each write copies
                    // one chunk of at most 8192 bytes.
                    while (fis.read(buffer).also { count = it } > 0) {
                        fos.write(buffer, 0, count)
                    }
                }
            }
        }
    } catch (e: java.lang.Exception) {
        e.printStackTrace()
        // A failed copy removes the row instead of publishing an empty or cut-short video.
        resolver.delete(insertUri, null, null)
        return null
    }
    // Clearing the values means the update below changes only IS_PENDING, instead of writing the
    // name, dates and size again.
    values.clear()
    values.put(MediaStore.Video.Media.IS_PENDING, 0)//写入完成
    resolver.update(insertUri, values, null, null)
    return insertUri
}

/**
 * Builds the row for a video. On Q and later RELATIVE_PATH is DCIM/<package name>; below Q DATA is
 * the source file's absolute path. The display name is video_<current millis>.mp4 whatever the
 * source is called, and the MIME type is always video/mp4.
 */
private fun getVideoContentValues(context: Context, file: File, timeMillis: Long): ContentValues {
    val displayName = "video_" + System.currentTimeMillis() + ".mp4"
    val values = ContentValues()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM + File.separator + context.packageName!!)
    } else {
        values.put(MediaStore.Images.Media.DATA, file.absolutePath)
    }
    values.put(MediaStore.Images.Media.DATE_TAKEN, timeMillis)
    values.put(MediaStore.Images.Media.TITLE, displayName)
    values.put(MediaStore.Images.Media.DISPLAY_NAME, displayName)
    values.put(MediaStore.Images.Media.MIME_TYPE, "video/mp4")
    values.put(MediaStore.Images.Media.DATE_TAKEN, timeMillis)
    // DATE_TAKEN is in milliseconds, DATE_MODIFIED and DATE_ADDED in seconds.
    values.put(MediaStore.Images.Media.DATE_MODIFIED, timeMillis / 1000)
    values.put(MediaStore.Images.Media.DATE_ADDED, timeMillis / 1000)
    // SIZE is read from the source file, and DURATION comes from FileUtils.getVideoDuration on the
    // same path.
    values.put(MediaStore.Images.Media.SIZE, file.length())
    val path = file.absolutePath
    val videoDuration = FileUtils.getVideoDuration(path)
    values.put(MediaStore.Video.Media.DURATION, videoDuration)
    return values
}

private fun copyFileAfterQ(context: Context, resolver: ContentResolver, file: File, uri: Uri?) {

    // Copies only when the device is at least Q, the app targets at least Q, and uri is non-null.
    // A null stream from openOutputStream throws at the !! assertion, which copyVideoToAlbumAfterQ
    // catches.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && context.applicationInfo.targetSdkVersion >= Build.VERSION_CODES.Q && uri != null) {
        val outputStream = resolver.openOutputStream(uri)
        outputStream!!.use { Files.copy(file.toPath(), it) }
    }
}

/**
 * 保存输入流至相册，自动管理流，返回 content uri
 *
 * @param [context] context
 * @param [fileName] 文件名，需包含类型后缀如 .jpg
 * @param [relativePath] 相册相对路径，如 `MyFragment/Photos`
 *
 */
private fun InputStream.saveToAlbum(context: Context, fileName: String, relativePath: String?): Uri? {
    val resolver = context.contentResolver
    // The taker is filled only below Q, where finishPending reads the chosen file to record its
    // SIZE.
    val outputFileTaker = OutputFileTaker()
    val insertUri = resolver.insertMediaImage(fileName, relativePath, outputFileTaker)

    if (insertUri == null) {
        Timber.tag(TAG).w("insert: error: uri == null")
        return null
    }

    val stream = insertUri.outputStream(resolver)
    // A null stream makes this return null; the row inserted above is left as it is.
    if (stream == null) {
        return null
    } else stream.use { os ->
        use {
            // finishPending runs inside both use blocks, so the row is updated before either
            // stream is closed.
            copyTo(os)
            insertUri.finishPending(context, resolver, outputFileTaker.file)
        }
    }
    return insertUri
}

/**
 * 保存 BitmapBuffer 至相册
 *
 * @param [context] context
 * @param [fileName] 文件名，需包含类型后缀如 .jpg
 * @param [relativePath] 相册相对路径，如 `MyFragment/Photos`
 * @param [quality] 图片转码质量
 *
 */
fun Bitmap.saveToAlbum(context: Context, fileName: String, relativePath: String? = null, quality: Int = 75): Uri? {
    val resolver = context.contentResolver
    val outputFileTaker = OutputFileTaker()
    val insertUri = resolver.insertMediaImage(fileName, relativePath, outputFileTaker)

    if (insertUri == null) {
        Timber.tag(TAG).w("insert: error: uri == null")
        return null
    }

    // compress takes its format from the file name's extension. quality defaults to 75 and has no
    // effect on PNG output.
    val stream = insertUri.outputStream(resolver)
    if (stream == null) {
        return null
    } else stream.use { os ->
        compress(fileName.getBitmapFormat(), quality, os)
        insertUri.finishPending(context, resolver, outputFileTaker.file)
    }
    return insertUri
}

private fun Uri.outputStream(resolver: ContentResolver): OutputStream? {
    try {
        // Only FileNotFoundException is turned into a logged null; other exceptions from
        // openOutputStream reach the caller.
        return resolver.openOutputStream(this)
    } catch (e: FileNotFoundException) {
        Timber.tag(TAG).w("save: open stream error: $e")
        return null
    }
}

/**
 * Android Q and above: set [MediaStore.Images.Media.IS_PENDING] to 0
 *
 * Below Android Q: update the size and send a media scan broadcast
 *
 */
private fun Uri.finishPending(context: Context, resolver: ContentResolver, outputFile: File?) {
    val updateValues = ContentValues()
    // Below Q there is no pending flag. The row gets its SIZE when the output file is known, then
    // a scan broadcast for the content Uri.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        if (outputFile != null) {
            updateValues.put(MediaStore.Images.Media.SIZE, outputFile.length())
        }
        resolver.update(this, updateValues, null, null)
        context.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, this))
    } else {
        // On Q and later, clearing IS_PENDING makes the row visible to other apps.
        updateValues.put(MediaStore.Images.Media.IS_PENDING, 0)
        resolver.update(this, updateValues, null, null)
    }
}

/**
 * Maps the lower-cased extension to a compress format, falling back to PNG for anything unknown.
 * For .webp, API 30 and later use WEBP_LOSSLESS and older levels use WEBP. Example: "Photo.JPEG"
 * becomes "photo.jpeg" and yields JPEG.
 */
private fun String.getBitmapFormat(): Bitmap.CompressFormat {
    val name = lowercase(Locale.ROOT)
    return when {
        name.endsWith(".png") -> {
            Bitmap.CompressFormat.PNG
        }
        name.endsWith(".jpg") || name.endsWith(".jpeg") -> {
            Bitmap.CompressFormat.JPEG
        }
        name.endsWith(".webp") -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) Bitmap.CompressFormat.WEBP_LOSSLESS else Bitmap.CompressFormat.WEBP
        }
        else -> { // .png
            Bitmap.CompressFormat.PNG
        }
    }
}

/**
 * Unrecognised extensions give null, and insertMediaImage then leaves MIME_TYPE unset.
 */
private fun String.getMimeType(): String? {
    val name = lowercase(Locale.ROOT)
    return when {
        name.endsWith(".png") -> "image/png"
        name.endsWith(".jpg") || name.endsWith(".jpeg") -> "image/jpeg"
        name.endsWith(".webp") -> "image/webp"
        name.endsWith(".gif") -> "image/gif"
        else -> null
    }
}

// region MediaStore insert

/**
 * Query if image with [imageName] exists in MediaStore.
 *
 */
private fun ContentResolver.isImageExists(imageName: String): Boolean {
    val projection = arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME)
    val selection = "${MediaStore.Images.Media.DISPLAY_NAME} = ?"
    val selectionArgs = arrayOf(imageName)
    // A query error is printed and counted as absent, and a null cursor also gives false.
    return try {
        query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs,
            null
        )?.use { cursor -> cursor.count > 0 } ?: false
    } catch (e: Exception) {
        e.printStackTrace()
        false
    }
}

/**
 * @return [Boolean] true: 如果存在并删除
 * @return [Boolean] false: 如果不存在或者删除失败
 */
private fun ContentResolver.deleteImageIfExists(
    imageName: String,
): Boolean {
    val selection = MediaStore.Images.Media.DISPLAY_NAME + " = ?"
    val selectionArgs = arrayOf(imageName)
    val projection = arrayOf(MediaStore.Images.ImageColumns._ID, MediaStore.Images.Media.DISPLAY_NAME)
    // Only the first row whose display name matches is deleted. The result is true just when
    // delete reports at least one row removed.
    query(
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, selection, selectionArgs, null
    )?.use { cursor ->
        if (cursor.moveToFirst()) {
            val idColumn = cursor.getColumnIndex(MediaStore.Images.Media._ID)
            val id = cursor.getLong(idColumn)
            Log.d(TAG, "idColumn: $idColumn  id: $id")
            val contentUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)
            return delete(contentUri, null, null) > 0
        }
    }
    return false
}

/**
 * Insert image to MediaStore
 *
 * @param fileName Image file name contains extension.
 * @param relativePath Relative path of album.
 * @param outputFileTaker Capture the absolute path where the image was actually stored.
 * @return [Uri] returned by [ContentResolver.insert]
 */
private fun ContentResolver.insertMediaImage(
    fileName: String,
    relativePath: String?,
    outputFileTaker: OutputFileTaker? = null,
): Uri? {
    //x 添加文件信息
    val imageValues = ContentValues()
    val mimeType = fileName.getMimeType()
    if (mimeType != null) {
        imageValues.put(MediaStore.Images.Media.MIME_TYPE, mimeType)
    }

    // DATE_ADDED and DATE_MODIFIED are in seconds; for example, 12345 ms becomes 12.
    val timeSeconds = System.currentTimeMillis() / 1000
    imageValues.put(MediaStore.Images.Media.DATE_ADDED, timeSeconds)
    imageValues.put(MediaStore.Images.Media.DATE_MODIFIED, timeSeconds)

    val insertUri: Uri
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        //x 告诉系统驱动，其他程序在写入数据的时候，屏蔽插入的这行数据，否则会造成即便写入完毕，download 目录显示0内容
        //x 除非重新启动手机
        val albumRelativePath = if (relativePath != null) "$ALBUM_DIR/$relativePath" else ALBUM_DIR
        imageValues.put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
        imageValues.put(MediaStore.Images.Media.RELATIVE_PATH, albumRelativePath)
        imageValues.put(MediaStore.Images.Media.IS_PENDING, 1)

        insertUri = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
    } else {
        // Below Q the target directory under public Pictures is created if missing; if that fails,
        // the function returns null.
        val imagesDir = Environment.getExternalStoragePublicDirectory(ALBUM_DIR).let {
            if (relativePath != null) File(it, relativePath) else it
        }
        if (!imagesDir.exists()) {
            if (!imagesDir.mkdirs()) {
                Timber.tag(TAG).w("save: error: can't create Pictures directory")
                return null
            }
        }
        var image = File(imagesDir, fileName)

        var newImNamePrefix = image.nameWithoutExtension
        val newImExSuffix = image.extension

        // append "(n)" to the name until no existing file or record uses it
        var queryUri = queryMediaImage28(image.absolutePath)
        var suffix = 1
        // Example: if a.jpg is taken, the loop tries a(1).jpg, then a(2).jpg, and stops at the
        // first name with neither a readable file nor a DATA record.
        while (queryUri != null) {
            val newImName = "$newImNamePrefix($suffix).$newImExSuffix"
            image = File(imagesDir, newImName)
            queryUri = queryMediaImage28(image.absolutePath)
            suffix += 1

        }

        imageValues.put(MediaStore.Images.Media.DISPLAY_NAME, image.name)

        // Android Q 后无法通过 ContentResolver 操作 [MediaStore.Images.Media.DATA]，转由事后设置文件进行 Manifest 声明并设置 android:requestLegacyExternalStorage="true"
        @Suppress("DEPRECATION") val path = image.absolutePath
        Timber.tag(TAG).w("save file: $path")
        imageValues.put(MediaStore.Images.Media.DATA, path)
        // The chosen file is handed back through the taker so finishPending can record its size.
        outputFileTaker?.file = image

        insertUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    }

    // insert may return null when the provider rejects the row, and callers then stop.
    return this.insert(insertUri, imageValues)
}

/**
 * Query exists image path [_Data][MediaStore.Images.Media.DATA] when Android version < Q(Android 10)
 */
private fun ContentResolver.queryMediaImage28(imagePath: String): Uri? {
    // From Q on no lookup is done, so the caller's renaming loop ends at once.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        //x download 机制有所不同，Android10开始对其进行了相应的限制，但原有(应用专属目录下的)文件还是可以用以前的方式进行访问
        return null
    }
    val file = File(imagePath)
    if (file.canRead() && file.exists()) {
        //x 文件已存在，返回一个指向其的 Uri 供自己应用使用(否则会重复存储)
        Timber.tag(TAG).w("query: path: $imagePath exists")
        return Uri.fromFile(file)
    } else {
        //x 文件不存在时，查询 MediaStore 中是否已有该路径的记录
        val imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        this.query(
            imageUri,
            arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.ImageColumns.DATA),
            MediaStore.Images.Media.DATA + " == ?",
            arrayOf(imagePath),
            null
        )?.use {
            // Only the first matching record's Uri is returned.
            while (it.moveToNext()) {
                val id = it.getLong(it.getColumnIndexOrThrow(MediaStore.Images.Media._ID))
                val uri = ContentUris.withAppendedId(imageUri, id)
                Timber.tag(TAG).w("query: path: $imagePath exists uri: $uri")
                return uri
            }
        }
        return null
    }
}
// endregion

fun Closeable.closeQuietly() {
    // Exceptions from close are printed and swallowed, so cleanup code can call this without a try
    // block of its own.
    try {
        close()
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
