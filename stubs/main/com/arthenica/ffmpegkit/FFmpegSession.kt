// Stand-in for FFmpegKit (com.arthenica.ffmpegkit), which no registry serves any more: the finished run
// of /usr/bin/ffmpeg that FFmpegKit.execute returns.
package com.arthenica.ffmpegkit

/**
 * Holds only the finished result, whereas the library's session also has a state, logs, statistics
 * and start and end times and is made by create rather than a constructor.
 */
class FFmpegSession(
    /** 传给 ffmpeg 的参数 */
    val arguments: List<String>,
    /** 退出码，ffmpeg 无法运行时为 null */
    val returnCode: ReturnCode?,
    /** ffmpeg 的输出（stdout 与 stderr），无法运行时为原因 */
    val output: String
)
