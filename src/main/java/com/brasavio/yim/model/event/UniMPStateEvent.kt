/*
 * Event with isWhiteScreen and isDestroy flags, each false unless given.
 */
package com.brasavio.yim.model.event

import com.jeremyliao.liveeventbus.BaseLiveEvent

class UniMPStateEvent(val isWhiteScreen: Boolean = false,val isDestroy: Boolean = false): BaseLiveEvent()
