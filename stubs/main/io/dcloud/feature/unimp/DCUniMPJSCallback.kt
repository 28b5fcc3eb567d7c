// Stand-in for the uni-app mini-program SDK's (io.dcloud) answer channel to the mini program, which no
// registry serves: the stand-in runs no JavaScript, so each answer given through invoke(data) is kept in
// answers (in order, from any thread) for the run that sent the event to read.
package io.dcloud.feature.unimp

import java.util.concurrent.CopyOnWriteArrayList

class DCUniMPJSCallback {

    private val received = CopyOnWriteArrayList<Any?>()

    /** 已回答给小程序的数据，按回答顺序 */
    val answers: List<Any?>
        get() = received.toList()

    /**
     * 回答小程序
     */
    fun invoke(data: Any?) {
        received.add(data)
    }
}
