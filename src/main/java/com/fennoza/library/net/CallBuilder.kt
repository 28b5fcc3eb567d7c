/*
 * Fluent builder in which each on* method registers a handler and returns the builder for
 * chaining. observe ends the chain.
 */
package com.fennoza.library.net

interface CallBuilder<T> {
    fun onStart(block: () -> Unit): CallBuilder<T>
    fun onSuccess(block: (T) -> Unit): CallBuilder<T>
    fun onFailure(block: (String) -> Unit): CallBuilder<T>
    fun onFinish(block: () -> Unit): CallBuilder<T>
    fun observe()
}
