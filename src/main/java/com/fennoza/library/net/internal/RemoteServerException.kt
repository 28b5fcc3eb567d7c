package com.fennoza.library.net.internal

/**
 * 服务端返回的业务异常，code 为服务端状态码
 */
class RemoteServerException(val code: Int, message: String?) : Exception(message)
