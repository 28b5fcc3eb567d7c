/*
 * Event pairing a foreground flag, default false, with an Int number.
 */
package com.brasavio.yim.model.event

import com.jeremyliao.liveeventbus.BaseLiveEvent

class UniResultIsUniForegroundEvent(val foreground:Boolean=false,val number: Int): BaseLiveEvent()
