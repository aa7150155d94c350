package com.meldenor.stream.ui

import android.os.Looper
import android.widget.Toast
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast

/**
 * A compose test resumes effect coroutines on whichever thread finished their last suspension,
 * where a device resumes them on the main thread: a toast made off a looper takes the main one.
 */
@Implements(Toast::class)
class ShadowMainLooperToast : ShadowToast() {
    /**
     * A given looper, else the current thread's, else the main one: a toast is never refused for
     * want of a looper.
     */
    @Implementation
    protected fun getLooper(looper: Looper?): Looper = looper ?: Looper.myLooper() ?: Looper.getMainLooper()
}
