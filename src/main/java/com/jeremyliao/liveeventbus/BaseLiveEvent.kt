/*
 * A LiveEvent whose consumed flag is shared by every receiver of one instance.
 */
package com.jeremyliao.liveeventbus

import com.jeremyliao.liveeventbus.core.LiveEvent

/**
 * 事件基类，isConsumed 标记事件是否已处理
 */
open class BaseLiveEvent : LiveEvent {
    var isConsumed = false
}
