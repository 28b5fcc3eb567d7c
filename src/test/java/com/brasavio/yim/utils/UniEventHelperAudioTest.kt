/*
 * Tests the audio events that the mini program sends to the app. decodePcm and encodeSilk download
 * a url, convert between silk and mp3, and upload the result with the given token. The Local
 * variants instead convert a file inside the mini program's folder and write the result next to
 * the source. Fixtures come from ffmpeg and SilkUtil and are served from the files map. Each
 * answer carries ret 1 with a result, or ret 0 with a reason.
 */
package com.brasavio.yim.utils

import android.os.Looper
import com.brasavio.decoder.SilkUtil
import com.brasavio.stub.BackendStub
import com.brasavio.stub.QiniuTokens
import com.brasavio.stub.QiniuUploadStub
import com.fennoza.mall.lib.ud.UploadInitializer
import com.fennoza.merchant.model.constant.Config
import io.dcloud.feature.sdk.DCUniMPSDK
import io.dcloud.feature.unimp.DCUniMPJSCallback
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UniEventHelperAudioTest {

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Bodies served by the MockWebServer, keyed by path without the leading slash.
     */
    private val files = mutableMapOf<String, ByteArray>()
    private val server = MockWebServer()
    private lateinit var tmp: File

    @Before
    fun setUp() {
        // Touching BackendStub.shared first makes sure the backend exists before the uploader is
        // set up against Config.host.
        BackendStub.shared
        // Uploads are sent to QiniuUploadStub.shared instead of the default upload host.
        UploadInitializer.init(Config.host, true) {
            it.uploadHost = QiniuUploadStub.shared.url
            it.isUrlValidEnabled = false
        }
        server.dispatcher = object : Dispatcher() {
            // Unknown paths answer 404, which the error test uses to produce a failed download.
            override fun dispatch(request: RecordedRequest) = files[request.path!!.trimStart('/')]
                ?.let { MockResponse().setBody(Buffer().write(it)) } ?: MockResponse().setResponseCode(404)
        }
        server.start()
        tmp = File(app.cacheDir, "fixtures").apply { mkdirs() }
    }

    @After
    fun tearDown() {
        server.shutdown()
        // Restores the token lifetime and backend state that the error test changes.
        QiniuTokens.lifetimeSeconds = 3600
        BackendStub.shared.failWith = null
    }

    private fun ffmpeg(vararg args: String) {
        // -v error limits output to errors and -y overwrites files. stdin is closed so ffmpeg
        // cannot wait on it, and the merged output becomes the assertion message.
        val p = ProcessBuilder(listOf("/usr/bin/ffmpeg", "-v", "error", "-y") + args).redirectErrorStream(true).start()
        p.outputStream.close()
        val out = p.inputStream.bufferedReader().readText()
        assertEquals(out, 0, p.waitFor())
    }

    /** A 1 s tone: mp3 or wav at 16 kHz mono. */
    private fun tone(name: String) = File(tmp, name).also { ffmpeg("-f", "lavfi", "-i", "sine=d=1", "-ar", "16000", "-ac", "1", it.path) }

    /**
     * encodePcmToSilk returns the duration in ms, which is 1000 for the 1 s tone.
     */
    private fun silk(name: String) = File(tmp, name).also { assertEquals(1000, SilkUtil.encodePcmToSilk(tone("s.wav").path, it.path, 16000)) }

    private fun url(name: String, bytes: ByteArray): String {
        files[name] = bytes
        return server.url("/$name").toString()
    }

    /** Sends the event as the mini program does and waits for the app's first answer. */
    private fun send(event: String, url: String, token: String = QiniuTokens.issue("cim-chat")) = sendAll(event, url, token = token)[0]

    /** Sends the event for each url at once, then waits for the first answer of each. */
    private fun sendAll(event: String, vararg urls: String, token: String = QiniuTokens.issue("cim-chat")): List<JSONObject> {
        // All events are sent before any waiting, so the conversions for several urls can overlap.
        val callbacks = urls.map { url ->
            DCUniMPJSCallback().also {
                val data = JSONObject().put("url", url).put("token", token)
                assertTrue(DCUniMPSDK.getInstance().onUniMPEventReceive("__UNI__B70023A", event, data, it))
            }
        }
        // Waits up to 20 s of real time, idling the main looper between short sleeps so answers
        // posted to it are delivered.
        val deadline = System.currentTimeMillis() + 20_000
        while (callbacks.any { it.answers.isEmpty() } && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return callbacks.map { it.answers.first() as JSONObject }
    }

    private fun stored(answer: JSONObject, ext: String): File {
        assertEquals(answer.toString(), 1, answer.getInt("ret"))
        val key = answer.getString("result")
        // Upload keys are uni/wechaty/ followed by 13 digits and the extension.
        assertTrue(key, Regex("uni/wechaty/\\d{13}\\.$ext").matches(key))
        return File(tmp, "stored.$ext").apply { writeBytes(QiniuUploadStub.shared.stored.getValue(key).second) }
    }

    /** Milliseconds of 16 kHz mono audio in the file as ffmpeg decodes it. */
    private fun decodedMs(file: File): Long {
        val pcm = File(tmp, "check.pcm")
        ffmpeg("-i", file.path, "-f", "s16le", "-ar", "16000", "-ac", "1", pcm.path)
        // s16le mono at 16 kHz is 2 bytes × 16000 samples per second, which is 32 bytes per ms. A
        // 32000-byte file therefore gives 1000.
        return pcm.length() / 32
    }

    @Test
    fun decodePcmUploadsTheSilkAsMp3() {
        val answer = send("decodePcm", url("voice.silk", silk("in.silk").readBytes()))
        val mp3 = stored(answer, "mp3")
        assertTrue(decodedMs(mp3).toString(), decodedMs(mp3) in 950..1100)
    }

    @Test
    fun encodeSilkUploadsTheMp3AsSilkWithItsDuration() {
        val answer = send("encodeSilk", url("voice.mp3", tone("in.mp3").readBytes()))
        val silk = stored(answer, "silk")
        val duration = answer.getInt("duration")
        assertTrue("$duration", duration in 950..1100)
        // Decoding the uploaded silk back must give the same duration that the answer reported.
        assertEquals(duration, SilkUtil.decodeSilkToPcm(silk.path, File(tmp, "back.pcm").path, 16000))
    }

    @Test
    fun localEventsConvertBesideTheFileInsideTheMiniProgramFolderOnly() {
        val base = File(DCUniMPSDK.getInstance().getAppBasePath(app), "__UNI__B70023A/doc/voice").apply { mkdirs() }
        silk("in.silk").copyTo(File(base, "a.silk"))
        ffmpeg("-f", "lavfi", "-i", "sine=d=2", "-ar", "16000", "-ac", "1", File(tmp, "c.wav").path)
        assertEquals(2000, SilkUtil.encodePcmToSilk(File(tmp, "c.wav").path, File(base, "c.silk").path, 16000))
        ffmpeg("-f", "lavfi", "-i", "sine=d=1", "-ar", "16000", "-ac", "2", File(base, "b.mp3").path)

        // two files of one folder converted at once: each answer is its own file
        val (a, c) = sendAll("decodePcmLocal", "/doc/voice/a.silk", "/doc/voice/c.silk")
        assertEquals(a.toString(), "/doc/voice/convert_a.mp3", a.getString("result"))
        assertEquals(c.toString(), "/doc/voice/convert_c.mp3", c.getString("result"))
        assertTrue(decodedMs(File(base, "convert_a.mp3")) in 950..1100)
        assertTrue(decodedMs(File(base, "convert_c.mp3")) in 1950..2100)

        // a stereo mp3 reaches the encoder as one channel
        val silk = send("encodeSilkLocal", "/doc/voice/b.mp3")
        assertEquals(silk.toString(), "/doc/voice/convert_b.silk", silk.getString("result"))
        // Byte 22 of a canonical WAV header is the channel count, so the intermediate wav must be
        // mono.
        assertEquals(1, File(base, "convert_b.wav").readBytes()[22].toInt())
        assertEquals(silk.getInt("duration"), SilkUtil.decodeSilkToPcm(File(base, "convert_b.silk").path, File(tmp, "b.pcm").path, 16000))

        // Copies the mp3 three levels up, outside the mini program folder, and asks for it through
        // ../. It is refused with the same reason a missing file gets.
        File(base, "b.mp3").copyTo(File(base.parentFile!!.parentFile!!.parentFile, "out.mp3"))
        val outside = send("encodeSilkLocal", "/../out.mp3")
        assertEquals(0, outside.getInt("ret"))
        assertEquals("地址异常", outside.getString("reason"))
        assertEquals("地址异常", send("decodePcmLocal", "/doc/voice/none.silk").getString("reason"))
    }

    @Test
    fun errorsAnswerRetZeroWithTheReasonAndAnExpiredTokenIsRefreshed() {
        fun failure(answer: JSONObject): String {
            assertEquals(answer.toString(), 0, answer.getInt("ret"))
            return answer.getString("reason")
        }
        // An empty url, a 404, a body that is not audio and a silk with only its header each give
        // their own reason.
        assertEquals("传过来的url为空", failure(send("decodePcm", "")))
        val missing = server.url("/gone.silk").toString()
        assertTrue(failure(send("decodePcm", missing)).startsWith("下载失败：$missing"))
        assertEquals("转换异常", failure(send("encodeSilk", url("bad.mp3", "no audio".toByteArray()))))
        assertEquals("转换失败", failure(send("decodePcm", url("empty.silk", "#!SILK_V3".toByteArray()))))

        // an expired token: the upload fails, a new token is fetched from the backend and the upload retried
        QiniuTokens.lifetimeSeconds = -60
        val expired = QiniuTokens.issue("cim-chat")
        QiniuTokens.lifetimeSeconds = 3600
        val mp3 = url("voice.mp3", tone("in.mp3").readBytes())
        BackendStub.shared.requests.clear()
        stored(send("encodeSilk", mp3, expired), "silk")
        // The backend must have received a qiniu request for the fresh token.
        assertTrue(BackendStub.shared.requests.toString(), "qiniu" in BackendStub.shared.requests)

        // and when the backend gives none, the upload fails with the backend's message
        BackendStub.shared.failWith = 500
        assertEquals("服务器错误", failure(send("encodeSilk", mp3, expired)))
    }
}
