package com.zenmebex.frames

import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * Runs the main looper, 100 ms of its clock at a time, until [done] holds or ten real seconds pass.
 */
fun awaitUntil(done: () -> Boolean) {
    val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10)
    while (!done() && System.nanoTime() < end) {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        Thread.sleep(5)
    }
    check(done()) { "timed out" }
}
