/*
 * Checks YiHttp's request helpers against a MockWebServer, using full URLs through TestApi:
 * reqData with callbacks and LiveData, LiveData and StateFlow registration with a loading owner,
 * flow controllers, Call.asFlow, the deprecated builder, and the headers and logging added to each
 * request. Callbacks, LiveData states and loading calls all append to ev, so each test asserts
 * their combined order. Work posted to the main looper only runs when the test idles it, which
 * waitFor does in a loop with a 10 s limit. The logging callback is a global setting, so it is
 * reset after each test along with shutting down the server.
 */
package com.fennoza.library.net

import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Url

/** A caller's service; full URLs reach the test's server whatever base URL the app set. */
interface TestApi {
    /**
     * The suspend form returns the envelope directly, and the Call form is for the flow helpers
     * and asFlow.
     */
    @GET suspend fun get(@Url url: String): YiResponse<Int>
    @GET fun call(@Url url: String): Call<YiResponse<Int>>
}

/** A caller's screen: a lifecycle owner with a loading view. */
class LoadingOwner(private val events: MutableList<Any?>) : LifecycleOwner, ILoading {
    /**
     * Starting in RESUMED makes lifecycle-bound observers active at once.
     */
    private val registry = LifecycleRegistry(this).apply { currentState = Lifecycle.State.RESUMED }
    override val lifecycle: Lifecycle get() = registry
    override fun showLoading() { events += "show" }
    override fun hideLoading() { events += "hide" }
}

@RunWith(RobolectricTestRunner::class)
class YiHttpTest {
    /**
     * Started when the test instance is built, so every test gets its own server and port.
     */
    private val server = MockWebServer().apply { start() }
    private val api by lazy { YiHttp.getService(TestApi::class.java) }
    private val ev = mutableListOf<Any?>()

    private fun url() = server.url("/x").toString()
    private fun answer(body: String, code: Int = 200) = server.enqueue(MockResponse().setResponseCode(code).setBody(body))
    /**
     * Builds the response envelope: code 0 with an empty message and the given data.
     */
    private fun ok(data: Any) = """{"code":0,"message":"","data":$data}"""
    /**
     * Appends a tag for each handler so the order of the handler calls can be checked.
     */
    private fun <D> CallBuilder<D>.record() =
        onStart { ev += "start" }.onSuccess { ev += "ok $it" }.onFailure { ev += "fail $it" }.onFinish { ev += "finish" }

    private fun waitFor(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertTrue(cond())
    }

    @After fun stop() {
        // Replaces any collecting callback set by a test with one that returns false.
        YiHttp.setNetworkLoggingCallback { _, _ -> false }
        server.shutdown()
    }

    @Test
    fun reqDataReportsThroughCallbacksAndLiveData() {
        // observeForever delivers each state to ev in between the builder callbacks.
        val live = MutableLiveData<RequestState<String>>().apply { observeForever { ev += it } }
        // Returns the code of the response that subscribe yields.
        fun run(body: String, transform: (Int) -> String = { "v$it" }): Int {
            ev.clear(); answer(body)
            return runBlocking {
                reqData({ api.get(url()) }, transform).onStart { ev += "start" }.onSuccess { ev += "ok $it" }
                    .onFailure { ev += "fail $it" }.onFinish { ev += "finish" }.subscribe(live)!!.code
            }
        }
        assertEquals(0, run(ok(2)))
        // Order: the Start state is posted, then start, success, the Success state, and finish.
        assertEquals(listOf(RequestState.Start, "start", "ok v2", RequestState.Success("v2"), "finish"), ev)
        // A non-zero code counts as failure and carries the envelope's message.
        assertEquals(7, run("""{"code":7,"message":"余额不足","data":null}"""))
        assertEquals(listOf(RequestState.Start, "start", "fail 余额不足", RequestState.Fail("余额不足"), "finish"), ev)
        // A string where an Int is expected becomes code -200 with a message starting with "Json".
        assertEquals(-200, run(ok("\"x\"")))
        assertTrue(ev.toString(), (ev[2] as String).startsWith("fail Json"))
        // A throwing transform keeps the server's code 0 but reports the exception's message as
        // the failure.
        assertEquals(0, run(ok(3)) { error("转换失败") })
        assertEquals(listOf("fail 转换失败", RequestState.Fail("转换失败"), "finish"), ev.drop(2))
    }

    @Test
    fun registerAndObserveStateCallHandlersAndLoadingWhenAsked() {
        val owner = LoadingOwner(ev)
        val live = MutableLiveData<RequestState<Int>>()
        // With isShowLoading, show follows start and hide follows finish for every request.
        live.register(owner) { isShowLoading = true }.record().observe()
        answer(ok(4)); answer("""{"code":1,"message":"错了","data":null}""")
        runBlocking { repeat(2) { reqData({ api.get(url()) }).subscribe(live) } }
        assertEquals(listOf("start", "show", "ok 4", "finish", "hide", "start", "show", "fail 错了", "finish", "hide"), ev)

        ev.clear()
        val plain = MutableLiveData<RequestState<Int>>()
        // observeState with only a success handler records nothing else.
        plain.observeState(owner, success = { ev += "ok $it" })
        answer(ok(5))
        runBlocking { reqData({ api.get(url()) }).subscribe(plain) }
        assertEquals(listOf("ok 5"), ev)
    }

    @Test
    fun stateFlowHelpersAndFlowControllers() {
        val owner = LoadingOwner(ev)
        val wrapper by createStateFlow<String?>()
        owner.registerStateFlow(wrapper) { isShowLoading = true }.record().observe()
        shadowOf(Looper.getMainLooper()).idle()
        // Registering delivers the flow's initial null as a success, and hide comes before finish
        // here.
        assertEquals(listOf("ok null", "hide", "finish"), ev)

        // two calls combined: the first one's data is transformed
        ev.clear()
        // A dispatcher replaces the enqueue queue and answers 6 for /a and 7 for anything else.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody(ok(if (request.path == "/a") 6 else 7))
        }
        val (a, b) = listOf("/a", "/b").map { server.url(it).toString() }
        owner.lifecycleScope.launch { flowController<Int, String?>(arrayOf(api.call(a), api.call(b))) { "v$it" }.subscribe(wrapper) }
        waitFor { ev.size == 5 }
        // Here show comes before start, and only the first call's data reaches the transform.
        assertEquals(listOf("show", "start", "ok v6", "hide", "finish"), ev)
        assertEquals("v6", wrapper.getResult())

        ev.clear()
        val u = url()
        // With the server shut down the request fails, and the failure message starts with "fail
        // ".
        server.shutdown()
        owner.lifecycleScope.launch { reqDataFlow<Int, String?>(api.call(u)) { "v$it" }.subscribe(wrapper) }
        waitFor { ev.size == 5 }
        assertTrue(ev.toString(), ev[0] == "show" && (ev[2] as String).startsWith("fail "))
    }

    @Test
    fun callAsFlowEmitsOneResponseOrFails() {
        // A 404 with an empty body is emitted as the response YiResponse(-200, "Client Error",
        // null) rather than thrown.
        answer(ok(8)); answer("", 404)
        var got: List<YiResponse<Int>>? = null
        var err: Throwable? = null
        val u = url()
        // Runs off the main thread while waitFor keeps idling the main looper.
        CoroutineScope(Dispatchers.IO).launch {
            got = api.call(u).asFlow().toList() + api.call(u).asFlow().toList()
            server.shutdown()
            // Once the server is down, the flow fails instead of emitting.
            err = runCatching { api.call(u).asFlow().toList() }.exceptionOrNull()
        }
        waitFor { err != null }
        assertEquals(listOf(YiResponse(0, "", 8), YiResponse<Int>(-200, "Client Error", null)), got)
    }

    @Suppress("DEPRECATION")
    @Test
    fun deprecatedBuildCallsTheServiceAndPostsStates() {
        val live = MutableLiveData<RequestState<String>>()
        answer(ok(9))
        val res = runBlocking { YiHttp.build<Int, String, TestApi>().apiCall { it.get(url()) }.transform { "v$it" }.subscribe(live) }
        // The returned response keeps the raw data (9), while the LiveData holds the transformed
        // value.
        assertEquals(9 to RequestState.Success("v9"), res.data to live.value)
    }

    @Test
    fun eachRequestCarriesAppHeadersAndIsLogged() {
        // The callback records every log message and returns true.
        YiHttp.setNetworkLoggingCallback { msg, _ -> ev += msg; true }
        answer(ok(1)); answer(ok(2))
        runBlocking { api.get(url()); api.get(url()) }
        repeat(2) {
            val req = server.takeRequest()
            // Every request carries the same platform, apikey and app_version headers.
            assertEquals(listOf("Android", "android", "1.1.0"), listOf("platform", "apikey", "app_version").map { req.getHeader(it) })
        }
        assertTrue(ev.toString(), ev.any { "$it".startsWith("--> GET ${url()}") })
        // The response log line carries the status and the response body.
        assertTrue(ev.toString(), ev.any { "$it".startsWith("<-- 200") && "$it".contains(""""data":2""") })
    }
}
