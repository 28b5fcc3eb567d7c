// Stand-in for com.brasavio.decoder.SilkUtil (a native SILK codec no registry serves). This is NOT a SILK
// codec and no SILK codec is served: encodePcmToSilk stores the 16-bit mono samples of a WAV (RIFF,
// 16-bit PCM; more channels are averaged down to one) or of raw 16-bit little-endian PCM in its own framed
// form behind the "#!SILK_V3" header: frames of [2-byte little-endian byte count][samples], 20 ms each.
// decodeSilkToPcm reads that form back into raw 16-bit little-endian PCM. Both return the duration of the
// samples in milliseconds (positive); empty input gives 0 and malformed input -1.
package com.brasavio.decoder

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

object SilkUtil {

    private val HEADER = "#!SILK_V3".toByteArray(Charsets.US_ASCII)
    private const val MALFORMED = -1

    /**
     * wav/pcm -> 本类的 silk 形式，返回时长（毫秒）
     */
    @JvmStatic
    fun encodePcmToSilk(src: String, dest: String, rate: Int): Int {
        return try {
            val pcm = readPcm(File(src).readBytes(), rate) ?: return MALFORMED
            val frameBytes = maxOf(rate / 50, 1) * 2
            File(dest).outputStream().buffered().use { out ->
                out.write(HEADER)
                var offset = 0
                while (offset < pcm.samples.size) {
                    val length = minOf(frameBytes, pcm.samples.size - offset)
                    out.write(length and 0xFF)
                    out.write(length shr 8 and 0xFF)
                    out.write(pcm.samples, offset, length)
                    offset += length
                }
            }
            durationMs(pcm.samples.size / 2, pcm.rate)
        } catch (e: IOException) {
            MALFORMED
        }
    }

    /**
     * 本类的 silk 形式 -> 16 位小端 pcm，返回时长（毫秒）
     */
    @JvmStatic
    fun decodeSilkToPcm(src: String, dest: String, rate: Int): Int {
        return try {
            val samples = ByteArrayOutputStream()
            DataInputStream(File(src).inputStream().buffered()).use { input ->
                val header = ByteArray(HEADER.size)
                input.readFully(header)
                if (!header.contentEquals(HEADER)) return MALFORMED
                while (true) {
                    val low = input.read()
                    if (low < 0) break
                    val high = input.read()
                    if (high < 0) return MALFORMED
                    val length = low or (high shl 8)
                    if (length == 0 || length % 2 != 0) return MALFORMED
                    val frame = ByteArray(length)
                    input.readFully(frame)
                    samples.write(frame)
                }
            }
            File(dest).writeBytes(samples.toByteArray())
            durationMs(samples.size() / 2, rate)
        } catch (e: IOException) {
            MALFORMED
        }
    }

    private class Pcm(val samples: ByteArray, val rate: Int)

    /**
     * RIFF/WAVE 取 data 块（16 位 PCM，多声道取平均）；否则整个文件当作 16 位小端单声道 pcm
     */
    private fun readPcm(bytes: ByteArray, rate: Int): Pcm? {
        val isWav = bytes.size >= 12 &&
                String(bytes, 0, 4, Charsets.US_ASCII) == "RIFF" &&
                String(bytes, 8, 4, Charsets.US_ASCII) == "WAVE"
        if (!isWav) {
            return if (bytes.size % 2 == 0) Pcm(bytes, rate) else null
        }
        val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        var offset = 12
        var channels = 0
        var wavRate = rate
        var bits = 0
        var format = 0
        while (offset + 8 <= bytes.size) {
            val id = String(bytes, offset, 4, Charsets.US_ASCII)
            val size = buffer.getInt(offset + 4)
            val body = offset + 8
            if (size < 0) return null
            when (id) {
                "fmt " -> {
                    if (size < 16 || body + 16 > bytes.size) return null
                    format = buffer.getShort(body).toInt() and 0xFFFF
                    channels = buffer.getShort(body + 2).toInt() and 0xFFFF
                    wavRate = buffer.getInt(body + 4)
                    bits = buffer.getShort(body + 14).toInt() and 0xFFFF
                }
                "data" -> {
                    // 1 = PCM, 0xFFFE = WAVE_FORMAT_EXTENSIBLE
                    if ((format != 1 && format != 0xFFFE) || bits != 16 || channels < 1 || wavRate <= 0) return null
                    val end = minOf(body.toLong() + size, bytes.size.toLong()).toInt()
                    val frames = (end - body) / (2 * channels)
                    val mono = ByteBuffer.allocate(frames * 2).order(ByteOrder.LITTLE_ENDIAN)
                    for (i in 0 until frames) {
                        var sum = 0
                        for (c in 0 until channels) {
                            sum += buffer.getShort(body + (i * channels + c) * 2)
                        }
                        mono.putShort((sum / channels).toShort())
                    }
                    return Pcm(mono.array(), wavRate)
                }
            }
            offset = body + size + (size and 1)
        }
        return null
    }

    private fun durationMs(samples: Int, rate: Int): Int {
        if (samples <= 0) return 0
        if (rate <= 0) return MALFORMED
        return ((samples * 1000L + rate - 1) / rate).toInt()
    }
}
