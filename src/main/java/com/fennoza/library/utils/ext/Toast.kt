/*
 * Context extensions build a short or long Toast from a string resource id or from text, then show
 * it at once.
 */
package com.fennoza.library.utils.ext

import android.content.Context
import android.widget.Toast

/**
 * 短吐司
 */
fun Context.toast(message: Int): Toast {
    // apply calls show and still returns the same Toast, so callers can keep it, for example to
    // cancel it later.
    return Toast.makeText(this, message, Toast.LENGTH_SHORT).apply {
        show()
    }
}

/**
 * 短吐司
 */
fun Context.toast(message: CharSequence): Toast {
    return Toast.makeText(this, message, Toast.LENGTH_SHORT).apply {
        show()
    }
}

/**
 * 长吐司
 */
fun Context.longToast(message: Int): Toast {
    return Toast.makeText(this, message, Toast.LENGTH_LONG).apply {
        show()
    }
}

/**
 * 长吐司
 */
fun Context.longToast(message: CharSequence): Toast {
    return Toast.makeText(this, message, Toast.LENGTH_LONG).apply {
        show()
    }
}
