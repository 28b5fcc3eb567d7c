/*
 * Tracks live activities in creation order through lifecycle callbacks registered by init. Created
 * activities are appended and destroyed ones removed. Lookups read that shared list, and its last
 * entry counts as the top activity.
 */
package com.fennoza.library.context

import android.app.Activity
import android.app.Application

object ActivityMgr {

    private val activities: MutableList<Activity> = mutableListOf()

    /**
     * The list stays empty until this has been called with the application.
     */
    fun init(application: Application) {
        application.registerActivityLifecycleCallbacks(
            ActivityLifecycleCallbacksAdapter(onActivityCreated = { activity, _ -> activities.add(activity) },
                onActivityDestroyed = { remove(it) }))
    }

    fun getAllActivity(): List<Activity> {
        return activities
    }

    /**
     * Matching activities are copied out first so the loop never walks the shared list while
     * finishing activities are removed from it.
     */
    fun finish(vararg clazz: Class<out Activity>) {
        val list: MutableList<Activity> = ArrayList()
        for (activity in activities) {
            // Compares exact classes, so subclasses of a given class are not finished.
            if (clazz.contains(activity.javaClass)) {
                list.add(activity)
            }
        }
        for (activity: Activity in list) {
            activity.finish()
        }
    }

    fun findActivity(clazz: Class<out Activity>): Activity? {
        var activityResult: Activity? = null
        // The loop does not stop at a match, so the last match, the most recently created, wins;
        // no match gives null.
        for (activity in activities) {
            if (activity.javaClass == clazz) {
                activityResult = activity
            }
        }
        return activityResult
    }

    fun remove(activity: Activity) {
        if (activities.contains(activity)) {
            activities.remove(activity)
        }
    }

    fun getTopActivity(): Activity? {
        return try {
            val array: Array<out Activity> = activities.toTypedArray()
            // On an empty list the index is -1 and the access throws, which the catch turns into
            // null.
            array[activities.size - 1]
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    fun getSecondTopActivity(): Activity? {
        return try {
            val array: Array<out Activity> = activities.toTypedArray()
            // With fewer than two entries the index is below 0, so getOrNull gives null; with
            // three entries it returns index 1.
            array.getOrNull(activities.size - 2)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

}
