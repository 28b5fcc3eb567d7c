/*
 * Two constants, each carrying a fixed Int code, 0 or 1, exposed through value.
 */
package com.brasavio.yim.model.bean

enum class ShareType(val value: Int) {
    WX_FRIEND(0),
    WX_FRIEND_CIRCLE(1)
}
