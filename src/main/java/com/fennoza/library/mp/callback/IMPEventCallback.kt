/*
 * Callable handler taking an app id, an event name and nullable data, and returning a nullable
 * result; isCapsuleEvent is false unless overridden.
 */
package com.fennoza.library.mp.callback

interface IMPEventCallback {
    operator fun invoke(appId: String,event: String, data: Any?): Any?
    fun isCapsuleEvent():Boolean = false
}
