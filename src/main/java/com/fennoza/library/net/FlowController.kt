/*
 * A single suspending subscribe that takes a StateFlowWrapper typed by the result type R.
 */
package com.fennoza.library.net

interface FlowController<R> {
    suspend fun subscribe(
        wrapper: StateFlowWrapper<R>
    )
}
