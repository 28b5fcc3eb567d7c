/*
 * Registers this device with the backend and loads the shared app config, running each call
 * through a private request controller. Each controller collects optional start, success, failure
 * and finish callbacks through chainable setters. Its subscribe method then runs the call, turns
 * any thrown exception into a failed response, and reports the outcome to those callbacks and to
 * an optional LiveData. Callbacks must be set before subscribe, because it reads them only while
 * it runs. Loading the config writes the parsed result into the shared Config.uniConfig.
 */
package com.fennoza.merchant.model.net

import androidx.lifecycle.MutableLiveData
import com.umeng.commonsdk.utils.UMUtils
import com.brasavio.yim.model.bean.DeviceInfo
import com.brasavio.yim.model.net.api.ApiService
import com.fennoza.library.net.BaseRepository
import com.fennoza.library.net.ReqController
import com.fennoza.library.net.RequestState
import com.fennoza.library.net.YiHttp
import com.fennoza.library.net.YiResponse
import com.fennoza.library.net.internal.handleNetworkException
import com.fennoza.library.net.isMainThread
import com.fennoza.library.net.mainHandler
import com.fennoza.library.net.sendData
import com.fennoza.library.utils.ContextUtils
import com.fennoza.library.utils.GsonUtils
import com.fennoza.library.utils.IdentUtils
import com.fennoza.library.net.utils.LogUtils
import com.fennoza.merchant.model.constant.CommonConfig
import com.fennoza.merchant.model.constant.Config
import com.fennoza.merchant.model.constant.UniConfig

class MainRepository: BaseRepository() {

    /**
     * The service is created on first access, then reused by both controllers through their
     * repository reference.
     */
    private val api by lazy { YiHttp.getService(ApiService::class.java) }

    /**
     * Collects device identifiers, registers them, and returns the server's sign. A failed call,
     * null data or null sign all give an empty string instead of an exception.
     */
    suspend fun registerOrGetDevice(): String {
        val os = IdentUtils.osVersion
        val appVersion = "1.1.0"
        val deviceName = IdentUtils.getDeviceName(ContextUtils.getApp()) ?: ""
        val macAddress = UMUtils.getMac(ContextUtils.getApp())
        val imei = IdentUtils.getDeviceId(ContextUtils.getApp())

        val controller = RegisterOrGetDeviceReqData(this, os, appVersion, deviceName, macAddress, imei).onFailure {
            LogUtils.d("err: $it")
        }

        // Called without LiveData, so the caller sees the result only through the logged failure
        // and the returned response.
        return controller.subscribe().data?.sign ?: ""
    }

    // get uni app config data
    suspend fun getCommonConfig(liveData: MutableLiveData<RequestState<CommonConfig?>>? = null) {

        // Passes the optional LiveData on, so observers get Start, then Success or Fail.
        GetCommonConfigReqData(this).onSuccess {
            // Only the app_uni_wechaty key is parsed from its data JSON into a UniConfig. Any
            // other key, or a null config, leaves Config.uniConfig as it was.
            if(it?.option_key == "app_uni_wechaty") {
                val config = GsonUtils.toObj(it.data, UniConfig::class.java)
                Config.uniConfig = config
            }
        }.onFailure {
            LogUtils.d("getCommonConfig err: $it")
        }.subscribe(liveData)
    }


    /**
     * Carries the identifiers collected by registerOrGetDevice into the registerDevice call.
     */
    private class RegisterOrGetDeviceReqData(
        private val repository: MainRepository,
        private val osVersion: String, private val appVersion: String, private val deviceName: String,
        private val mac: String?,  private val imei: String
    ): ReqController<DeviceInfo?, DeviceInfo> {
        var onStart: (() -> Unit)? = null //操作开始
        private var onFailure: ((String) -> Unit)? = null
        private var onSuccess: ((DeviceInfo?) -> Unit)? = null
        private var onFinish: (() -> Unit)? = null

        override fun onStart(action: () -> Unit) = apply {
            onStart = action
        }

        override fun onFailure(action: (String) -> Unit) = apply {
            onFailure = action
        }

        override fun onFinish(action: () -> Unit) = apply {
            onFinish = action
        }

        override fun onSuccess(action: (DeviceInfo?) -> Unit) = apply {
            onSuccess = action
        }


        override suspend fun subscribe(liveData: MutableLiveData<RequestState<DeviceInfo?>>?): YiResponse<DeviceInfo> {

            liveData?.sendData(RequestState.Start)
            // Only onStart is moved to the main thread. When it is posted, it may run after the
            // request has started, while the other callbacks run on whatever thread subscribe is
            // on.
            if (isMainThread()) onStart?.invoke() else mainHandler.post {
                onStart?.invoke()
            }
            val response = try {
                // a missing mac address ends up as a failed response
                repository.api.registerDevice(osVersion, appVersion, deviceName, mac!!, imei)
            } catch (e: Exception) {
                // Any exception, including the forced unwrap of mac, becomes a failed YiResponse,
                // so the steps below handle a single shape.
                e.handleNetworkException()
            }
            // A failed response is reported here. The takeIf below then yields null and skips the
            // whole chain, so failure is reported once.
            if (!response.isSuccess()) {
                onFailure?.invoke(response.message)
                liveData?.sendData(RequestState.Fail(response.message))
            }
            // Only an exception thrown while reading data reaches the onFailure branch below. That
            // branch uses a fixed message when the exception has none.
            response.takeIf { it.isSuccess() }?.runCatching { data }?.onSuccess {
                onSuccess?.invoke(it)
                liveData?.sendData(RequestState.Success(it))
            }?.onFailure {
                (it.message ?: "未知错误").also { error ->
                    onFailure?.invoke(error)
                    liveData?.sendData(RequestState.Fail(error))
                }
            }
            // Runs after success or failure has been reported; the raw response is still returned
            // for the caller to inspect.
            onFinish?.invoke()
            return response
        }
    }

    /**
     * Follows the same callback and reporting order as the device controller and differs only in
     * how the request is built.
     */
    private class GetCommonConfigReqData(private val repository: MainRepository):
        ReqController<CommonConfig?, CommonConfig> {
        var onStart: (() -> Unit)? = null
        private var onFailure: ((String) -> Unit)? = null
        private var onSuccess: ((CommonConfig?) -> Unit)? = null
        private var onFinish: (() -> Unit)? = null

        override fun onStart(action: () -> Unit) = apply {
            onStart = action
        }

        override fun onFailure(action: (String) -> Unit) = apply {
            onFailure = action
        }

        override fun onFinish(action: () -> Unit) = apply {
            onFinish = action
        }

        override fun onSuccess(action: (CommonConfig?) -> Unit) = apply {
            onSuccess = action
        }

        override suspend fun subscribe(liveData: MutableLiveData<RequestState<CommonConfig?>>?): YiResponse<CommonConfig> {

            liveData?.sendData(RequestState.Start)

            if (isMainThread()) onStart?.invoke() else mainHandler.post {
                onStart?.invoke()
            }

            val response = try {
                // The path is appended straight to Config.host, so a host ending in /api/ gives
                // /api/common/config?key=app_uni_wechaty.
                val url = Config.host + "common/config?key=app_uni_wechaty"
                repository.api.getCommonConfig(url)
            } catch (e: Exception) {
                e.handleNetworkException()
            }
            if (!response.isSuccess()) {
                onFailure?.invoke(response.message)
                liveData?.sendData(RequestState.Fail(response.message))
            }
            response.takeIf { it.isSuccess() }?.runCatching { data }?.onSuccess {
                onSuccess?.invoke(it)
                liveData?.sendData(RequestState.Success(it))
            }?.onFailure {
                (it.message ?: "未知错误").also { error ->
                    onFailure?.invoke(error)
                    liveData?.sendData(RequestState.Fail(error))
                }
            }

            onFinish?.invoke()
            return response
        }
    }
}
