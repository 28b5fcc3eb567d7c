/*
 * Each constant carries a fixed Int code, from 0 to 2, exposed through value.
 */
package com.brasavio.yim.model.bean

enum class MaterialType(val value: Int) {
    IMAGE(0),
    VIDEO(1),
    H5(2)
}
