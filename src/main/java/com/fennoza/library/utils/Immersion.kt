/*
 * Sets up an activity's status bar. Immersion.with resolves an Activity, directly or from a
 * Fragment, and wraps it in a Builder that collects colour, dark-font and full-screen settings
 * through chained setters. init then applies them to the window once, so setters must be called
 * before it. By default dark font and full screen are on and the colour is 0, which is
 * transparent.
 */
package com.fennoza.library.utils

import android.app.Activity
import android.view.View
import android.view.WindowManager
import androidx.annotation.ColorRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

class Immersion {
    /**
     * Each call creates a fresh Immersion; the receiver itself holds no state.
     */
    fun with(activity: Activity): Builder {
        return Immersion().builder(activity)
    }

    /**
     * Returns null when the fragment is not attached to an activity.
     */
    fun with(fragment: Fragment): Builder? {
        val fragmentActivity = fragment.activity
        return if (fragmentActivity != null) {
            Immersion().builder(fragmentActivity)
        } else {
            null
        }
    }

    private fun builder(activity: Activity): Builder {
        return Builder(activity)
    }

    class Builder(private val activity: Activity) {
        private var statusBarDarkFont = true
        private var statusBarColor = 0
        private var fullScreen = true

        fun statusBarColor(@ColorRes statusBarColor: Int): Builder {
            // The resource id is resolved to an ARGB colour immediately, so the value is fixed at
            // this call.
            this.statusBarColor = ContextCompat.getColor(activity, statusBarColor)
            return this
        }

        fun statusBarDarkFont(isDarkFont: Boolean): Builder {
            statusBarDarkFont = isDarkFont
            return this
        }

        fun fullScreen(isFullScreen: Boolean): Builder {
            fullScreen = isFullScreen
            return this
        }

        fun init() {
            if (activity is AppCompatActivity) {
                activity.supportActionBar?.hide()
            }
            // Clearing the translucent flag lets the colour set through window.statusBarColor
            // show.
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)

            // The flags start from 0, so the full-screen flags are set only when fullScreen is
            // true.
            var flagsStatusBar = 0
            if (fullScreen) {
                flagsStatusBar = flagsStatusBar or (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
                flagsStatusBar =
                    flagsStatusBar or (View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
            }
            if (statusBarDarkFont) {
                // With dark font on, the decor view's existing flags are kept alongside the
                // light-status-bar flag; with it off, earlier flags are replaced by the
                // full-screen flags alone.
                flagsStatusBar =
                    flagsStatusBar or (activity.window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
            }
            activity.window.decorView.systemUiVisibility = flagsStatusBar
            // The window must draw system bar backgrounds for statusBarColor to take effect.
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            activity.window.statusBarColor = statusBarColor
        }
    }
}
