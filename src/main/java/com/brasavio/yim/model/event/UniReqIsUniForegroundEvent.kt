/*
 * Request event whose only state is one Int number.
 */
package com.brasavio.yim.model.event

import com.jeremyliao.liveeventbus.BaseLiveEvent

class UniReqIsUniForegroundEvent(val number: Int): BaseLiveEvent()
