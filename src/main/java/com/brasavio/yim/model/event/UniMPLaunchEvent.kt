/*
 * Event carrying one mutable isSuccess flag that defaults to false.
 */
package com.brasavio.yim.model.event

import com.jeremyliao.liveeventbus.BaseLiveEvent

data class UniMPLaunchEvent(var isSuccess: Boolean = false): BaseLiveEvent()
