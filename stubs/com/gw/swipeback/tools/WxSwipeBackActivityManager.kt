// Stands for the SwipeBack library's activity manager: keeps the open activities in order.
package com.gw.swipeback.tools

import android.app.Activity
import android.app.Application
import android.os.Bundle

class WxSwipeBackActivityManager private constructor() : Application.ActivityLifecycleCallbacks {
    private val activities = mutableListOf<Activity>()

    fun init(application: Application) {
        application.registerActivityLifecycleCallbacks(this)
    }

    /** The activity opened before [activity], shown behind it while it is dragged away. */
    fun previousOf(activity: Activity): Activity? = activities.getOrNull(activities.indexOf(activity) - 1)

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        activities.add(activity)
    }

    override fun onActivityDestroyed(activity: Activity) {
        activities.remove(activity)
    }

    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    companion object {
        private val instance = WxSwipeBackActivityManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
