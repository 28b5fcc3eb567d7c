/*
 * Event with mutable fields: type and errorCode default to -1, code to null.
 */
package com.brasavio.yim.model.event

import com.jeremyliao.liveeventbus.BaseLiveEvent

data class WeiXinEventBean(var type: Int = -1, var errorCode: Int = -1, var code: String? = null): BaseLiveEvent()
