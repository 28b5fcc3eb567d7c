/*
 * Implements Application.ActivityLifecycleCallbacks by forwarding each lifecycle event to an
 * optional lambda given at construction, so callers pass only the events they care about as named
 * arguments. An event whose lambda is left null does nothing. Each override simply hands its
 * arguments to the matching lambda.
 */
package com.fennoza.library.context

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Every lambda defaults to null, so an adapter built with no arguments ignores all seven
 * callbacks.
 */
class ActivityLifecycleCallbacksAdapter(private var onActivityCreated: ((Activity, savedInstanceState: Bundle?) -> Unit)? = null,
                                        private var onActivityStarted: ((Activity) -> Unit)? = null,
                                        private var onActivityResumed: ((Activity) -> Unit)? = null,
                                        private var onActivitySaveInstanceState: ((Activity, outState: Bundle?) -> Unit)? = null,
                                        private var onActivityPaused: ((Activity) -> Unit)? = null,
                                        private var onActivityStopped: ((Activity) -> Unit)? = null,
                                        private var onActivityDestroyed: ((Activity) -> Unit)? = null) : Application.ActivityLifecycleCallbacks {

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // The safe call skips the invoke when no lambda was supplied for this event.
        onActivityCreated?.invoke(activity, savedInstanceState)
    }

    override fun onActivityStarted(activity: Activity) {
        onActivityStarted?.invoke(activity)
    }

    override fun onActivityResumed(activity: Activity) {
        onActivityResumed?.invoke(activity)
    }

    /**
     * The framework's outState is non-null here, but it is passed to a lambda typed to accept a
     * nullable Bundle.
     */
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        onActivitySaveInstanceState?.invoke(activity, outState)
    }

    override fun onActivityPaused(activity: Activity) {
        onActivityPaused?.invoke(activity)
    }

    override fun onActivityStopped(activity: Activity) {
        onActivityStopped?.invoke(activity)
    }

    override fun onActivityDestroyed(activity: Activity) {
        onActivityDestroyed?.invoke(activity)
    }
}
