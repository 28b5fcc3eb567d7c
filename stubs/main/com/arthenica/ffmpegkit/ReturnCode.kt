// Stand-in for FFmpegKit (com.arthenica.ffmpegkit), which no registry serves any more: the exit status of
// a /usr/bin/ffmpeg run.
package com.arthenica.ffmpegkit

/**
 * Unlike the library's ReturnCode, this has no CANCEL value and no isValueSuccess, isValueError or
 * isCancel checks; only isSuccess is given.
 */
class ReturnCode(val value: Int) {

    companion object {
        const val SUCCESS = 0

        /**
         * 退出码为 0 时成功
         */
        @JvmStatic
        fun isSuccess(returnCode: ReturnCode?): Boolean = returnCode?.value == SUCCESS
    }

    override fun toString(): String = value.toString()
}
