/*
 * Gives view models launchIO, which starts a suspend block on the IO dispatcher in viewModelScope
 * with a shared handler that logs uncaught exceptions under the concrete subclass's name.
 */
package com.brasavio.yim.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fennoza.library.net.utils.LogUtils
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

open class BaseViewModel : ViewModel() {

    /**
     * 未捕获的异常只记日志，不让应用崩溃
     */
    private val exceptionHandler = CoroutineExceptionHandler { _, throwable ->
        LogUtils.e("${javaClass.simpleName} launchIO: $throwable")
    }

    /**
     * 在 viewModelScope 的 IO 线程中执行，ViewModel 清除时取消
     */
    fun launchIO(block: suspend CoroutineScope.() -> Unit): Job {
        // The handler sits on a root coroutine here, which is where a CoroutineExceptionHandler
        // takes effect; cancellation is not passed to it.
        return viewModelScope.launch(Dispatchers.IO + exceptionHandler, block = block)
    }
}
