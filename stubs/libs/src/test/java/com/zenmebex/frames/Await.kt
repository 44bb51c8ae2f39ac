package com.zenmebex.frames

import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource

/**
 * Runs the main looper, 100 ms of its clock at a time, until [done] holds or ten real seconds pass.
 */
fun awaitUntil(done: () -> Boolean) {
    val start = TimeSource.Monotonic.markNow()
    while (!done() && start.elapsedNow() < 10.seconds) {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        Thread.sleep(5)
    }
    check(done()) { "timed out" }
}
