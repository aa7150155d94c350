/*
 * Holds a weak reference to the latest created Activity so a broadcast can close its task;
 * activities must report creation and destruction, and exit does nothing without a live one.
 */
package com.meldenor.stream.service

import android.app.Activity
import java.lang.ref.WeakReference
import javax.inject.Inject
import javax.inject.Singleton

/**
 * 通过 WeakReference 持有当前 Activity。
 * 退出应用时由 Receiver 调用 requestExit() 以 finishAndRemoveTask()。
 */
@Singleton
class AppExitSignal @Inject constructor() {

    private var current: WeakReference<Activity>? = null

    fun onActivityCreated(activity: Activity) {
        current = WeakReference(activity)
    }

    fun onActivityDestroyed(activity: Activity) {
        // The identity check keeps a newer Activity's reference if an older one is destroyed after
        // it.
        if (current?.get() === activity) current = null
    }

    fun requestExit() {
        current?.get()?.finishAndRemoveTask()
    }
}
