// Stand-in for FFmpegKit (com.arthenica.ffmpegkit), which no registry serves any more: execute hands the
// command to Debian's /usr/bin/ffmpeg with the same arguments (split on spaces, quotes kept together),
// stdin closed, output drained into the session, and waits for it; the session's returnCode is the exit
// status (null when ffmpeg could not be run).
package com.arthenica.ffmpegkit

import java.io.IOException

object FFmpegKit {

    private const val FFMPEG = "/usr/bin/ffmpeg"

    /**
     * 同步执行 ffmpeg 命令（不含程序名）
     */
    @JvmStatic
    fun execute(command: String): FFmpegSession {
        val arguments = parseArguments(command)
        return try {
            // Starts the host's ffmpeg as a child process, unlike the library, which runs its own
            // bundled ffmpeg inside the app, so results follow that binary's build.
            val process = ProcessBuilder(listOf(FFMPEG) + arguments)
                .redirectErrorStream(true)
                .start()
            process.outputStream.close()
            val output = process.inputStream.bufferedReader().use { it.readText() }
            FFmpegSession(arguments, ReturnCode(process.waitFor()), output)
        } catch (e: IOException) {
            FFmpegSession(arguments, null, e.toString())
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
            FFmpegSession(arguments, null, e.toString())
        }
    }

    /**
     * 按空格拆分参数，单引号或双引号内的空格不拆分，引号本身去掉
     */
    @JvmStatic
    fun parseArguments(command: String): List<String> {
        val arguments = mutableListOf<String>()
        val current = StringBuilder()
        var quote: Char? = null
        var inArgument = false
        for (c in command) {
            when {
                quote != null && c == quote -> quote = null
                quote != null -> current.append(c)
                c == '\'' || c == '"' -> {
                    quote = c
                    inArgument = true
                }
                c == ' ' -> {
                    if (inArgument) {
                        arguments.add(current.toString())
                        current.setLength(0)
                        inArgument = false
                    }
                }
                else -> {
                    current.append(c)
                    inArgument = true
                }
            }
        }
        if (inArgument) arguments.add(current.toString())
        return arguments
    }
}
