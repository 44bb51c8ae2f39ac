@file:JvmName("ThreadsKt")

package com.zenmebex.base.utils

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

private val background = Executors.newCachedThreadPool()

/**
 * Runs the action on the main thread after the given number of milliseconds.
 */
fun delay(ms: Long, action: () -> Unit) {
    mainHandler.postDelayed(action, ms)
}

/**
 * Runs the action off the main thread, then hands its result to onResult on the main thread.
 */
fun <T> runAsync(action: () -> T, onResult: (T) -> Unit) {
    background.execute {
        val result = action()
        mainHandler.post { onResult(result) }
    }
}

/**
 * Runs the action on the main thread: at once when called there, else as soon as it is free.
 */
fun runOnMainThread(action: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) action() else mainHandler.post(action)
}
