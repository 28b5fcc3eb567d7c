/*
 * Event carrying one string payload, posted as a LiveEventBus BaseLiveEvent.
 */
package com.brasavio.yim.model.event

import com.jeremyliao.liveeventbus.BaseLiveEvent

data class ShareEvent(val data: String) : BaseLiveEvent()
