/*
 * Holds one MutableStateFlow whose first state is Success with null data.
 */
package com.fennoza.library.net

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * 封装StateFlow
 *
 * getResult(): 获取StateFlow返回的数据.
 * registerStateFlow(): 注册监听StateFlow
 */
class StateFlowWrapper<R> {
    val stateFlow: MutableStateFlow<RequestState<R>> = MutableStateFlow<RequestState<R>>(RequestState.Success(null as R))
}
