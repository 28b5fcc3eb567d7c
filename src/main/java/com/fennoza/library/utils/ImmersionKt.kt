/*
 * Activity and Fragment extensions create an Immersion, run the block on its Builder and call
 * init; a detached fragment skips both.
 */
@file:JvmName("ImmersionKt")

package com.fennoza.library.utils

import android.app.Activity
import androidx.fragment.app.Fragment

fun Activity.immersion(block: Immersion.Builder.() -> Unit): Immersion {
    val immersion = Immersion()
    immersion.with(this).apply(block).init()
    return immersion
}

fun Fragment.immersion(block: Immersion.Builder.() -> Unit): Immersion {
    // Immersion is returned even when the block was skipped.
    return Immersion().also { immersion ->
        immersion.with(this)?.apply(block)?.init()
    }
}
