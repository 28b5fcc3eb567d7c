/*
 * Lets a LifecycleOwner observe a StateFlow of RequestState through a chainable CallBuilder.
 * createStateFlow lazily builds a StateFlowWrapper. registerStateFlow returns a builder whose on*
 * calls store callbacks. Its observe() passes those callbacks and the UiController block to the
 * private observe, which collects the flow while the owner is at least CREATED. Each emitted state
 * runs the matching callbacks. When the owner implements ILoading and the block set isShowLoading,
 * loading is shown on Start and hidden on Success or Fail.
 */
package com.fennoza.library.net

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * 使用方法:
 * 1.  val resultSF by createStateFlow<Int>()
 * 2.  onCreate中:
 * registerStateFlow(resultSF) {
 *
 *      onSuccess {
 *          //subjects = it
 *      }
 *
 *      onFailure {}
 * }.observe()
 */

@Deprecated("", ReplaceWith("createStateFlow"))
fun <D> createStateFlow1(value: D? = null) = lazy {
    // The initial state is Success, so a collector first receives a success carrying value, which
    // is null when no argument is given.
    MutableStateFlow(RequestState.Success(value))
}

/**
 * 创建mutableStateFlow实例，并用 StateFlowWrapper 包装，可减少实例化时泛型输入
 * 具体请查看[StateFlowWrapper]类
 *
 * 使用方式:
 *  val bookSF: StateFlowWrapper<Int> by createStateFlow()
 *
 *  显示时初始值为null
 */
fun <D> createStateFlow() = lazy {
    // The lazy delegate builds the wrapper and its flow on the first read of the delegated
    // property.
    StateFlowWrapper<D>()
}

/**
 * 初始化值为null
 * 使用时，必需保证onSuccess()先执行
 */
fun <D> StateFlowWrapper<D>.getResult() =
    (stateFlow.value.takeIf { it is RequestState.Success } as RequestState.Success<D>).data

/**
 * @func               监听可观察实体，返回 [CallBuilder] 接口调用链
 */
fun <D> LifecycleOwner.registerStateFlow(
    stateFlowWrapper: StateFlowWrapper<D>,
    block: (UiController.() -> Unit)? = null
): CallBuilder<D> {
    // Each on* call replaces the earlier callback for that event and returns this builder, so
    // calls chain. observe() reads the callbacks once, so any on* call made after observe() is not
    // seen.
    return object : CallBuilder<D> {
        var start: (() -> Unit)? = null
        var success: ((D) -> Unit)? = null
        var fail: ((String) -> Unit)? = null
        var finish: (() -> Unit)? = null

        override fun onStart(block: () -> Unit): CallBuilder<D> {
            this.start = block
            return this
        }

        override fun onSuccess(block: (D) -> Unit): CallBuilder<D> {
            this.success = block
            return this
        }

        override fun onFailure(block: (String) -> Unit): CallBuilder<D> {
            this.fail = block
            return this
        }

        override fun onFinish(block: () -> Unit): CallBuilder<D> {
            this.finish = block
            return this
        }

        override fun observe() {
            observe(stateFlowWrapper, block, start, success, fail, finish)
        }

    }
}

/**
 * @func               LifecycleOwner注册StateFlow监听
 * @param block      额外信息:
 *                   1. 是否显示Loading视图
 */
private fun <D> LifecycleOwner.observe(
    wrapper: StateFlowWrapper<D>,
    block: (UiController.() -> Unit)? = null,
    start: (() -> Unit)? = null,
    success: ((D) -> Unit)? = null,
    fail: ((String) -> Unit)? = null,
    finish: (() -> Unit)? = null
) {
    // The coroutine runs in lifecycleScope, so collection ends when the owner is destroyed.
    // repeatOnLifecycle runs the collecting block only while the lifecycle is at least CREATED,
    // and the StateFlow delivers its current value to each new collection.
    lifecycleScope.launch {
        // 仅在生命周期至少走到onCreate时运行我们的代码块
        lifecycle.repeatOnLifecycle(Lifecycle.State.CREATED) {
            wrapper.stateFlow.collect {
                // A new UiController is made for every emission, so block runs again on each state
                // and its isShowLoading is read afresh.
                val uiController = UiController()
                // 如果是ILoading 则显示loading视图
                val isLoading = if (block != null) {
                    block(uiController)
                    // isLoading is true only when a block was given and the owner implements
                    // ILoading. The ILoading casts below rely on this check.
                    this@observe is ILoading
                } else false

                when (it) {
                    is RequestState.Start -> {
                        if (isLoading && uiController.isShowLoading) {
                            (this@observe as ILoading).showLoading()
                        }
                        start?.invoke()
                    }
                    is RequestState.Success -> {
                        // On Success the data callback runs first, then loading is hidden, then
                        // finish runs.
                        success?.invoke(it.data)

                        if (isLoading && uiController.isShowLoading) {
                            (this@observe as ILoading).hideLoading()
                        }
                        finish?.invoke()
                    }
                    is RequestState.Fail -> {
                        // Fail follows the same order as Success, passing the error string to the
                        // failure callback.
                        fail?.invoke(it.error)

                        if (isLoading && uiController.isShowLoading) {
                            (this@observe as ILoading).hideLoading()
                        }
                        finish?.invoke()
                    }
                }
            }
        }
    }
}
