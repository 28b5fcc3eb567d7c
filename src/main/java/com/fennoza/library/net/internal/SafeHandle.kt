/*
 * Turns API call failures into YiResponse values instead of thrown exceptions. safeApiCall runs
 * the call and sends any Exception to handleNetworkException. That function starts from an ERROR
 * response with a generic message, then refines it by exception type. HTTP errors try the server's
 * error body first and fall back to httpError's status descriptions.
 */
package com.fennoza.library.net.internal

import com.google.gson.JsonIOException
import com.google.gson.JsonParseException
import com.google.gson.JsonSyntaxException
import com.fennoza.library.net.YiResponse
import com.fennoza.library.net.utils.LogUtils
import com.fennoza.library.utils.GsonUtils
import java.io.InterruptedIOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import retrofit2.HttpException

/**
 * Catches Exception only, so Errors still propagate.
 */
fun <D> safeApiCall(api: () -> YiResponse<D>): YiResponse<D> {
    return try {
        api()
    } catch (e: Exception) {
        handleNetworkException(e)
    }
}

/**
 * 处理异常信息，封装返回对象
 */
fun <D> handleNetworkException(e: Exception): YiResponse<D> {
    LogUtils.e(e.message)
    return YiResponse<D>(ReqState.ERROR, "数据异常", null).apply {
        // Cases are tested top to bottom, and SocketTimeoutException is a subclass of
        // InterruptedIOException, so its case must stay above that one.
        when (e) {
            is RemoteServerException -> {
                // Only server-reported errors keep their own code, and every other branch leaves
                // ERROR.
                code = e.code
                message = e.message.toString()
            }
            is JsonSyntaxException -> {
                message = "Json语法异常，请检查实体类或Json字段是否正确"
            }
            is JsonParseException, is JsonIOException -> {
                message = "Json解析异常"
            }
            is UnknownHostException -> {
                message = "检查网络或者服务器是否异常"
            }
            is SocketTimeoutException -> {
                message = "Socket连接超时"
            }
            is InterruptedIOException -> {
                message = e.message ?: "IO操作异常"
            }
            is HttpException -> {
                val errorBody = e.response()?.errorBody()
                if (errorBody != null) {
                    // string() consumes the body, so it can be read only once.
                    val errMsg = errorBody.string()
                    LogUtils.d("Timber----HttpException 异常-----------" + errMsg)
                    //Http失败后重写
                    val response = GsonUtils.toObj(errMsg, YiResponse::class.java)
                    // With no message, this falls back to the parsed code, and if parsing failed
                    // the text ends in "null".
                    message = response?.message ?: ("网络异常：code = " + response?.code)
                } else {
                    message = httpError(e)
                }
            }
            else -> {
                message = e.message.toString()
            }
        }
    }
}

/**
 * 扩展调用形式，同 handleNetworkException(e)
 */
@JvmName("handleNetworkExceptionExt")
fun <D> Exception.handleNetworkException(): YiResponse<D> = handleNetworkException(this)

/**
 * http code 描述
 */
fun httpError(e: HttpException): String {
    // Statuses not listed here use the HTTP reason phrase carried by the exception.
    return when (e.code()) {
        500 -> {
            "服务器好像出了点问题，请稍后再试"
        }
        404 -> {
            "请求地址不存在"
        }
        403 -> {
            "请求被服务器拒绝"
        }
        307 -> {
            "请求被重定向到其它页面"
        }
        400 -> {
            "code = 400"
        }
        401 -> {
            "token 失效"
        }
        else -> {
            e.message()
        }
    }
}
