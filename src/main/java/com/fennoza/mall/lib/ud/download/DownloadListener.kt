/*
 * Receives download status changes; stopDownload returns false unless overridden.
 */
package com.fennoza.mall.lib.ud.download

interface DownloadListener {
    fun onChange(status: DownloadStatus)


    fun stopDownload(): Boolean = false
}
