/*
 * Keeps a process-wide list of activities in the order they were added; each added activity stays
 * referenced until removeActivity is called with that same activity.
 */
package com.valtabex.android.common

import android.app.Activity

/**
 * 管理Activity的堆栈
 */
object ActivityCollector {
    private val activities = mutableListOf<Activity>()

    fun addActivity(activity: Activity) {
        activities.add(activity)
    }

    fun removeActivity(activity: Activity) {
        activities.remove(activity)
    }
}
