/*
 * Builds ACTION_VIEW intents that open a file through this app's FileProvider, whose authority is
 * the package name plus ".fileprovider". Both builders turn a path into a content Uri and grant
 * the receiver read access. The package intent always uses the archive MIME type, while fileIntent
 * asks FileUtils.
 */
package com.fennoza.library.file

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

object FileIntentUtils {
    fun apkIntent(filePath: String?, ctx: Context): Intent {
        val file = File(filePath)
        val intent = Intent(Intent.ACTION_VIEW)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        // Assigning intent.flags replaces any earlier flags, so NEW_TASK is set first and the
        // grant flags are added after.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
        intent.setDataAndType(
            getUriForFile(file, ctx),
            "application/vnd.android.package-archive"
        )
        return intent
    }

    fun fileIntent(path: String?, ctx: Context): Intent {
        // A null path gives a bare ACTION_VIEW intent with no data, type or flags.
        if (path == null) {
            return Intent(Intent.ACTION_VIEW)
        }
        val uri = getUriForFile(path, ctx)
        val intent = Intent(Intent.ACTION_VIEW)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val type = FileUtils.getMimeType(path)
        intent.setDataAndType(uri, type)
        return intent
    }

    fun getUriForFile(filePath: String, ctx: Context): Uri {
        return getUriForFile(File(filePath), ctx)
    }

    private fun getUriForFile(file: File, ctx: Context): Uri {
        // FileProvider throws IllegalArgumentException when the file lies outside its configured
        // roots.
        return FileProvider.getUriForFile(ctx, ctx.packageName + ".fileprovider", file)
    }
}
